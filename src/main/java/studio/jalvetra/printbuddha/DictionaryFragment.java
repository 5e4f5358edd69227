/*
 * Shows a dictionary search page: text typed into the query field is searched after a one-second
 * pause, on the editor action or on the query button, and matching terms fill a list; tapping a
 * row swaps the list for a scrollable definition view. search passes the shared entries list to
 * the application controller and then notifies the adapter, which holds that same list. Views are
 * looked up in onActivityCreated, so the search, back and show methods rely on it having run after
 * onCreateView. The last query is saved to user preferences when the view is destroyed and is run
 * again when the view is next set up.
 */
package studio.jalvetra.printbuddha;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import studio.jalvetra.printbuddha.model.TextNote;

public class DictionaryFragment extends Fragment implements View.OnClickListener {
    String tag = "--Dictionary--";


    // ui data
    private View pageView;
    private Handler handler;
    private AutoCompleteTextView queryField;
    private TextView resultHint;
    /**
     * Passed to searchTerms with each query as its result limit.
     */
    private final int maxResults = 20;

    // color
    private int titleColor;
    private int textColor;
    private int relateColor;
    private int typeColor;
    private int numberColor;

    // auto-complete
    private SearchWatcher searchWatcher;
    /**
     * Trimmed text of the last query that ran; a new query equal to it ignoring case is skipped,
     * and this is the value saved as queryTerm.
     */
    private String lastQuery = "";
    private ArrayList<String> terms;

    private RecyclerView resultList;
    private EntryAdapter adapter;
    /**
     * The adapter reads this same list object, so search results must be written into it rather
     * than into a new list.
     */
    private ArrayList<TextNote> entries;
    private ArrayList<TextNote> tempEntries;

    // for showing definition
    private View definitionContainer;
    private TextView titleView, definitionsView;
    private ScrollView scroller;

    /**
     * Starts at zero, so the first back press after the list is showing always counts as outside
     * the exit interval.
     */
    private long lastBackPress = 0;
    private final int exitIntervalMs = 5000;

    // process param
    AppController appController;
    Context context;
    Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        super.onCreate(savedState);
        pageView = inflater.inflate(R.layout.activity_dictionary_page, container, false);

