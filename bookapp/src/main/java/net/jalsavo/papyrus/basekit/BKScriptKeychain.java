/*
 * Exposes a keychain object to scripts through a Bridge JSObject; the Export interface declares no
 * methods, so the bridge only holds the keychain reference.
 */
package net.jalsavo.papyrus.basekit;

import org.liquidplayer.javascript.JSObject;

public class BKScriptKeychain implements BKScriptKeychainExport
{
    public interface Export {
    }

    public static class Bridge extends JSObject implements Export
    {
        @SuppressWarnings("unused")
        private BKScriptKeychain mKeychain;

        public Bridge(BKScriptContext context, BKScriptKeychain keychain)
        {
            super(context, Export.class);
            mKeychain = keychain;
        }
    }
}
