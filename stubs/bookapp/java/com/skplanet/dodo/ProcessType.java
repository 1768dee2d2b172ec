// Stand-in for the ONE store (T store) in-app purchase plugin's ProcessType (com.skplanet.dodo):
// whether a request may show the store's screens.
package com.skplanet.dodo;

public enum ProcessType {
    FOREGROUND_IF_NEEDED, BACKGROUND_ONLY
}
