/*
 * Robolectric's native graphics mode makes drawing the decor view produce real pixels. A
 * ServiceHost runs the services that each page starts, so the track list is filled before it is
 * printed and drawn.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app's pages as Android's launcher does, hands the services that they start their
 * intents, and prints each page's title and tracks with a screenshot in target/. Run it with the
 * README's start command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageLauncher {

    @Test
    public void launchEachPage() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost();
        // Restricted to the app's own package, so only its launcher activities resolve.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
        List<ResolveInfo> pages = application.getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly two launcher pages are expected; adding or removing one fails here, before
        // anything is printed.
        assertEquals(2, pages.size());
        for (ResolveInfo page : pages) {
            // asSubclass throws ClassCastException if a resolved entry is not an Activity.
            Class<? extends Activity> pageClass = Class.forName(page.activityInfo.name).asSubclass(Activity.class);
            // The intent keeps the launcher action and category and adds the explicit class, as a
            // launcher start does.
            Activity activity = Robolectric.buildActivity(pageClass, new Intent(launcher).setClass(application, pageClass)).setup().get();
            // Handles the intents that the page started and idles the main looper, so the results
            // reach the list.
            host.run();

            System.out.println(activity.getTitle());
            RecyclerView trackList = activity.findViewById(R.id.track_list);
            // Only attached children are printed, that is, the rows laid out on screen, not every
            // adapter item.
            for (int i = 0; i < trackList.getChildCount(); ++i) {
                System.out.println("  " + ((TextView) trackList.getChildAt(i)).getText());
            }
            View screen = activity.getWindow().getDecorView();
            // Bitmap.createBitmap rejects a zero width or height, so the decor view must already
            // have been laid out by setup().
            Bitmap screenshot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(screenshot));
            // The path is relative to the working directory. If target/ does not exist,
            // FileOutputStream throws.
            String file = "target/" + pageClass.getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + file);
        }
        // Destroying the services takes their receivers out of the shared broadcast manager.
        host.destroyAll();
    }
}
