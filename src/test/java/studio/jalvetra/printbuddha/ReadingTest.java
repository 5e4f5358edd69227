/*
 * Robolectric tests of the reading mode of SutraMainPage, run with native graphics so text layouts
 * exist: dotted dictionary terms, painting and erasing red highlights, the stored read position,
 * the scroll view's touch flag, underline widths and the side menu for each volume. Every test
 * opens a page through openReading and drives it with synthetic touches that touch places from
 * text offsets. Results are checked on visible views, text spans and stored preferences, which are
 * read after onBackPressed has left the page.
 */
package studio.jalvetra.printbuddha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import studio.jalvetra.printbuddha.widget.MyScrollView;
import studio.jalvetra.printbuddha.widget.UnderlinedTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingTest {

    /** Opens a sutra of the list in reading mode, drawn, with the tutor dialog already seen. */
    static SutraMainPage openReading(int row) throws Exception {
        // Both preferences are committed before the portal starts, so the page is built with them
        // in place; calling openReading again reopens the same sutra with whatever the last page
        // stored.
        AppRun.app().userPrefsEditor.putInt("currentMode", 2).putBoolean("showTutor", false).commit();
        Portal portal = AppRun.startToPortal();
        SutraMainPage page = AppRun.tapRow(portal, AppRun.page(portal, SutraCaseFragment.class), row);
        AppRun.draw(page);
        return page;
    }

    /**
     * Sends one event of the given action at the character with this offset, so tests can name
     * text positions instead of pixels.
     */
    private static void touch(TextView view, int action, int offset) {
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // The extra 1f moves x just past the character's leading edge, so the hit falls inside the
        // glyph at offset and not on its border with the previous one; y is the middle of its
        // line.
        float x = layout.getPrimaryHorizontal(offset) + 1f;
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Turns painting on with the painter button, then presses at from, moves to to and releases
     * there; the tests expect the resulting highlight to be one character wider on each side, so
     * 40..50 gives 39..51.
     */
    private static void drag(SutraMainPage page, int from, int to) {
        TextView content = page.findViewById(R.id.scriptures_content);
        page.findViewById(R.id.painter).performClick();
        touch(content, MotionEvent.ACTION_DOWN, from);
        touch(content, MotionEvent.ACTION_MOVE, to);
        touch(content, MotionEvent.ACTION_UP, to);
    }

    /**
     * True only if a red ForegroundColorSpan touching the range has exactly these bounds, so a
     * span that was merged wider or split apart fails the check.
     */
    private static boolean redBetween(SutraMainPage page, int start, int end) {
        Spanned text = (Spanned) ((TextView) page.findViewById(R.id.scriptures_content)).getText();
        for (ForegroundColorSpan span : text.getSpans(start, end, ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == Color.RED && text.getSpanStart(span) == start && text.getSpanEnd(span) == end) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aDottedTermOpensItsDefinitionAndItsSwitchHidesTheDots() throws Exception {
        SutraMainPage page = openReading(0);
        TextView content = page.findViewById(R.id.scriptures_content);

        // 心經 starts with 觀自在菩薩, the entry 0..4 of term 4
        touch(content, MotionEvent.ACTION_UP, 2);

        // The tap at offset 2 lands inside the term, so the latest dialog is its definition.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("觀自在菩薩", ((TextView) dialog.findViewById(R.id.dictionTitle)).getText().toString());
        assertEquals("ㄍㄨㄢ ㄗˋ ㄗㄞˋ ㄆㄨˊ ㄙㄚˋ", ((TextView) dialog.findViewById(R.id.dictionPhonetic)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.dictionDefinitions)).getText().toString().contains("觀照諸法自在無礙"));

        // The switch acts on the content view, which is cast to UnderlinedTextView to read its
        // flag.
        Switch dots = dialog.findViewById(R.id.showDictionSwitch);
        dots.performClick();
        assertFalse(((studio.jalvetra.printbuddha.widget.UnderlinedTextView) content).isEntryVisible());
    }

    @Test
    public void aHighlightIsStoredAndComesBackWithThePage() throws Exception {
        SutraMainPage page = openReading(0);
        drag(page, 40, 50);
        assertTrue(redBetween(page, 39, 51));

        page.onBackPressed();
        // Volume 1 of PrajnaParamita stores the highlight as start,end,0; the third field is not
        // checked beyond its value here.
        assertEquals("39,51,0", AppRun.app().getBookmark("PrajnaParamita", 1));

        SutraMainPage again = openReading(0);
        assertTrue(redBetween(again, 39, 51));
    }

    @Test
    public void overlappingHighlightsMergeAndTheEraserRemovesOne() throws Exception {
        SutraMainPage page = openReading(0);
        drag(page, 40, 50);
        // 40..50 gives 39..51 and 61..70 gives 60..71; the third drag, widened to 45..66, overlaps
        // both, so all three merge into the one span 39..71 and one bookmark entry.
        drag(page, 61, 70);
        drag(page, 46, 65);
        page.onBackPressed();
        assertEquals("39,71,0", AppRun.app().getBookmark("PrajnaParamita", 1));

        SutraMainPage again = openReading(0);
        // A plain tap at offset 55, inside the merged span, selects it and enables the eraser;
        // erasing the only span leaves an empty bookmark string.
        touch((TextView) again.findViewById(R.id.scriptures_content), MotionEvent.ACTION_UP, 55);
        assertTrue(again.findViewById(R.id.eraser).isEnabled());
        again.findViewById(R.id.eraser).performClick();
        again.onBackPressed();

        assertEquals("", AppRun.app().getBookmark("PrajnaParamita", 1));
    }

    @Test
    public void theReadPositionIsStoredAndRestored() throws Exception {
        SutraMainPage page = openReading(0);
        View scroll = page.findViewById(R.id.scrollView);
        TextView content = page.findViewById(R.id.scriptures_content);
        scroll.scrollTo(0, content.getLayout().getLineTop(12));
        long now = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        page.onBackPressed();
        int stored = AppRun.app().userDataPrefs.getInt("PrajnaParamita1_readProgress", 0);
        assertTrue(stored > 0);

        SutraMainPage again = openReading(0);
        TextView restored = again.findViewById(R.id.scriptures_content);
        // The stored value is a text offset, so the page is expected to scroll to the top of the
        // line holding it rather than to a raw pixel position.
        assertEquals(restored.getLayout().getLineTop(restored.getLayout().getLineForOffset(stored)),
                again.findViewById(R.id.scrollView).getScrollY());
    }

    @Test
    public void aScrollViewAddedAgainStillHoldsStillInSelectMode() throws Exception {
        SutraMainPage page = openReading(0);
        MyScrollView scroll = page.findViewById(R.id.scrollView);
        // Removing the scroll view and adding it back at its old index detaches and reattaches it
        // before the painter button turns select mode on.
        ViewGroup parent = (ViewGroup) scroll.getParent();
        int index = parent.indexOfChild(scroll);
        parent.removeView(scroll);
        parent.addView(scroll, index);
        page.findViewById(R.id.painter).performClick();

        // The flag is cleared first, so the assertion shows that the down event itself set it.
        scroll.setIsTouched(false);
        long now = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(scroll.getIsTouched());
    }

    /** The stroke widths of the lines drawn on it. */
    private static class LineCanvas extends Canvas {
        final List<Float> widths = new ArrayList<>();

        LineCanvas() {
            super(Bitmap.createBitmap(1200, 4000, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            widths.add(paint.getStrokeWidth());
        }
    }

    @Test
    public void underlinesFollowTheAttributeAndANewWidth() throws Exception {
        SutraMainPage page = openReading(0);
        // The view from the page's layout must draw underlines, each with the width set just
        // before; a view built with null attributes must draw none.
        UnderlinedTextView content = page.findViewById(R.id.scriptures_content);
        content.setUnderlineWidth(7f);
        LineCanvas canvas = new LineCanvas();
        content.draw(canvas);
        assertFalse(canvas.widths.isEmpty());
        for (float width : canvas.widths) {
            assertEquals(7f, width, 0f);
        }

        UnderlinedTextView plain = new UnderlinedTextView(page, null);
        plain.setText("觀自在菩薩");
        // Exactly 600 wide with height left open, then laid out, so the view has a Layout before
        // it draws.
        plain.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        plain.layout(0, 0, 600, plain.getMeasuredHeight());
        LineCanvas plainCanvas = new LineCanvas();
        plain.draw(plainCanvas);
        assertTrue(plainCanvas.widths.isEmpty());
    }

    /**
     * Dispatches a down event, then calls the hidden ViewTreeObserver.dispatchOnScrollChanged
     * through reflection, so scroll-changed listeners run without a real scroll.
     */
    private static void reachTop(SutraMainPage page) {
        View scroll = page.findViewById(R.id.scrollView);
        long now = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /**
     * Visible items are named in the fixed order prev, next, gatha, dedication and joined by
     * single spaces, so the expected strings depend on that order.
     */
    private static String shownSideMenu(SutraMainPage page) {
        StringBuilder shown = new StringBuilder();
        int[] ids = {R.id.sideMenuPrevVolume, R.id.sideMenuNextVolume, R.id.sideMenuGatha, R.id.sideMenuRedirect};
        String[] names = {"prev", "next", "gatha", "dedication"};
        for (int i = 0; i < ids.length; i++) {
            if (page.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                shown.append(names[i]).append(' ');
            }
        }
        return shown.toString().trim();
    }

    @Test
    public void theSideMenuOffersWhatFitsTheVolume() throws Exception {
        // 法華經, seven volumes
        SutraMainPage first = openReading(7);
        reachTop(first);
        // Volume 1 offers only next and the gatha; next then loads volume 2 in the same page.
        assertEquals("next gatha", shownSideMenu(first));
        first.findViewById(R.id.sideMenuNextVolume).performClick();
        assertEquals("法華經 第 2 卷", ((TextView) first.findViewById(R.id.toolbarTitle)).getText().toString());
        first.onBackPressed();

        // The stored volume is set before opening: 4 of 7 is a middle volume, and 7, the last,
        // offers the dedication in place of next.
        AppRun.app().userDataEditor.putInt("SadDharmaPundarikaSutra_vol", 4).commit();
        SutraMainPage middle = openReading(7);
        reachTop(middle);
        assertEquals("prev next", shownSideMenu(middle));
        middle.onBackPressed();

        AppRun.app().userDataEditor.putInt("SadDharmaPundarikaSutra_vol", 7).commit();
        SutraMainPage last = openReading(7);
        reachTop(last);
        assertEquals("prev dedication", shownSideMenu(last));
    }
}
