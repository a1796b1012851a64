/*
 * Request codes that tell activity results apart.
 */
package util;

public abstract class RequestCodes {
    // Request code of the player activity; its result goes to PlayerLauncher.handlePlayerResult.
    public static final int PLAY_VIDEO = 300;
}
