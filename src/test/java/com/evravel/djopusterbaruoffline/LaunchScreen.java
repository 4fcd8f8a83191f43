/*
 * Resolves a launcher activity by the suffix of its class name and builds it through Robolectric
 * with the launcher intent. It then drains every service start the screen queued. AudioService
 * starts, and AudioCacheService starts that carry an action, go to instances bound before the
 * activity was built, so the screen's bindService calls reach the same objects that later get the
 * starts. Any other started class is run as an IntentService. Only once the queue is empty is the
 * decor view laid out at 480x800, its rows printed and the view drawn to a PNG.
 */
package com.evravel.djopusterbaruoffline;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start command: boots the app in Robolectric, opens the launcher entry named by
 * -Dscreen (Audio612130 by default) as a launcher does, prints its title and rows and saves the
 * screen as target/&lt;screen&gt;.png. Robolectric stands in for the system: the player and cache
 * services are bound to the screen, and each service the screen starts is run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        // With no -Dscreen property the default name is used.
        String screen = System.getProperty("screen", "Audio612130");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        String activityName = null;
        for (ResolveInfo entry : entries) {
            // The leading dot keeps a class such as XAudio612130 from matching Audio612130; if
            // several entries still match, the last one in the resolved list wins.
            if (entry.activityInfo.name.endsWith("." + screen)) {
                activityName = entry.activityInfo.name;
            }
        }
        // Fails before any service or activity is created when no entry matches.
        assertNotNull("no launcher entry " + screen, activityName);
        // Gives the intent an explicit component, as a launcher tap would, while keeping its MAIN
        // action and LAUNCHER category.
        launcher.setClassName(RuntimeEnvironment.getApplication(), activityName);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(activityName);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands this binder to a later bindService whose intent matches this one, so
        // the START action and the AudioService component must be those the screen binds with.
        Service player = bind(app, AudioService.class, "com.evravel.djopusterbaruoffline.audio.action.START");
        Service cache = bind(app, AudioCacheService.class, null);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // any bind or start calls made there are recorded before the loop below.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        Intent started;
        // Runs work posted during setup first, so services it starts are queued before the first
        // poll.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes queued starts one at a time until none remain, so a start issued while handling
        // another is also picked up.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Every start is delivered with flags 0 and start id 1.
                player.onStartCommand(started, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // A cache start without an action is dropped and not delivered.
                if (started.getAction() != null) {
                    cache.onStartCommand(started, 0, 1);
                }
            } else {
                // Any other class is taken to be an IntentService; asSubclass throws
                // ClassCastException if it is not one.
                Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), started)
                        .create().handleIntent().destroy();
            }
            // Lets results posted by the handled start run before the next poll of the queue.
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Screen: " + activity.getTitle());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        View root = activity.getWindow().getDecorView();
        // The window is never attached to a real display, so the decor view is measured and laid
        // out by hand at the bitmap's size; the RecyclerView then holds only the rows that fit in
        // 800 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Prints laid-out children only, not every item in the adapter.
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + texts(rows.getChildAt(i)));
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist; if it does not, FileOutputStream throws
        // FileNotFoundException.
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Creates the service and registers its own onBind binder for an intent with the given action,
     * or no action when null. The instance is returned so the start loop can deliver
     * onStartCommand to the same object the screen is bound to.
     */
    private static Service bind(Application app, Class<? extends Service> type, String action) {
        Service service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(new Intent()));
        return service;
    }

    /**
     * Depth-first walk that joins the visible, non-empty texts with " | ". A TextView returns its
     * text whole. Children that are INVISIBLE or GONE count as empty, and empty texts add no
     * separator. For example, a row holding "A", a gone "B", "" and "C" gives "A | C".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder line = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                String text = child.getVisibility() == View.VISIBLE ? texts(child) : "";
                if (!text.isEmpty()) {
                    line.append(line.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return line.toString();
    }
}
