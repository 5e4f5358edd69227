package studio.jalvetra.printbuddha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as Android does: the manifest's launcher activity, then whatever it opens.
 */
public class AppRun {

    /** A new process starts with the application's statics at their initial values. */
    public static void resetProcess() {
        AppController.fontLoaded = false;
        AppController.dictionaryLoaded = false;
        AppController.mainTypeface = android.graphics.Typeface.SERIF;
        AppController.altTypeface = android.graphics.Typeface.SERIF;
        LoadFontsTask.isRunning = false;
        LoadDictionaryTask.isRunning = false;
    }

    /** Runs the main looper for the given time, letting background tasks finish as it goes. */
    public static void idleFor(long millis) throws Exception {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        waitForTasks();
    }

    /** Waits until the serial AsyncTask queue has run, then delivers the results. */
    public static void waitForTasks() throws Exception {
        AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        };
        marker.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
        return activity;
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Launches LoadingPage from the launcher intent and follows it to Portal. */
    public static Portal startToPortal() throws Exception {
        resetProcess();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = open(launch);
        idleFor(4000);
        Intent next = nextStarted(splash);
        Portal portal = open(next);
        waitForTasks();
        return portal;
    }
}
