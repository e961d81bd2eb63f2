package vn.lanlevia.configs;

/**
 * App-wide constant names.
 */
public class BConsts {
    public static final String SharedPreferencesName = "app_settings";

    private static final String INTERNAL_PUSH_RECEIVER = "bacsi.bibabo.action.INTERNAL_PUSH";

    /**
     * Action of the app's own ordered broadcast that InternalBroadcastReceiver listens to.
     */
    public static String getInternalPushReceiver() {
        return INTERNAL_PUSH_RECEIVER;
    }
}
