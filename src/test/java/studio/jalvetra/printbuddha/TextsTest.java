/*
 * Robolectric tests of the writing page opened from the portal: the text, title and master a sutra
 * or mantra row opens, the walk through characters with the input and clear buttons, the pad
 * traced by touch, stored progress and counts, and the move to the next unfinished volume.
 * openSutra and openMantra reach the page by tapping a list row, and progress and counts are read
 * from userDataPrefs under keys made of the text's name and volume number.
 */
package studio.jalvetra.printbuddha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import studio.jalvetra.printbuddha.widget.ScratchTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextsTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static SutraMainPage openSutra(int row) throws Exception {
        Portal portal = AppRun.startToPortal();
        return AppRun.tapRow(portal, AppRun.page(portal, SutraCaseFragment.class), row);
    }

    /**
     * Selects the portal's second tab, then the inner mantra tab, before tapping the row on that
     * page.
     */
    private static SutraMainPage openMantra(int tab, int row) throws Exception {
        Portal portal = AppRun.startToPortal();
        AppRun.selectTab(portal, 1);
        View page = AppRun.page(portal, MantraPageFragment.class);
        ((TabLayout) page.findViewById(R.id.mantraTabs)).getTabAt(tab).select();
        return AppRun.tapRow(portal, page, row);
    }

    @Test
    public void sutraRowOpensItsTextTitleAndMaster() throws Exception {
        SutraMainPage page = openSutra(0);

        assertTrue(text(page.getWindow().getDecorView(), R.id.scriptures_content).startsWith("觀自在菩薩"));
        assertEquals("心經", text(page.getWindow().getDecorView(), R.id.toolbarTitle));
        assertEquals("唐 三藏法師 玄奘 譯", text(page.getWindow().getDecorView(), R.id.navMasterTitle));
    }

    @Test
    public void aPageStartedWithoutAMasterOpensWithNone() throws Exception {
        // The intent is copied from a page opened from the list, so only masterId is missing.
        Intent intent = new Intent(openSutra(0).getIntent());
        intent.removeExtra("masterId");
        SutraMainPage page = AppRun.open(intent);

        assertEquals("心經", text(page.getWindow().getDecorView(), R.id.toolbarTitle));
        assertEquals(View.GONE, page.findViewById(R.id.navMasterTitle).getVisibility());
    }

    @Test
    public void multiVolumeSutraOpensItsFirstVolume() throws Exception {
        SutraMainPage page = openSutra(3);

        assertEquals("無量壽經 第 1 卷", text(page.getWindow().getDecorView(), R.id.toolbarTitle));
        assertTrue(text(page.getWindow().getDecorView(), R.id.scriptures_content).startsWith("我聞如是"));
    }

    @Test
    public void mantraRowsOpenTextsFromFilesAndFromStrings() throws Exception {
        // Tab 0 holds a text read from a file, tab 3 one held in a string resource.
        SutraMainPage fromFile = openMantra(0, 0);
        assertEquals("如意寶輪王陀羅尼", text(fromFile.getWindow().getDecorView(), R.id.toolbarTitle));
        assertTrue(text(fromFile.getWindow().getDecorView(), R.id.scriptures_content).startsWith("南無佛馱耶"));

        SutraMainPage fromString = openMantra(3, 0);
        assertEquals("三皈依", text(fromString.getWindow().getDecorView(), R.id.toolbarTitle));
        assertTrue(text(fromString.getWindow().getDecorView(), R.id.scriptures_content).startsWith("自皈依佛"));
    }

    /**
     * A short stroke from (20,20) to (80,90) with events 10 ms apart.
     */
    private static void trace(View pad) {
        long now = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 80, 90, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 80, 90, 0));
    }

    @Test
    public void writingToTheEndRaisesTheCountAndStoresProgress() throws Exception {
        // 淨法界真言 from the usual tab: 唵　嚂　娑婆訶
        SutraMainPage page = openMantra(3, 2);
        View root = page.getWindow().getDecorView();
        assertEquals("唵", text(root, R.id.drawView));

        trace(page.findViewById(R.id.drawView));
        // The 2000 ms idle lets the timer accept the traced character and step on.
        AppRun.idleFor(2000);
        assertEquals("嚂", text(root, R.id.writenText));
        // The text has five characters and two full-width spaces: after 唵 is traced, three presses
        // write 嚂, 娑 and 婆, and tracing 訶 ends the volume.
        for (int i = 0; i < 3; i++) {
            page.findViewById(R.id.input_btn).performClick();
        }
        // the last character is traced and the timer ends the volume: the pad starts clean again
        trace(page.findViewById(R.id.drawView));
        AppRun.idleFor(2000);

        assertEquals(View.VISIBLE, page.findViewById(R.id.accomplishContainer).getVisibility());
        ScratchTextView pad = page.findViewById(R.id.drawView);
        assertFalse(pad.getIsDrawing());
        // Each speed from 0 to 4 must read back unchanged.
        for (int speed = 0; speed <= 4; speed++) {
            pad.setWriteSpeed(speed);
            assertEquals(speed, pad.getWriteSpeed());
        }
        assertEquals(1, AppRun.app().userDataPrefs.getInt("OmRamSvaha1_times", 0));
        // Progress at the end equals the full length, 7, spaces included.
        assertEquals("唵　嚂　娑婆訶".length(), AppRun.app().userDataPrefs.getInt("OmRamSvaha1_progress", 0));

        page.findViewById(R.id.regret_btn).performClick();
        android.app.Dialog regret = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TabLayout regretTabs = regret.findViewById(R.id.regretTab);
        assertEquals(2, regretTabs.getTabCount());
        // Each regret tab shows its own string resource in the same message view.
        assertEquals(page.getString(R.string.RegreGatha_content), text(regret.getWindow().getDecorView(), R.id.message));
        regretTabs.getTabAt(1).select();
        assertEquals(page.getString(R.string.OffsetDharani_content), text(regret.getWindow().getDecorView(), R.id.message));

        page.findViewById(R.id.donate_btn).performClick();
        assertEquals(AdActivity.class.getName(), AppRun.nextStarted(page).getComponent().getClassName());
    }

    @Test
    public void characterWalkSkipsPunctuationBothWaysAndProgressIsRestored() throws Exception {
        SutraMainPage page = openSutra(0);
        View input = page.findViewById(R.id.input_btn);
        // 心經 starts 觀自在菩薩 then a comma, so five presses write those five characters and the comma
        // is skipped, leaving 行 current.
        for (int i = 0; i < 5; i++) {
            input.performClick();
        }
        assertEquals("行", text(page.getWindow().getDecorView(), R.id.writenText));

        // a stroke on the pad is cleared first; the next press steps back over the comma
        trace(page.findViewById(R.id.drawView));
        page.findViewById(R.id.clear_btn).performClick();
        assertEquals("行", text(page.getWindow().getDecorView(), R.id.writenText));
        page.findViewById(R.id.clear_btn).performClick();
        assertEquals("薩", text(page.getWindow().getDecorView(), R.id.writenText));

        // The short idle lets leaving store progress before the page is opened again.
        page.onBackPressed();
        AppRun.idleFor(100);
        SutraMainPage again = openSutra(0);
        assertEquals("薩", text(again.getWindow().getDecorView(), R.id.writenText));
    }

    @Test
    public void finishingAVolumeLeadsToTheNextUnfinishedOne() throws Exception {
        String volumeOne = AppRun.app().getSutra("佛說無量壽經", 1, 2);
        // Progress is set three characters short of the end of volume 1, so three presses finish
        // it.
        AppRun.app().userDataEditor.putInt("SukhavatiVyuhahSutra1_progress", volumeOne.length() - 3).commit();
        SutraMainPage page = openSutra(3);
        for (int i = 0; i < 3; i++) {
            page.findViewById(R.id.input_btn).performClick();
        }

        Button next = page.findViewById(R.id.writeNext_btn);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals("前往第 2 卷", next.getText().toString());
        // The info names volume 2 as unfinished, and the button leads there.
        assertTrue(text(page.getWindow().getDecorView(), R.id.accomplishInfo).contains("尚未完成：第 2 卷"));
        next.performClick();
        AppRun.idleFor(300);

        assertEquals("無量壽經 第 2 卷", text(page.getWindow().getDecorView(), R.id.toolbarTitle));
        // Finishing the volume counted one completion even after moving to volume 2.
        assertEquals(1, AppRun.app().userDataPrefs.getInt("SukhavatiVyuhahSutra1_times", 0));
    }
}
