/*
 * These Robolectric tests cover the about tab, at index 3, and the donate page. Each starts the
 * app through AppRun, follows the intents it starts, and checks the share chooser, the donate
 * link, and that a tap on a banner stores adWatchedTime in userDataPrefs. The last test also
 * checks that the tab's banner is hidden until an ad loads, hides again after a tap, and is loaded
 * anew when the tab is shown again.
 */
package studio.jalvetra.printbuddha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private static View about(Portal portal) throws Exception {
        AppRun.selectTab(portal, 3);
        return AppRun.page(portal, AboutPage.class);
    }

    @Test
    public void shareAndDonateFromTheAboutTab() throws Exception {
        Portal portal = AppRun.startToPortal();
        View page = about(portal);

        page.findViewById(R.id.shareBtn).performClick();
        Intent chooser = AppRun.nextStarted(portal);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(portal.getString(R.string.shareText), share.getStringExtra(Intent.EXTRA_TEXT));

        page.findViewById(R.id.donateBox).performClick();
        assertEquals(AdActivity.class.getName(), AppRun.nextStarted(portal).getComponent().getClassName());
    }

    @Test
    public void aClickOnTheDonatePageAdStoresTheWatchedTime() throws Exception {
        Portal portal = AppRun.startToPortal();
        about(portal).findViewById(R.id.donateBox).performClick();
        AdActivity donate = AppRun.open(AppRun.nextStarted(portal));
        // This gives the ad request 100 ms of looper time, so the AdView holds a child to click.
        AppRun.idleFor(100);

        ((ViewGroup) donate.findViewById(R.id.adView)).getChildAt(0).performClick();

        assertTrue(AppRun.app().userDataPrefs.getLong("adWatchedTime", 0) > 0);
    }

    @Test
    public void theBannerShowsOnlyOnceLoadedHidesWhenTappedAndIsAskedForAgain() throws Exception {
        Portal portal = AppRun.startToPortal();
        TabLayout tabs = portal.findViewById(R.id.portalTabs);
        tabs.getTabAt(3).select();
        ViewGroup adView = AppRun.page(portal, AboutPage.class).findViewById(R.id.adView);
        // Before any ad has loaded, the banner must stay GONE.
        assertEquals(View.GONE, adView.getVisibility());
        AppRun.idleFor(100);
        assertEquals(View.VISIBLE, adView.getVisibility());

        // A click on the AdView's first child is expected to reach the click listener, which hides
        // the banner and stores the time.
        adView.getChildAt(0).performClick();
        assertEquals(View.GONE, adView.getVisibility());
        assertTrue(AppRun.app().userDataPrefs.getLong("adWatchedTime", 0) > 0);

        // After leaving for tab 0, the page is looked up again on return because its views may
        // have been replaced.
        AppRun.selectTab(portal, 0);
        tabs.getTabAt(3).select();
        adView = AppRun.page(portal, AboutPage.class).findViewById(R.id.adView);
        assertEquals(View.GONE, adView.getVisibility());
        AppRun.idleFor(100);
        assertEquals(View.VISIBLE, adView.getVisibility());
    }
}
