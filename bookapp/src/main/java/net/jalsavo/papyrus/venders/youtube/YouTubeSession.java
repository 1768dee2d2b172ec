package net.jalsavo.papyrus.venders.youtube;

/**
 * The signed-in YouTube session kept by YouTubeStore. Requests are sent with the API key alone,
 * so it holds nothing yet.
 */
public class YouTubeSession {
}
