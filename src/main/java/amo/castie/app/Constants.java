package amo.castie.app;

/**
 * App-wide switches: debug logging and the version tag sent with page views and support links.
 * Free builds carry "f-a" in the tag; About shows "p" instead for licensed users.
 */
public class Constants {
    public static final boolean isDebug = false;
    /**
     * A compile-time constant, so every branch on it is fixed when the app is built.
     */
    public static final String castieVer = "098f-a";
}
