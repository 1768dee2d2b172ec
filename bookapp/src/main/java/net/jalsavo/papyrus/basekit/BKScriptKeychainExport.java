package net.jalsavo.papyrus.basekit;

/**
 * What the script runtime's keychain offers; it exposes nothing yet.
 */
public interface BKScriptKeychainExport {
}
