/*
 * Tests the reading page's drawer, dialogs and option menu. Each test opens a reading page, fires
 * drawer items through the navigation menu, works the latest dialog found through ShadowDialog,
 * and then checks the views, the menu titles and what was stored in userPrefs or userDataPrefs.
 * Several tests reopen the page, or follow a page it started, to show that a setting or text
 * persists. Native graphics mode lets draw and settle render real frames.
 */
package studio.jalvetra.printbuddha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenusTest {

    /**
     * performIdentifierAction runs the item's handler as a tap would, without opening the drawer
     * first.
     */
    private static void drawer(SutraMainPage page, int item) throws Exception {
        ((NavigationView) page.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        AppRun.idleFor(100);
    }

    private static String navTitle(SutraMainPage page, int item) {
        return ((NavigationView) page.findViewById(R.id.nav_view)).getMenu().findItem(item).getTitle().toString();
    }

    /** Lets the drawer's animation run, as frames do. */
    private static void settle(SutraMainPage page) throws Exception {
        // Ten draws, each followed by 100 ms of looper time, give the drawer animation a second to
        // run.
        for (int i = 0; i < 10; i++) {
            AppRun.draw(page);
        }
    }

    /**
     * This taps the positive button of whichever dialog opened last.
     */
    private static void confirm() throws Exception {
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idleFor(100);
    }

    /**
     * This is null after ShadowDialog.reset until another dialog opens, as checked on the tutor's
     * second visit.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void edit(ReversePage reverse, String name, String dedicate, String prayer) {
        ((TextView) reverse.findViewById(R.id.discipleName)).setText(name);
        ((TextView) reverse.findViewById(R.id.reverseTarget)).setText(dedicate);
        ((TextView) reverse.findViewById(R.id.prayerTarget)).setText(prayer);
    }

    @Test
    public void theDedicationIsSavedAndShownAndItsEditComesBack() throws Exception {
        // Index 0 is the single-volume sutra whose title shows as 心經.
        SutraMainPage page = ReadingTest.openReading(0);
        drawer(page, R.id.nav_dedication);
        ReversePage reverse = AppRun.open(AppRun.nextStarted(page));
        edit(reverse, "王小明", "父母", "祈求阿彌陀佛");
        reverse.findViewById(R.id.query_btn).performClick();
        // This editing page uses the combined verb 抄寫讀誦, while the drawer dialog below expects
        // only 讀誦 for the reading page.
        assertEquals("王小明，抄寫讀誦《心經》，願以此功德迴向父母，祈求阿彌陀佛慈悲加持，消災增福，早證菩提。",
                ((TextView) reverse.findViewById(R.id.reverseContentView)).getText().toString());
        // finish_btn both saves the fields and closes the page.
        reverse.findViewById(R.id.finish_btn).performClick();
        assertTrue(reverse.isFinishing());
        assertEquals("王小明", AppRun.app().userDataPrefs.getString("prefUserName", ""));

        page.findViewById(R.id.sideMenuRedirect).performClick();
        Dialog shown = dialog();
        assertEquals("王小明，讀誦《心經》，願以此功德迴向父母，祈求阿彌陀佛慈悲加持，消災增福，早證菩提。", text(shown, R.id.message));

        shown.findViewById(R.id.editMyDirection).performClick();
        Intent editIntent = AppRun.nextStarted(page);
        ReversePage again = AppRun.open(editIntent);
        ((TextView) again.findViewById(R.id.discipleName)).setText("李四");
        again.findViewById(R.id.finish_btn).performClick();
        // The RESULT_OK handed back is expected to rebuild the open dialog with the new name 李四.
        shadowOf(page).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertTrue(dialog().isShowing());
        assertTrue(text(dialog(), R.id.message).startsWith("李四，讀誦"));
    }

    @Test
    public void onlyChangedFieldsAreSavedAndUpGoesBack() throws Exception {
        // The stored values are set before the page opens, so the form starts from them.
        AppRun.app().userDataEditor.putString("prefUserName", "Abc").putString("dedicate", "家人").commit();
        SutraMainPage page = ReadingTest.openReading(0);
        drawer(page, R.id.nav_dedication);
        ReversePage reverse = AppRun.open(AppRun.nextStarted(page));
        edit(reverse, "ABC", "家人", "祈求藥師琉璃光如來");
        reverse.findViewById(R.id.finish_btn).performClick();

        // ABC differs from the stored Abc only in letter case, and the stored name stays
        // unchanged, while the changed prayer is saved.
        assertEquals("Abc", AppRun.app().userDataPrefs.getString("prefUserName", ""));
        assertEquals("祈求藥師琉璃光如來", AppRun.app().userDataPrefs.getString("prefPrayerTarget", ""));

        ReversePage up = AppRun.open(new Intent(page, ReversePage.class));
        // the system carries out the navigation; here the page hands Up to the manifest's parent
        assertTrue(up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        // NavUtils reads the parent that the manifest declares for ReversePage.
        assertEquals(SutraMainPage.class.getName(), NavUtils.getParentActivityIntent(up).getComponent().getClassName());
    }

    @Test
    public void drawerSettingsAreKeptWhenThePageOpensAgain() throws Exception {
        SutraMainPage page = ReadingTest.openReading(0);
        drawer(page, R.id.nav_font_size);
        dialog().findViewById(R.id.font_large).performClick();
        drawer(page, R.id.nav_entry_show);
        drawer(page, R.id.nav_write_speed);
        ((SeekBar) dialog().findViewById(R.id.writeSpeedSeekBar)).setProgress(4);
        // A seek bar progress of 4 is labelled 最慢.
        assertEquals("書寫速度 : 最慢", navTitle(page, R.id.nav_write_speed));
        // The switch turns writing speed off, which the title shows as 關閉, while the stored speed
        // of 4 is kept.
        dialog().findViewById(R.id.writeSpeedSwitcher).performClick();
        page.onBackPressed();

        SutraMainPage again = ReadingTest.openReading(0);
        assertEquals("字體大小 : 大", navTitle(again, R.id.nav_font_size));
        // A reopened page reads the font size, speed switch and entry switch back from the
        // preferences.
        assertEquals("書寫速度 : 關閉", navTitle(again, R.id.nav_write_speed));
        assertFalse(((studio.jalvetra.printbuddha.widget.UnderlinedTextView) again.findViewById(R.id.scriptures_content)).isEntryVisible());
        // The speed value survives being switched off.
        assertEquals(4, AppRun.app().userPrefs.getInt("writeSpeed", 0));
    }

    @Test
    public void theTutorAsksOnTheFirstVisitOnly() throws Exception {
        Portal portal = AppRun.startToPortal();
        // On a first visit, with showTutor missing, the tutor dialog opens as the page starts.
        SutraMainPage page = AppRun.tapRow(portal, AppRun.page(portal, SutraCaseFragment.class), 0);
        Dialog tutor = dialog();
        assertTrue(tutor.isShowing());
        tutor.findViewById(R.id.readSutraBtn).performClick();
        // Choosing reading in the tutor hides the writing area.
        assertEquals(View.GONE, page.findViewById(R.id.writeContainer).getVisibility());
        tutor.findViewById(R.id.query_btn).performClick();
        AppRun.idleFor(100);
        // Closing the tutor stores false, so the tutor is not shown again.
        assertFalse(AppRun.app().userPrefs.getBoolean("showTutor", true));
        page.onBackPressed();

        // The reset drops the earlier dialog, so only a newly shown tutor could fail the check.
        ShadowDialog.reset();
        AppRun.tapRow(portal, AppRun.page(portal, SutraCaseFragment.class), 0);
        // dialog() is null when nothing has opened since the reset.
        assertTrue(dialog() == null || !dialog().isShowing());
    }

    @Test
    public void theOpeningGathaShowsAndItsSwitchShowsItOnOpen() throws Exception {
        SutraMainPage page = ReadingTest.openReading(0);
        drawer(page, R.id.nav_openGatha);
        assertTrue(text(dialog(), R.id.openGathaText).contains("無上甚深微妙法"));
        dialog().findViewById(R.id.showOpenGathaSwitch).performClick();
        dialog().findViewById(R.id.confirm).performClick();
        page.onBackPressed();

        ShadowDialog.reset();
        ReadingTest.openReading(0);
        assertTrue(dialog().isShowing());
        assertTrue(text(dialog(), R.id.openGathaText).contains("無上甚深微妙法"));
    }

    @Test
    public void clearingProgressAndCountAsksFirst() throws Exception {
        // A count of 2 and a dismissed tutor are stored before the start, so the page opens
        // without the tutor.
        AppRun.app().userDataEditor.putInt("PrajnaParamita1_times", 2).commit();
        AppRun.app().userPrefsEditor.putBoolean("showTutor", false).commit();
        Portal portal = AppRun.startToPortal();
        SutraMainPage page = AppRun.tapRow(portal, AppRun.page(portal, SutraCaseFragment.class), 0);
        // Three taps of input_btn make some writing progress for the clear to undo.
        for (int i = 0; i < 3; i++) {
            page.findViewById(R.id.input_btn).performClick();
        }
        ((DrawerLayout) page.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START);
        settle(page);
        // The drawer header shows the stored count of 2, read once the drawer has been drawn open.
        assertTrue(((TextView) page.findViewById(R.id.navHeaderCount)).getText().toString().endsWith(" 2"));

        drawer(page, R.id.nav_clear_progress);
        confirm();
        // After clearing, the written text falls back to 觀.
        assertEquals("觀", ((TextView) page.findViewById(R.id.writenText)).getText().toString());

        drawer(page, R.id.nav_clear_record);
        // The confirmation names the sutra and the count that will be cleared.
        assertTrue(text(dialog(), android.R.id.message).contains("《心經》已抄寫的 2 次"));
        confirm();
        // The count is stored as 0 rather than removed, since the default of -1 is not returned.
        assertEquals(0, AppRun.app().userDataPrefs.getInt("PrajnaParamita1_times", -1));
    }

    @Test
    public void theVolumeSelectorJumpsAndTheOptionMenuSwitchesMode() throws Exception {
        SutraMainPage page = ReadingTest.openReading(7);
        drawer(page, R.id.nav_selectVolume);
        // Index 7 opens a work of seven volumes, starting at volume 1.
        assertEquals("目前第 1 卷，共 7 卷", text(dialog(), R.id.volSelectorDesc));
        ((ViewGroup) dialog().findViewById(R.id.volSelectorContainer)).getChildAt(2).performClick();
        // Child 2 is the third button, so the title moves to volume 3.
        assertEquals("法華經 第 3 卷", ((TextView) page.findViewById(R.id.toolbarTitle)).getText().toString());

        shadowOf(page).clickMenuItem(R.id.action_mode_write);
        assertEquals(View.VISIBLE, page.findViewById(R.id.writeContainer).getVisibility());
        page.onBackPressed();
        // The option menu's write mode is stored as 1, the same value that buildPrayerText reads
        // as writing.
        assertEquals(1, AppRun.app().userPrefs.getInt("currentMode", 0));
        // The volume reached is saved per sutra id when the page is left.
        assertEquals(3, AppRun.app().userDataPrefs.getInt("SadDharmaPundarikaSutra_vol", 0));
    }

    @Test
    public void shareAndBackToPortalFromTheDrawer() throws Exception {
        SutraMainPage page = ReadingTest.openReading(0);
        drawer(page, R.id.nav_share);
        // Drawer share goes through the same chooser as the about page.
        assertEquals(Intent.ACTION_CHOOSER, AppRun.nextStarted(page).getAction());
        drawer(page, R.id.nav_back_portal);
        assertTrue(page.isFinishing());
    }

    /**
     * The land qualifier loads the landscape layout, whose sutra name, mode switch and menu button
     * replace the toolbar's controls.
     */
    @Test
    @Config(qualifiers = "land")
    public void landscapeControlsOpenTheDrawerAndSwitchMode() throws Exception {
        SutraMainPage page = ReadingTest.openReading(0);
        assertEquals("心經", ((TextView) page.findViewById(R.id.sutraNameView)).getText().toString());
        page.findViewById(R.id.mode_switcher).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.writeContainer).getVisibility());
        page.findViewById(R.id.menu_btn).performClick();
        // The drawer only reports itself open after its animation has run through drawn frames.
        settle(page);
        assertTrue(((DrawerLayout) page.findViewById(R.id.drawer_layout)).isDrawerOpen(android.view.Gravity.START));
    }
}
