/*
 * Provides the form for the dedication text. The user enters a disciple name, a dedication target
 * and a prayer target, and the result view shows the text the application builds from them and the
 * sutra name passed in the intent. Each field starts from values stored in the application's
 * preferences, and both target fields offer dropdown choices that include a stored custom value.
 * The result is rebuilt when a field gains or loses focus, on the query button and on the keyboard
 * action key. The finish button and onPause both save changed values, and the saved flag stops the
 * second of them from writing again until the next onResume.
 */
package studio.jalvetra.printbuddha;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.util.ArrayList;

public class ReversePage extends AppCompatActivity implements View.OnClickListener,
        View.OnFocusChangeListener, AutoCompleteTextView.OnDismissListener,
        TextView.OnEditorActionListener {

    Context										context;
    String										logTag = "--ReversePage--";
    AppController app;
    ActionBar									actionBar;
    AutoCompleteTextView nameInput;
    AutoCompleteTextView reverseTargetInput;
    AutoCompleteTextView prayerTargetInput;
    TextView									resultView;
    Button                                      queryButton;
    Button                                      finishButton;

    /**
     * Values as read from preferences in onCreate; savePreferences compares against them to decide
     * what to write.
     */
    String										savedUserName;
    String										savedDedicate;
    String										savedPrayerTarget;

    /**
     * Current field contents, refreshed by readInputs before each rebuild or save.
     */
    String										userName;
    String										dedicate;
    String										prayerTarget;
    /**
     * Taken from the intent's sutraName extra and passed as is to buildPrayerText.
     */
    String                                      sutraName;
    /**
     * True once savePreferences has run in the current resume cycle; cleared in onResume.
     */
    boolean                                     saved = false;


    private void readInputs() {
        // If reading throws, the fields keep their earlier values, so a rebuild uses the last text
        // that was read.
        try {
            userName = nameInput.getText().toString();
            dedicate = reverseTargetInput.getText().toString();
            prayerTarget = prayerTargetInput.getText().toString();
            return;

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }


    private void updateResult() {
        try {
            readInputs();
            String finalText = app.buildPrayerText(userName, dedicate, prayerTarget,
                    sutraName,0);
            resultView.setText(finalText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void savePreferences() {
        // Both the finish button and onPause call this; the flag lets only the first of them
        // write.
        if (!saved) {
            try {
                readInputs();

                boolean isDifferent = false;

                // Compared without regard to case, so a change of case alone is not stored: with
                // "abc" saved, typing "ABC" writes nothing.
                if (userName != null && !userName.equalsIgnoreCase(savedUserName)) {
                    app.userDataEditor.putString("prefUserName", userName);
                    isDifferent = true;
                }

                if (dedicate != null &&
                        !dedicate.equalsIgnoreCase(savedDedicate)) {
                    app.userDataEditor.putString("dedicate", dedicate);
                    isDifferent = true;
                }

                if (prayerTarget != null &&
                        !prayerTarget.equalsIgnoreCase(savedPrayerTarget)) {
                    app.userDataEditor.putString("prefPrayerTarget", prayerTarget);
                    isDifferent = true;
                }
                // commit writes synchronously, and only when at least one value changed.
                if (isDifferent) {
                    app.userDataEditor.commit();
                }
                // Set even when nothing differed; an exception skips this line, so the next call
                // tries again.
                saved = true;

            } catch (Exception e) {
                return;
            }
        }
        return;
    }


    private void hideKeyboard(){
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            View focusView = getCurrentFocus();
            if (focusView == null) {
                // A fresh view stands in when nothing has focus, so the call still has a view to
                // take a window token from.
                focusView = new View(this);
            }
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Only the two dropdown fields and the two buttons register this listener; any other id
        // falls through and does nothing.
        switch (viewId) {
            case R.id.reverseTarget:
            case R.id.prayerTarget:
                AutoCompleteTextView autoTextView = (AutoCompleteTextView) view;
                // Opens the full choice list on a tap, without waiting for typed text.
                autoTextView.showDropDown();
                return;
            case R.id.query_btn:
                hideKeyboard();
                updateResult();
                return;
            case R.id.finish_btn:
                hideKeyboard();
                // Saved before finishing, so the onPause that follows finds saved set and writes
                // nothing more.
                savePreferences();

                // RESULT_OK tells the calling activity that the settings were confirmed.
                setResult(RESULT_OK);
                finish();
                return;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as window feature requests must be.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        context = this;
        app = (AppController) getApplication();

        setContentView(R.layout.activity_reverse_page);

        sutraName = getIntent().getStringExtra("sutraName");

        actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.reverseSetting);

        nameInput = findViewById(R.id.discipleName);
        nameInput.setOnFocusChangeListener(this);

        reverseTargetInput = findViewById(R.id.reverseTarget);
        reverseTargetInput.setOnFocusChangeListener(this);

        prayerTargetInput = findViewById(R.id.prayerTarget);
        prayerTargetInput.setOnFocusChangeListener(this);

        resultView = findViewById(R.id.reverseContentView);
        resultView.setTypeface(AppController.mainTypeface);

        queryButton = findViewById(R.id.query_btn);
        queryButton.setOnClickListener(this);

        finishButton = findViewById(R.id.finish_btn);
        finishButton.setOnClickListener(this);

        // disciple name
        userName = savedUserName = app.userDataPrefs.
                getString("prefUserName", "");
        if (!savedUserName.isEmpty()) {
            nameInput.setText(savedUserName);
        } else {
            nameInput.setHint("弟子〇〇〇");

        }

        // prayer target
        prayerTarget = savedPrayerTarget = app.userDataPrefs.
                getString("prefPrayerTarget", "");
        ArrayList<String> prayerTargetChoices = new ArrayList<>();
        String dedicateTo = getString(R.string.prayerTitle);
        int[] prayerTargets = new int[]{R.string.Sakyamuni,
                R.string.Amitabha, R.string.Bhaisajyaguru, R.string.Avalokitesvara,
                R.string.Mahasthamaprapta, R.string.Ksitigarbha, R.string.Manjusri,
                R.string.Samantabhadra, R.string.Metteyya, R.string.Bhaisajyaraja,
                R.string.Bhaisajyasamudgata, R.string.Suryaprabha, R.string.Candraprabha,
                R.string.Cundi, R.string.UsnisaVijaya, R.string.持金剛海音如來};

        // Each choice is the prayer title followed by one name, giving 16 choices before any
        // stored value is added.
        for (int i = 0; i < prayerTargets.length; i++) {
            prayerTargetChoices.add(dedicateTo + getString(prayerTargets[i]));
        }
        if (!savedPrayerTarget.isEmpty()) {

            // A stored custom entry goes to the top of the list so it is offered again; a stored
            // built-in choice is not added twice.
            if (!prayerTargetChoices.contains(savedPrayerTarget)) {
                prayerTargetChoices.add(0, savedPrayerTarget);
            }
            prayerTargetInput.setText(savedPrayerTarget);
        }else{
            prayerTargetInput.setText(R.string.defaultPrayerTarget);
        }
        ArrayAdapter<String> targetChoiceAdapter = new
                ArrayAdapter<>
                (this, android.R.layout.simple_dropdown_item_1line,
                        prayerTargetChoices);
        prayerTargetInput.setAdapter(targetChoiceAdapter);
        // Suggestions appear after one typed character.
        prayerTargetInput.setThreshold(1);
        prayerTargetInput.setOnClickListener(this);

        // Pressing the action key on the IME keyboard refreshes the result
        prayerTargetInput.setOnEditorActionListener(this);

        // dedicate
        dedicate = savedDedicate = app.userDataPrefs.
                getString("dedicate", "");
        ArrayList<String> dedicateChoices = new ArrayList<>();
        String[] dedicates = new String[]{getString(R.string.myself), getString(R.string.parent),
                getString(R.string.family)};
        for (int i = 0; i < dedicates.length; i++) {
            dedicateChoices.add(dedicates[i]);
        }
        if (!savedDedicate.isEmpty()) {
            if (!dedicateChoices.contains(savedDedicate)) {
                dedicateChoices.add(0, savedDedicate);
            }
            reverseTargetInput.setText(savedDedicate);
        } else {
            // With nothing stored the field shows this default, while dedicate stays empty until
            // readInputs runs.
            reverseTargetInput.setText(R.string.myself);
        }
        ArrayAdapter<String> dedicateChoiceAdapter = new
                ArrayAdapter<>
                (this, android.R.layout.simple_dropdown_item_1line,
                        dedicateChoices);
        reverseTargetInput.setAdapter(dedicateChoiceAdapter);
        reverseTargetInput.setThreshold(1);
        reverseTargetInput.setOnClickListener(this);

        // Built from the stored values rather than from the field text, so the first result
        // matches what was last saved.
        String resultText = app.buildPrayerText(savedUserName, savedDedicate, savedPrayerTarget,
                sutraName,0);
        resultView.setText(resultText);

    }



    @Override
    public void onDismiss() {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Runs both on gaining and on losing focus, rebuilding from all three fields each time.
        updateResult();
    }


    @Override
    public boolean onEditorAction(TextView textView, int actionType, KeyEvent keyEvent) {
        updateResult();
        // Returning false lets the editor's default handling of the action key run as well.
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // If this activity was opened from another task, a fresh back stack up to the parent
            // is built; otherwise the existing parent is brought forward and the activities above
            // it are cleared.
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
                return true;
            } else {
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, upIntent);
                return true;
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onPause() {
        // Saving here covers leaving by back or home, not only by the finish button.
        savePreferences();
        hideKeyboard();
        super.onPause();
        return;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms savePreferences for the next pause or finish.
        saved = false;
        return;
    }
}
