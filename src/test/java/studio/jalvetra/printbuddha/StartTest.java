package studio.jalvetra.printbuddha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensPortalWithItsFourTabs() throws Exception {
        Portal portal = AppRun.startToPortal();

        TabLayout tabs = portal.findViewById(R.id.portalTabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("經典", tabs.getTabAt(0).getText().toString());
        assertEquals("咒語", tabs.getTabAt(1).getText().toString());
        assertEquals("辭典", tabs.getTabAt(2).getText().toString());
        assertEquals("關於", tabs.getTabAt(3).getText().toString());
    }
}
