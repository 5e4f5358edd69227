/*
 * Drives the app under Robolectric the way a device would. startToPortal resets the static state,
 * opens the launcher activity, runs the clock, then opens whatever it started, and each helper
 * that follows an intent uses nextStarted with open. idleFor and waitForTasks move the main looper
 * forward and drain the AsyncTask queue, so results from background tasks arrive before a test
 * asserts. The tab, list and drawing helpers build on those two.
 */
package studio.jalvetra.printbuddha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as Android does: the manifest's launcher activity, then whatever it opens.
 */
public class AppRun {

    public static AppController app() {
        return (AppController) RuntimeEnvironment.getApplication();
    }

    /** The intent the launcher starts the app with. */
    public static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** A new process starts with the application's statics at their initial values. */
    public static void resetProcess() {
        // These statics would otherwise carry over from an earlier test in the same JVM, making a
        // start skip the font and dictionary loads.
        AppController.fontLoaded = false;
        AppController.dictionaryLoaded = false;
        AppController.mainTypeface = android.graphics.Typeface.SERIF;
        AppController.altTypeface = android.graphics.Typeface.SERIF;
        LoadFontsTask.isRunning = false;
        LoadDictionaryTask.isRunning = false;
    }

    /** Runs the main looper for the given time, letting background tasks finish as it goes. */
    public static void idleFor(long millis) throws Exception {
        // Time moves in 100 ms steps, so 4000 means 40 steps; idleFor(0) runs no step but still
        // drains the tasks.
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short sleep gives background threads real time to run between looper steps.
            Thread.sleep(5);
        }
        waitForTasks();
    }

    /** Waits until the serial AsyncTask queue has run, then delivers the results. */
    public static void waitForTasks() throws Exception {
        // This empty task is queued behind every task started earlier on the default serial
        // executor.
        AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        };
        // get() returns only after the marker ran, which means every earlier queued task has
        // finished its background work.
        marker.execute().get();
        // Idling then delivers their onPostExecute calls on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T open(Intent intent) throws Exception {
        // The intent must name a component explicitly; the launch intent and the intents from
        // nextStarted are expected to do so.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
        return activity;
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The view of the Portal page of this type. */
    public static View page(Portal portal, Class<?> type) {
        // This returns the first fragment of that type. Its view is null if the page's view is not
        // currently created.
        for (Fragment fragment : portal.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + type);
    }

    /** Selects a Portal tab and lets the pager settle. */
    public static void selectTab(Portal portal, int index) throws Exception {
        TabLayout tabs = portal.findViewById(R.id.portalTabs);
        tabs.getTabAt(index).select();
        idleFor(300);
    }

    /** Taps a row of a list and opens the page it starts. */
    public static SutraMainPage tapRow(Portal portal, View page, int row) throws Exception {
        RecyclerView list = page.findViewById(R.id.list_view);
        list.scrollToPosition(row);
        // Scrolling and then idling lays out the row; without the layout pass,
        // findViewHolderForAdapterPosition can return null.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        SutraMainPage sutraPage = open(nextStarted(portal));
        idleFor(500);
        return sutraPage;
    }

    /** Draws the activity twice, as the screen does, so that layout-dependent work runs. */
    public static void draw(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // createBitmap needs a nonzero width and height, so the activity must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        decor.draw(new Canvas(bitmap));
        idleFor(100);
    }

    /** Launches LoadingPage from the launcher intent and follows it to Portal. */
    public static Portal startToPortal() throws Exception {
        resetProcess();
        Activity splash = open(launchIntent());
        // This gives the launcher activity 4000 ms of clock time to finish its work and start the
        // next page.
        idleFor(4000);
        Intent next = nextStarted(splash);
        Portal portal = open(next);
        // This lets the tasks that Portal starts on creation finish before the test looks at it.
        waitForTasks();
        return portal;
    }
}
