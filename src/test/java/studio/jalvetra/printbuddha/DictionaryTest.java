/*
 * Tests the dictionary from import to search screen. Import runs when the app starts through
 * AppRun; the tests check the stored version, the row count and lookups, and use reflection and a
 * hand-run executor to test failure and two overlapping imports. The search tab (index 2) is then
 * driven by typing, keyboard actions and taps, down to the definition text that buildTermSpannable
 * formats and the back handling of DictionaryFragment.
 */
package studio.jalvetra.printbuddha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

    private static long termCount() {
        // This reads the field directly, so a start or query must already have opened the
        // database.
        return DatabaseUtils.queryNumEntries(AppRun.app().database, "terms");
    }

    private static DictionaryFragment dictionary(Portal portal) {
        for (Fragment fragment : portal.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DictionaryFragment) {
                return (DictionaryFragment) fragment;
            }
        }
        throw new AssertionError("no dictionary page");
    }

    private static View type(Portal portal, String query) throws Exception {
        AppRun.selectTab(portal, 2);
        View page = AppRun.page(portal, DictionaryFragment.class);
        ((AutoCompleteTextView) page.findViewById(R.id.queryField)).setText(query);
        // Gives the search that typing triggers time to run before the list is read.
        AppRun.idleFor(1100);
        return page;
    }

    @Test
    public void startImportsTheAssetSkippingEmptySensesAndStoresTheVersion() throws Exception {
        AppRun.startToPortal();

        assertTrue(AppController.dictionaryLoaded);
        // The stored version equals dictionaryVersion, so later starts count the dictionary as
        // ready.
        assertEquals(4, AppRun.app().userDataPrefs.getInt(AppRun.app().getDictionVersionKey("zh_TW"), 0));
        assertEquals(27, termCount());
        assertEquals("般若", AppRun.app().queryTermById(1).title);
        // 色即是空 has senses [] in the asset
        assertNull(AppRun.app().queryTermById(24));
        // An id with no row gives null rather than throwing.
        assertNull(AppRun.app().queryTermById(9999));
    }

    @Test
    public void anEntryLackingAFieldFailsTheImportAndKeepsTheTermsThere() throws Exception {
        AppRun.startToPortal();
        // importTerms is private, so reflection calls it with JSON whose only entry lacks the
        // other fields.
        int result = ReflectionHelpers.callInstanceMethod(new DictionaryLoader(AppRun.app()), "importTerms",
                ClassParameter.from(String.class, "[{\"id\": 1, \"term\": \"般若\"}]"),
                ClassParameter.from(String.class, "terms"));

        // The row count staying at 27 shows that the failed import rolled back rather than
        // clearing the table.
        assertEquals(-1, result);
        assertEquals(27, termCount());
    }

    @Test
    public void aSecondImportStartedWhileOneRunsLeavesTheFirstToFinish() throws Exception {
        AppRun.resetProcess();
        List<Runnable> queued = new ArrayList<>();
        // This executor only collects the runnables, so the test chooses which task runs and when.
        Executor queue = queued::add;
        new LoadDictionaryTask(AppRun.app(), null).executeOnExecutor(queue);
        new LoadDictionaryTask(AppRun.app(), null).executeOnExecutor(queue);
        queued.get(1).run();
        AppRun.idleFor(100);
        // The second task has finished, yet the flag stays set because the first task has not run.
        assertTrue(LoadDictionaryTask.isRunning);

        // Only when the first task runs does the load complete and the flag clear.
        queued.get(0).run();
        AppRun.idleFor(100);
        assertTrue(AppController.dictionaryLoaded);
        assertFalse(LoadDictionaryTask.isRunning);
    }

    @Test
    public void aLaterStartFindsTheDictionaryReadyAndImportsNothing() throws Exception {
        AppRun.startToPortal();
        // Deleting a row makes any new import visible: one would restore 27 rows.
        AppRun.app().database.delete("terms", "_id = ?", new String[]{"1"});

        AppRun.startToPortal();

        assertTrue(AppController.dictionaryLoaded);
        // 26 rows remain, so the second start saw the stored version and imported nothing.
        assertEquals(26, termCount());
    }

    @Test
    public void typedTextSearchesAndATappedRowShowsItsDefinition() throws Exception {
        Portal portal = AppRun.startToPortal();
        View page = type(portal, "菩提");

        RecyclerView list = page.findViewById(R.id.list_view);
        // Five terms contain 菩提.
        assertEquals(5, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertEquals(View.VISIBLE, page.findViewById(R.id.definitionContainer).getVisibility());
        assertEquals("菩提", ((TextView) page.findViewById(R.id.dictionTitle)).getText().toString());
        String definition = ((TextView) page.findViewById(R.id.dictionDefinitions)).getText().toString();
        // The zhuyin and pinyin lines come first, then the numbered senses.
        assertTrue(definition.startsWith("注音: ㄆㄨˊ ㄊㄧˊ\n拚音: pú tí\n\n1. 〔術語〕覺悟\n"));
        assertTrue(definition.contains("→ 菩提心、般若"));

        // leaving for the first tab destroys the page's view; the query comes back with it
        AppRun.selectTab(portal, 0);
        AppRun.selectTab(portal, 2);
        View again = AppRun.page(portal, DictionaryFragment.class);
        // The query text and its results are expected to be restored together.
        assertEquals("菩提", ((TextView) again.findViewById(R.id.queryField)).getText().toString());
        assertEquals(5, ((RecyclerView) again.findViewById(R.id.list_view)).getAdapter().getItemCount());
    }

    @Test
    public void theKeyboardActionSearchesAtOnceAndBlankTextIsCleared() throws Exception {
        Portal portal = AppRun.startToPortal();
        AppRun.selectTab(portal, 2);
        View page = AppRun.page(portal, DictionaryFragment.class);
        AutoCompleteTextView field = page.findViewById(R.id.queryField);
        field.setText("無此詞");
        // The search keyboard action searches at once, without waiting for the delay after typing.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        TextView hint = page.findViewById(R.id.resultHint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("查無結果", hint.getText().toString());

        field.setText("   ");
        page.findViewById(R.id.query_btn).performClick();
        // A query made only of spaces is cleared instead of being searched.
        assertEquals("", field.getText().toString());
    }

    @Test
    public void aSearchBeforeTheDictionaryIsReadyOnlyToasts() throws Exception {
        Portal portal = AppRun.startToPortal();
        // Clearing the flag after start makes the page behave as if the dictionary were still
        // importing.
        AppController.dictionaryLoaded = false;
        View page = type(portal, "菩提");

        assertEquals("辭典準備中，請稍候", ShadowToast.getTextOfLatestToast());
        // While the dictionary is not ready, a search shows only the toast and leaves the list
        // empty.
        assertEquals(0, ((RecyclerView) page.findViewById(R.id.list_view)).getAdapter().getItemCount());
    }

    @Test
    public void backLeavesTheDefinitionThenAsksOnceBeforeLeaving() throws Exception {
        Portal portal = AppRun.startToPortal();
        View page = type(portal, "菩提");
        ((RecyclerView) page.findViewById(R.id.list_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        DictionaryFragment fragment = dictionary(portal);

        // The first back press closes the definition and shows the list again.
        assertTrue(fragment.handleBack());
        assertEquals(View.VISIBLE, page.findViewById(R.id.list_view).getVisibility());
        // The second back press does not leave; it asks for another press.
        assertTrue(fragment.handleBack());
        assertEquals("再按一次返回鍵離開", ShadowToast.getTextOfLatestToast());
        // Only the third press returns false, handing the back press on to the activity.
        assertFalse(fragment.handleBack());
    }
}
