/*
 * Launches the main activity, prints the labels of the tab bar's buttons on one line and checks
 * that there are six. It then renders the whole window into a 480 by 800 bitmap and writes it as a
 * PNG. The path comes from the ixriro.screenshot system property, with a file under target as the
 * default.
 */
package se.ixriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches Ixriro, prints what its first screen holds and saves a screenshot under target/. */
@RunWith(RobolectricTestRunner.class)
public class IxriroStartTest extends TestSupport {
    @Test
    public void firstScreenShowsTheTabBar() throws Exception {
        Ixriro ixriro = Robolectric.buildActivity(Ixriro.class).setup().get();
        ViewGroup tabs = (ViewGroup) ixriro.findViewById(R.id.tabs);
        StringBuilder screen = new StringBuilder("Ixriro's first screen:");
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Each tab child is cast to Button, so a child of any other type fails the test with a
            // ClassCastException.
            screen.append(" [").append(((Button) tabs.getChildAt(i)).getText()).append(']');
        }
        System.out.println(screen);
        assertEquals(6, tabs.getChildCount());

        View decor = ixriro.getWindow().getDecorView();
        // Measure and layout with exact 480 by 800 sizes must come before draw; without them the
        // views have no size and nothing is drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("ixriro.screenshot", "target/ixriro-start.png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // compress returns false when encoding fails; PNG ignores the quality argument.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
