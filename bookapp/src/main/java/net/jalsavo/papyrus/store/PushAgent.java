/*
 * Keeps the push data map passed to the constructor, by reference; start() runs reloadParams.
 */
package net.jalsavo.papyrus.store;

import java.util.HashMap;

public class PushAgent {

    private HashMap<String,Object> mPushDict;
    private String mAction;
    private HashMap<String,Object> mParams;

    public PushAgent(HashMap<String,Object> pushData) {
        mPushDict = pushData;
    }

    private void reloadParams() {
    }

    public void start() {
        reloadParams();
    }
}
