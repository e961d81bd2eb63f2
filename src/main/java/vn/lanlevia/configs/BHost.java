package vn.lanlevia.configs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import bacsi.bibabo.R;

import vn.lanlevia.android.model.TabAutomator;
import vn.lanlevia.android.ui.ActivityHome;

/**
 * The app's web host and the rules that tell its pages apart.
 */
public class BHost {
    /**
     * The host base URL. The system property bhost.url points a run at another server, such as
     * one on 127.0.0.1.
     */
    public static final String HOST_URL_PROPERTY = "bhost.url";
    public static final String DEFAULT_HOST_URL = "https://app-host.example";

    private static final String PATH_LOGIN = "/user/login";
    private static final String PATH_LOGOUT = "/user/logout";
    private static final String PATH_LOGGED_IN = "/user/logged-in";
    private static final String PATH_BIRTHDATE = "/user/birthdate";
    private static final String PATH_QUESTION_CREATE = "/questions/create";
    private static final String PATH_QUESTION_SHOW = "/questions/[0-9]+";
    private static final String PATH_LOG = "/app/log";

    private static final String TEXT_COLOR_NORMAL = "#b1b1b1";
    private static final String TEXT_COLOR_SELECTED = "#1ba1e2";

    /**
     * Tabs from the last tab configuration download; null until one completes.
     */
    public static BHomeTabInfo sTabInfo = null;

    public static String getHostUrl() {
        return System.getProperty(HOST_URL_PROPERTY, DEFAULT_HOST_URL);
    }

    public static String getLoginUrl() {
        return getHostUrl() + PATH_LOGIN;
    }

    public static String getUrlQuestionCreate() {
        return getHostUrl() + PATH_QUESTION_CREATE;
    }

    /**
     * The downloaded tabs, else the stored ones, else the built-in tabs.
     */
    public static BHomeTabInfo getTabDefs(ActivityHome activity) {
        if (sTabInfo != null) {
            return sTabInfo;
        }
        BHomeTabInfo cached = TabAutomator.getCachedTabData(activity);
        if (cached != null) {
            return cached;
        }
        BHostPageInfo notifications = defaultTab(R.drawable.tab_notifications, R.string.tab_notifications, "/notifications");
        notifications.mIndicator = "notify";
        return new BHomeTabInfo(new BHostPageInfo[]{
                defaultTab(R.drawable.tab_home, R.string.tab_home, "/"),
                defaultTab(R.drawable.tab_questions, R.string.tab_questions, "/questions"),
                notifications,
                defaultTab(R.drawable.tab_account, R.string.tab_account, "/user/account")});
    }

    private static BHostPageInfo defaultTab(int iconId, int titleTextId, String path) {
        BHostPageInfo info = new BHostPageInfo(iconId, titleTextId, getHostUrl() + path);
        info.mTextColorNomal = TEXT_COLOR_NORMAL;
        info.mTextColorSelected = TEXT_COLOR_SELECTED;
        return info;
    }

    /**
     * The query parameters of a URL in the app's own scheme (one starting with "bb"); null for any
     * other URL.
     */
    public static HashMap<String, String> checkParseCustomizedSchema(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || !scheme.toLowerCase().startsWith("bb")) {
            return null;
        }
        if (uri.isOpaque()) {
            uri = Uri.parse(scheme + "://" + uri.getEncodedSchemeSpecificPart());
        }
        HashMap<String, String> params = new HashMap<String, String>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }

    public static boolean isHttpOrHttpsUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True for http(s) pages on the host, whichever of the two schemes they use.
     */
    public static boolean isLanleviaDomain(String url) {
        if (!isHttpOrHttpsUrl(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri host = Uri.parse(getHostUrl());
        return uri.getHost() != null && uri.getHost().equalsIgnoreCase(host.getHost())
                && uri.getPort() == host.getPort();
    }

    private static boolean isHostPage(String url, String pathPattern) {
        if (!isLanleviaDomain(url)) {
            return false;
        }
        String path = Uri.parse(url).getPath();
        if (path == null) {
            return false;
        }
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.matches(pathPattern);
    }

    public static boolean isLoginPage(String url) {
        return isHostPage(url, PATH_LOGIN);
    }

    public static boolean isLogoutPage(String url) {
        return isHostPage(url, PATH_LOGOUT);
    }

    /**
     * The page the login flow ends on.
     */
    public static boolean isSignalUserLoggedIn(String url) {
        return isHostPage(url, PATH_LOGGED_IN);
    }

    public static boolean isQuestionCreate(String url) {
        return isHostPage(url, PATH_QUESTION_CREATE);
    }

    public static boolean isQuestionShow(String url) {
        return isHostPage(url, PATH_QUESTION_SHOW);
    }

    public static boolean isBirthDate(String url) {
        return isHostPage(url, PATH_BIRTHDATE);
    }

    /**
     * Same page when the URLs match once any #fragment is cut.
     */
    public static boolean isInTheSamePage(String url1, String url2) {
        if (url1 == null || url2 == null) {
            return false;
        }
        return withoutFragment(url1).equals(withoutFragment(url2));
    }

    private static String withoutFragment(String url) {
        int hash = url.indexOf('#');
        return hash >= 0 ? url.substring(0, hash) : url;
    }

    /**
     * The server log URL for a key; it already holds a query, so callers append "&amp;d=..." or
     * "&amp;t=...".
     */
    public static String getLogUrl(String key) {
        return getHostUrl() + PATH_LOG + "?key=" + Uri.encode(key);
    }

    /**
     * An absolute upload URL: relative paths are resolved on the host.
     */
    public static String checkAttachUrl(String url) {
        if (url == null || isHttpOrHttpsUrl(url)) {
            return url;
        }
        return getHostUrl() + (url.startsWith("/") ? "" : "/") + url;
    }

    /**
     * Headers sent with home and login page loads: the app's platform and version.
     */
    public static Map<String, String> getAppInfoHeaderParams(Context context) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-App-Platform", "android");
        try {
            headers.put("X-App-Version", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return headers;
    }
}
