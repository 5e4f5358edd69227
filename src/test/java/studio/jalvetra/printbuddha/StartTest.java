/*
 * Robolectric tests of start-up: LoadingPage handing over to Portal, the font and dictionary
 * loading tasks, and Portal's tabs, back key and recreation. Tests that need the loading to run
 * again call AppRun.resetProcess first; the rest start from a Portal already reached through
 * AppRun.startToPortal.
 */
package studio.jalvetra.printbuddha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensPortalWithItsFourTabsAndTheFontsLoaded() throws Exception {
        Portal portal = AppRun.startToPortal();

        TabLayout tabs = portal.findViewById(R.id.portalTabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("經典", tabs.getTabAt(0).getText().toString());
        assertEquals("咒語", tabs.getTabAt(1).getText().toString());
        assertEquals("辭典", tabs.getTabAt(2).getText().toString());
        assertEquals("關於", tabs.getTabAt(3).getText().toString());
        // startToPortal has already run the loading, so the static flag and the typefaces it set
        // are read directly.
        assertTrue(AppController.fontLoaded);
        assertNotSame(Typeface.SERIF, AppController.mainTypeface);
        assertNotSame(Typeface.SERIF, AppController.altTypeface);
    }

    @Test
    public void theSplashOpensPortalAtOnceWhenFontsAndDictionaryAreReady() throws Exception {
        // Portal is reached first so fonts and dictionary are ready; a second LoadingPage must
        // then hand over without the looper being idled.
        AppRun.startToPortal();
        LoadingPage splash = Robolectric.buildActivity(LoadingPage.class, AppRun.launchIntent()).setup().get();

        Intent next = AppRun.nextStarted(splash);
        assertNotNull(next);
        assertEquals(Portal.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theSplashOpensPortalOnceAcrossAResumeAndNotAfterBack() throws Exception {
        AppRun.resetProcess();
        ActivityController<LoadingPage> splash = Robolectric.buildActivity(LoadingPage.class, AppRun.launchIntent()).setup();
        // A pause and resume before the wait ends must not cause a second start: after 4000 ms one
        // Portal intent is found and the next check finds none.
        splash.pause().resume();
        AppRun.idleFor(4000);
        assertNotNull(AppRun.nextStarted(splash.get()));
        assertNull(AppRun.nextStarted(splash.get()));

        AppRun.resetProcess();
        ActivityController<LoadingPage> left = Robolectric.buildActivity(LoadingPage.class, AppRun.launchIntent()).setup();
        // Back followed by destroy before the wait ends, so no Portal may be started afterwards.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        AppRun.idleFor(4000);
        assertNull(AppRun.nextStarted(left.get()));
    }

    @Test
    public void theLoadingTasksReportTheirResultToTheirHandler() throws Exception {
        AppRun.resetProcess();
        List<Integer> flags = new ArrayList<>();
        // The callback records message.what in arrival order; the fonts task must report 1 before
        // the dictionary task reports 2.
        Handler handler = new Handler(Looper.getMainLooper(), message -> flags.add(message.what));
        new LoadFontsTask(AppRun.app(), handler).execute();
        new LoadDictionaryTask(AppRun.app(), handler).execute();
        AppRun.waitForTasks();

        assertEquals(Arrays.asList(1, 2), flags);
    }

    @Test
    public void backGoesToTheDictionaryFirstAndTheChosenTabSurvivesRecreation() throws Exception {
        Intent portalIntent = new Intent(RuntimeEnvironment.getApplication(), Portal.class);
        ActivityController<Portal> controller = Robolectric.buildActivity(Portal.class, portalIntent).setup();
        AppRun.waitForTasks();
        AppRun.selectTab(controller.get(), 2);
        // On the dictionary tab back is consumed and a toast asks for a second press.
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次返回鍵離開", ShadowToast.getTextOfLatestToast());

        // After recreate the tab is still 2, and back shows one more toast, so the press made
        // before recreation does not count toward leaving.
        controller.recreate();
        AppRun.idleFor(300);
        TabLayout tabs = controller.get().findViewById(R.id.portalTabs);
        assertEquals(2, tabs.getSelectedTabPosition());
        int toasts = ShadowToast.shownToastCount();
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }
}
