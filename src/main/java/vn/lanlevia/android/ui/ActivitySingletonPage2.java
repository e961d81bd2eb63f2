package vn.lanlevia.android.ui;

/**
 * Singleton page slot 2 ("singleton=2").
 */
public class ActivitySingletonPage2 extends ActivitySingletonPage {
}
