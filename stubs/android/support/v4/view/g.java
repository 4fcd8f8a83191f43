/*
 * Stand-in for the support library's obfuscated menu-item helper: b() puts a spinning progress
 * bar in place of a menu item's icon, a() takes it away again.
 */
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {

    public static void b(MenuItem item) {
        item.setActionView(new ProgressBar(ActivityThread.currentApplication()));
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