        return pageView;
    }

    /**
     * Brings the result list back only while the definition is showing; otherwise visibility is
     * left unchanged.
     */
    public void showList() {
        if (definitionContainer.getVisibility() == View.VISIBLE) {
            resultList.setVisibility(View.VISIBLE);
            definitionContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // hide keyboard
        if (! isVisibleToUser) hideKeyboard();
    }

    @Override
    public void onCreate(Bundle savedState) {
        setHasOptionsMenu(true);

        super.onCreate(savedState);

        // Created here so the lists exist before onActivityCreated hands entries to the adapter.
        entries = new ArrayList<>();
        tempEntries = new ArrayList<>();
        terms = new ArrayList<>();
    }

    /**
     * Returns true when the press was consumed: either the definition is closed back to the list,
     * or the press comes 5000 ms or more after the last recorded one, which shows the exit toast
     * and restarts the window. Returns false only for a second press inside the window, e.g.
     * presses at 10000 and 13000 ms, leaving the caller to exit.
     */
    public boolean handleBack() {
        if (definitionContainer.getVisibility() == View.VISIBLE) {
            resultList.setVisibility(View.VISIBLE);
            definitionContainer.setVisibility(View.GONE);
        } else {
            long now = System.currentTimeMillis();
            // a second press within the interval lets the caller exit
            if (now - lastBackPress >= exitIntervalMs) {
                lastBackPress = now;
                Toast.makeText(activity, R.string.pressAgainToExit, Toast.LENGTH_SHORT).show();
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        activity = getActivity();
        context = activity;
        // The application object must be an AppController; dictionary queries and saved user data
        // go through it.
        appController = (AppController) activity.getApplication();

        // Created on the main thread and used by SearchWatcher to post delayed searches, which
        // therefore run on that thread.
        handler = new Handler();

        // prepare color
        titleColor = ContextCompat.getColor(context, R.color.darkBrown);
        numberColor = ContextCompat.getColor(context, R.color.dictNum);
        textColor = ContextCompat.getColor(context, R.color.normalText);
        relateColor = ContextCompat.getColor(context, R.color.dictRelate);
        typeColor = ContextCompat.getColor(context, R.color.dictType);

        // result hint
        resultHint = pageView.findViewById(R.id.resultHint);

        // query button
        pageView.findViewById(R.id.query_btn).setOnClickListener(this);

        // set up list items
        resultList = pageView.findViewById(R.id.list_view);

        // set layout
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        resultList.setLayoutManager(mLayoutManager);

        // set divider
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                context, DividerItemDecoration.VERTICAL);
        resultList.addItemDecoration(mDividerItemDecoration);

        // definition
        definitionContainer = pageView.findViewById(R.id.definitionContainer);
        titleView = pageView.findViewById(R.id.dictionTitle);
        titleView.setTypeface(AppController.mainTypeface);
        definitionsView = pageView.findViewById(R.id.dictionDefinitions);
        scroller = pageView.findViewById(R.id.dictionScroller);
        scroller.setVerticalScrollBarEnabled(false);

        pageView.findViewById(R.id.backBtn).setOnClickListener(this);

        // set up components
        queryField = pageView.findViewById(R.id.queryField);

        searchWatcher = new SearchWatcher();
        queryField.addTextChangedListener(searchWatcher);
        queryField.setOnEditorActionListener(searchWatcher);

        // The adapter is given the same entries list that search fills.
        adapter = new EntryAdapter(context, entries, resultList, 1);

        resultList.setAdapter(adapter);

        // get previous query term
        String queryTerm = appController.userDataPrefs.getString("queryTerm", "");
        // Setting the text fires afterTextChanged, which posts a delayed search for the same text;
        // when the dictionary is loaded, the immediate search below sets lastQuery, so the delayed
        // one is skipped as a repeat.
        queryField.setText(queryTerm);
        if (! queryTerm.isEmpty()) search(queryTerm);

    }

    @Override
    public void onDestroyView() {
        Log.i(tag, "onDestroyView");

        // save text before page destroy
        if (lastQuery != null && !lastQuery.isEmpty()) {

            appController.userDataEditor.putString("queryTerm", lastQuery);
            appController.userDataEditor.commit();
        }

        // The watcher is detached and every pending delayed search is dropped, so no search runs
        // against views that are gone.
        if (searchWatcher != null) {
            queryField.setOnItemClickListener(null);
            queryField.removeTextChangedListener(searchWatcher);
            queryField.setOnEditorActionListener(null);
            searchWatcher = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        super.onDestroyView();
    }

    /**
     * Order matters: blank input clears the field, an unloaded dictionary shows a toast without
     * recording the query, and a repeat of lastQuery ignoring case (e.g. "Abc" after "abc") does
     * nothing, so pressing the button again does not query again. Only after these checks is
     * lastQuery set, the definition closed, entries filled and the list scrolled to the top.
     */
    private void search(String query) {
        if (query == null || query.isEmpty()) return;

        // clean and check
        query = query.trim();
        if (query.isEmpty()) {
            // Text of only spaces is cleared; that fires afterTextChanged with empty text, which
            // posts nothing.
            queryField.setText("");
            return;
        }

        if (!AppController.dictionaryLoaded) {
            Toast.makeText(activity, R.string.dictionPreparing, Toast.LENGTH_LONG).show();
            return;
        }

        if (query.equalsIgnoreCase(lastQuery)) {
            return;
        }

        lastQuery = query;

        // show list
        showList();

        // search
        appController.searchTerms(query, entries, maxResults);
        if (entries.isEmpty()) {
            resultHint.setVisibility(View.VISIBLE);
            resultHint.setText(R.string.noQueryResult);
        } else resultHint.setVisibility(View.GONE);

        adapter.notifyDataSetChanged();

        resultList.scrollToPosition(0);
    }

    /**
     * When no view has focus, a new View built on the activity is used for the window token; any
     * exception is printed and not thrown.
     */
    private void hideKeyboard() {
        try {
            if (activity != null) {
                InputMethodManager inputManager = (InputMethodManager) activity
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                // check if no view has focus,
                View currentFocusedView = activity.getCurrentFocus();
                if (currentFocusedView == null)
                    currentFocusedView = new View(activity);

                inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                        InputMethodManager.RESULT_UNCHANGED_SHOWN);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * id is the term id taken from the tapped row. The definition view is shown even when
     * the lookup returns null, and then holds error text.
     */
    private void showEntry(int id) {
        // search
        TextNote entry = appController.queryTermById(id);

        // Shown before the lookup result is checked, so a failed lookup still replaces the list
        // with the error text.
        showDefinition();

        if (entry != null) {
            // set text
            titleView.setText(entry.title);

            SpannableStringBuilder definition =
                    appController.buildTermSpannable(entry, titleColor, numberColor, textColor, relateColor, typeColor);

            // Header is prepended only if either phonetic is non-empty. Both lines are written
            // even when one of them is empty. Neither may be null.
            if (! entry.twPhonetic.isEmpty() || ! entry.defaultPhonetic.isEmpty()) {
                String phoneticInfo = "\u6ce8\u97f3: " + entry.twPhonetic + "\n";
                phoneticInfo += "\u62da\u97f3: " + entry.defaultPhonetic + "\n\n";
                // Inserted at index 0 so the two phonetic lines come before the built definition,
                // separated from it by a blank line.
                definition.insert(0, phoneticInfo);
            }
            definitionsView.setText(definition);

            // scroll to top
            scroller.scrollTo(0,0);

        } else {
            titleView.setText(R.string.error);

            definitionsView.setText(R.string.entryRetryLater);
        }

    }

    private void showDefinition() {
        // The list is made INVISIBLE rather than GONE, so it keeps its place in the layout while
        // the definition shows.
        resultList.setVisibility(View.INVISIBLE);
        definitionContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.query_btn:
                // The keyboard is hidden before searching, so it is gone even when the search
                // returns early.
                hideKeyboard();
                search(queryField.getText().toString());
                break;
            case R.id.backBtn:
                handleBack();
                break;
        }


    }

    /**
     * Shows each entry's title in a row and opens that entry's definition by id when the row is
     * tapped; since items is the fragment's entries list, the rows follow each search once
     * notifyDataSetChanged is called.
     */
    private class EntryAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<TextNote> items;
        private LayoutInflater inflater;

        public EntryAdapter(Context context, List<TextNote> items, RecyclerView recyclerView, int initialLimit) {
            this.context = context;
            this.items = items;
            resultList = recyclerView;
            inflater = (LayoutInflater)this.context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((EntryHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void bindHolder(EntryHolder holder, int position) {
            // Bind the data here
            final TextNote note = items.get(position);
            holder.infoText.setText(note.title);
            // A new listener is set on every bind and captures this position's note, so a recycled
            // row opens the entry it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEntry(note.id);
                    hideKeyboard();
                }});

        }

        public EntryHolder createHolder(ViewGroup parent, int viewType) {
            // Create view here
            View view = inflater.inflate(R.layout.recycler_entry_item, parent, false);

            return new EntryHolder(view);
        }

        public class EntryHolder extends RecyclerView.ViewHolder {
            TextView infoText;
            public EntryHolder(View itemView) {
                super(itemView);

                infoText = itemView.findViewById(R.id.info_text);
            }
        }
    }

    /**
     * Debounces typing: each change cancels any pending search and, for text that is not blank,
     * posts a new one delayMs later, so a search runs only after 1000 ms without further changes.
     * The editor action searches at once.
     */
    private class SearchWatcher implements TextWatcher, TextView.OnEditorActionListener {
        private final int delayMs = 1000;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            final String text = s.toString();
            if (handler != null) {
                // Clears every pending post on the shared handler, which in this fragment carries
                // only these searches.
                handler.removeCallbacksAndMessages(null);
            }
            if (text != null && !text.isEmpty()) {
                if (! text.trim().isEmpty() && handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // search trims this text and skips it when it matches lastQuery.
                                search(text);
                            }
                        }, delayMs);
                }
            }
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            hideKeyboard();
            String query = queryField.getText().toString();
            search(query);

            // Returning false lets the system also apply its default handling of the action.
            return false;
        }

    }
}
