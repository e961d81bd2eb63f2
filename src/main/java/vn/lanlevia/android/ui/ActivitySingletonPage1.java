package vn.lanlevia.android.ui;

/**
 * Singleton page slot 1 ("singleton=1").
 */
public class ActivitySingletonPage1 extends ActivitySingletonPage {
}
