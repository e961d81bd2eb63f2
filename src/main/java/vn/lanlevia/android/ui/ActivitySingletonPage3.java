package vn.lanlevia.android.ui;

/**
 * Singleton page slot 3 ("singleton=3").
 */
public class ActivitySingletonPage3 extends ActivitySingletonPage {
}
