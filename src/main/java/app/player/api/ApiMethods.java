package app.player.api;

/** Paths of the server calls made from the menus, appended to RemoteConfig.getBaseUrl(). */
public final class ApiMethods {
    /**
     * Relative paths with no leading slash, like those in RemoteConfig.
     */
    public static final String PARENTAL_CONTROL_VALIDATE = "parental/validate";
    public static final String PARENTAL_CONTROL_CHANGE_PASSWORD = "parental/password";
    public static final String DEVICE_REMOVE = "account/device/remove";
    public static final String LOGOUT = "account/logout";
    public static final String CHANGE_PASSWORD = "account/password";
}
