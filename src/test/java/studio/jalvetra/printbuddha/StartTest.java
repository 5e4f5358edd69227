package studio.jalvetra.printbuddha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.KeyEvent;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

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
        assertTrue(AppController.fontLoaded);
        assertNotSame(Typeface.SERIF, AppController.mainTypeface);
        assertNotSame(Typeface.SERIF, AppController.altTypeface);
    }

    @Test
    public void theSplashOpensPortalAtOnceWhenFontsAndDictionaryAreReady() throws Exception {
        AppRun.startToPortal();
        LoadingPage splash = Robolectric.buildActivity(LoadingPage.class, AppRun.launchIntent()).setup().get();

        Intent next = AppRun.nextStarted(splash);
        assertNotNull(next);
        assertEquals(Portal.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backGoesToTheDictionaryFirstAndTheChosenTabSurvivesRecreation() throws Exception {
        Intent portalIntent = new Intent(RuntimeEnvironment.getApplication(), Portal.class);
        ActivityController<Portal> controller = Robolectric.buildActivity(Portal.class, portalIntent).setup();
        AppRun.waitForTasks();
        AppRun.selectTab(controller.get(), 2);
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次返回鍵離開", ShadowToast.getTextOfLatestToast());

        controller.recreate();
        AppRun.idleFor(300);
        TabLayout tabs = controller.get().findViewById(R.id.portalTabs);
        assertEquals(2, tabs.getSelectedTabPosition());
    }
}
