package net.jalsavo.papyrus.venders.facebook;

/**
 * The signed-in Facebook session kept by FacebookStore. Requests are sent with the app access
 * token alone, so it holds nothing yet.
 */
public class FacebookSession {
}
