package vn.lanlevia.testing;

import static org.robolectric.Shadows.shadowOf;

import vn.lanlevia.android.BApplication;

/**
 * The app under Robolectric, which binds any service yet never connects it: the Facebook SDK would
 * then wait forever, on AsyncTask's shared threads, for Google Play's advertising-id service. Here,
 * as on a phone without Google Play, that service cannot be bound. Set in robolectric.properties.
 */
public class TestApplication extends BApplication {

    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
