package cn.valvonex.messenger.core;

/**
 * Tells which platform the parse rules run on: rules tagged "a" are for Android, "i" for iOS.
 */
public class RulePlatform {
    public static boolean isAndroid() {
        return true;
    }
}
