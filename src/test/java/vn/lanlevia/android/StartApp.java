/*
 * Starts the home screen under Robolectric with native graphics, then clicks each tab after the
 * first, running the main looper after every step so that posted work finishes. For each tab it
 * prints the tab's title and the URL its WebView last loaded. It then returns to the first tab and
 * draws the window's decor view into a PNG. The fragment at position i in the fragment manager is
 * assumed to belong to tab i.
 */
package vn.lanlevia.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import bacsi.bibabo.R;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.FragmentSinglePage;

/**
 * Starts the app under Robolectric: opens the home screen, shows each tab in turn, prints its title
 * and the URL its page was asked to load, and saves a picture of the window to target/home.png.
 * Run it with: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through its lifecycle until it is visible; idling the looper
        // then runs the work it posted.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout tabs = home.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            // Tab 0 is already showing after startup, so only later tabs are clicked.
            if (i > 0) {
                tab.performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            FragmentSinglePage page = (FragmentSinglePage) home.getSupportFragmentManager().getFragments().get(i);
            System.out.println("Tab " + i + ": " + ((TextView) tab.findViewById(R.id.tab_title)).getText()
                    + " -> " + shadowOf(page.getViewHolder().mWebView).getLastLoadedUrl());
        }
        // Going back to the first tab makes the saved picture show the start screen.
        tabs.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View window = home.getWindow().getDecorView();
        // Drawing into a real ARGB bitmap needs the NATIVE graphics mode set on the class.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The relative path resolves against the working directory; try-with-resources closes the
        // file even if compress fails.
        try (OutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/home.png (" + window.getWidth() + "x" + window.getHeight() + ")");
    }
}
