/*
 * Finds the activity that the launcher intent resolves to in this package and starts it through
 * the full Robolectric lifecycle. It then creates each service that start asked for and idles the
 * main looper. Finally it prints the visible view tree and the latest toast. The proxy is
 * installed first so that outside HTTP calls fail locally.
 */
package cn.rennerex.rc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host does: the manifest's launcher activity, under Robolectric. It
 * prints what the screen shows. Run by README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        NoOutsideNetwork.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match and throws if the manifest has no launcher activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate and resume, so the screen is in its resumed
        // state.
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        // the host creates the services the screen starts
        Intent service;
        // Robolectric queues startService calls without creating the services. Services started
        // while another one is created join the same queue, so this loop drains them too.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
            // Runs onCreate, then onStartCommand with flags 0 and start id 1.
            Robolectric.buildService(serviceClass, service).create().startCommand(0, 1);
            System.out.println("started " + serviceClass.getName());
        }
        // The pause gives background threads time to work, and the idle that follows runs whatever
        // they posted to the main looper.
        Thread.sleep(2000);
        ShadowLooper.idleMainLooper();
        System.out.println("=== " + activityClass.getName());
        print(activity.getWindow().getDecorView(), "");
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        // Only ids above this value are looked up by name. getResourceEntryName throws for an id
        // that has no resource entry, such as one set in code.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof WebView) {
            // Prints the URL the WebView last loaded, or null if it loaded none.
            line += " " + shadowOf((WebView) view).getLastLoadedUrl();
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
