/*
 * Shows one volume of a text in two modes and keeps the user's place in it. In writing mode
 * (currentMode 1) the user traces one character at a time on a scratch view. progressIndex steps
 * through CJK characters, and finishing the volume raises a per-volume count. In reading mode
 * (currentMode 2) the text scrolls freely, dragged ranges become red highlights stored as a
 * bookmark string, and tapping a dictionary entry opens its definition. loadSutra is the common
 * reload path: it reads the text, stored progress and preferences, then applies mode, font size
 * and timer; scroll math needs layoutReady and textLayout, which only the content view's
 * draw-complete callback sets after each text or size change. savePreferences writes just the
 * values that differ from their saved copies, runs on pause, back, destroy and before any volume
 * or page switch, and is blocked by the saved flag until onResume or loadSutra clears it, while
 * dialogs are built on first use and cached in fields.
 */
package studio.jalvetra.printbuddha;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;

import studio.jalvetra.printbuddha.model.Range;
import studio.jalvetra.printbuddha.model.TextNote;
import studio.jalvetra.printbuddha.span.NoShadowColorSpan;
import studio.jalvetra.printbuddha.text.CharUtils;
import studio.jalvetra.printbuddha.widget.MyScrollView;
import studio.jalvetra.printbuddha.widget.OutlineTextView;
import studio.jalvetra.printbuddha.widget.ScratchTextView;
import studio.jalvetra.printbuddha.widget.UnderlinedTextView;

public class SutraMainPage extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Drawer menu items looked up once in onCreate; onDrawerOpened enables them by mode, and
     * setFontSize, setWriteSpeed, setWriteTimer and updateVolumeTitle rewrite their titles to show
     * the current setting.
     */
    MenuItem itemReadingMode, itemWritingMode, itemEntryShow, itemOpenGatha, itemClearProgress, itemClearRecord,
            itemSelectVolume, itemFontSize, itemWriteSpeed;
    SwitchCompat entrySwitch;
    TextView navSutraTitle, navMasterTitle, navHeaderCount, navHeaderProgress;
    View accomplishContainer, handWriteContainer;
    TextView donateHint, accomplishInfo, toolbarTitle;
    View sideMenuPrevVolume, sideMenuNextVolume, sideMenuGatha, sideMenuRedirect, sideMenuReadAgain;
    Button dedicateButton, writeAgainButton;
    /**
     * Preference keys rebuilt by loadSutra for each volume. volumeKey is sutraId plus "_vol", and
     * the others join sutraId, the volume number and a suffix, so for id S and volume 2 the count
     * lives under "S2_times". resetVolumeProgress and findUnfinishedVolumes build the same key
     * forms and must stay in step with them.
     */
    String writeSpeedLabel, volumeKey, progressKey, timesKey, readProgressKey, userName, dedicateText, prayerTarget,
            contentFileName;
    int contentStringId;
    /**
     * Resource ids of the opening gatha strings passed in the intent. When null, the gatha menu
     * item and side button stay hidden and showGathaDialog does nothing.
     */
    ArrayList<Integer> openGathaSets;
    ImageButton menuButton, modeSwitcher;
    TextView sutraNameLabel;
    boolean hasEntry;
    /**
     * Dictionary entry spans for the current volume, refilled by loadSutra. onTouch looks them up
     * with Collections.binarySearch, so they must be ordered as Range.comparator expects, and each
     * match's value is the term id given to showDictionary.
     */
    ArrayList<Range> entryRanges;
    View sideMenuTool;
    ImageButton painterButton, eraserButton;
    String title;
    /**
     * Copies of the values as last read from or written to preferences; savePreferences compares
     * each live field against its copy and writes only the ones that differ.
     */
    int savedProgress, savedTimes, savedReadIndex, savedMode, fontSizeSaved, writeSpeedSaved;
    Button writeNextButton, regretButton, donateButton;
    /**
     * progressIndex is the offset of the character being traced and is set to textLength once the
     * volume is complete. readIndex is the text offset restored to the top of the view in reading
     * mode after each redraw.
     */
    int volume, savedVolume, progressIndex, writenTimes, textLength, readIndex;
    /**
     * Replaced in onCreate by the intent's "totalVos" extra; every volume loop runs from 1 to this
     * value inclusive.
     */
    int totalVolumes = 1;
    /**
     * Each setting is held as a live value and its saved copy, both loaded in loadSutra, so
     * savePreferences can tell which ones changed.
     */
    boolean openGathaShown, openGathaSaved, entryShown, entryShownSaved, writeTimerOn, writeTimerSaved;
    /**
     * Fallbacks used when a preference has never been stored.
     */
    boolean defaultGatha = false, showTutor = true, defaultEntry = true, defaultTimer = true;
    String sutraName, masterName, sutraId, volumeBaseKey, sutraText, fontSizeTitle;
    MenuItem actionModeRead, actionModeWrite, actionModeFont;
    AlertDialog volumeDialog, gathaDialog, fontDialog, writeSpeedDialog, regretDialog, reverseDialog, askDialog, clearDialog, clearTimesDialog;
    View regretView;
    TextView regretMessage;
    View reverseView;
    TextView reverseMessage;
    String reverseText;
    View askView, askContainer, writeSutraBtn, readSutraBtn, okContainer, queryBtn;
    ImageView iconRead, iconWrite, tutorActionIcon;
    int orientation;
    AlertDialog dictionDialog;
    Context context;
    AppController appController;
    ActionBarDrawerToggle drawerToggle;
    LayoutInflater inflater;
    ViewTreeObserver.OnScrollChangedListener scrollListener;
    ViewTreeObserver viewTreeObserver;
    UnderlinedTextView.OnDrawCompleteListener underlineListener;
    MyScrollView scrollView;
    UnderlinedTextView contentView;
    OutlineTextView outlineView;
    ScratchTextView drawView;
    ImageButton clearButton, inputButton, writeSpeedButton;
    View writeContainer;
    DrawerLayout drawerLayout;
    Menu navMenu;
    private final boolean finished = false;
    /**
     * saved is true after a successful savePreferences and blocks further writes until onResume or
     * loadSutra reset it. released guards releaseResources so its teardown runs once; it stays
     * false if that teardown throws, so a later call tries again.
     */
    private boolean isMantra = false, saved = false, released = false, sideMenuVisible = false;
    /**
     * layoutReady is false from loadSutra until the content view's draw-complete callback.
     * jumpToVolume makes the next loadSutra start reading at offset 0, and makes savePreferences
     * store 0 as the read position of the volume being left.
     */
    private boolean accomplished = false, jumpToVolume = false, layoutReady = false;
    /**
     * Remember which scroll edge the view was last at, so the scroll listener changes the side
     * menu only when an edge is reached or left, not on every scroll event.
     */
    private boolean atBottom, atTop;
    private final int defaultPage = 1, defaultGroup = 1;
    private View fontView, gathaView, volumeView, dictionView;
    private Switch showGathaSwitch, showDictionSwitch;
    private SeekBar writeSpeedSeekBar;
    private Switch writeSpeedSwitch;
    private TabLayout regretTab, reverseTab;
    /**
     * Index into highlights of the range last tapped in reading mode; the eraser button removes
     * that entry.
     */
    private int eraserIndex;
    private int touchX, touchY;
    /**
     * touchDownOffset is the text offset under the finger at ACTION_DOWN in select mode.
     * selectBegin and selectFinish are the current selection bounds that ACTION_UP passes to
     * addHighlight.
     */
    private int touchDownOffset = 0, selectBegin = 0, selectFinish = 0;
    /**
     * Bounds of the span last drawn by highlightRange, kept so that a change of drag direction can
     * clear exactly that span.
     */
    private int selectStart = -1, selectEnd;
    /**
     * selectMode is on while the painter button is active and scrolling is disabled. onLongClick
     * consumes long presses while either flag is set, so the text view's own long-press handling
     * does not run then.
     */
    private boolean longPressed, selectMode;
    private boolean hasSelection = false;
    /**
     * Layout of the content view captured in the draw-complete callback. It is set to null
     * whenever text or size changes, and every offset-to-pixel computation returns early while it
     * is null.
     */
    private Layout textLayout;
    /**
     * User highlights kept sorted by Range.comparator so findRangeIndex can binary-search them.
     * loadSutra clears the list and refills it from the bookmark, savePreferences serializes it,
     * and releaseResources nulls it.
     */
    private ArrayList<Range> highlights = new ArrayList<>();
    /**
     * Single spannable for the loaded text; every span change mutates it and then pushes it back
     * with setTextKeepState so the view keeps its state.
     */
    private Spannable textSpannable;
    private ForegroundColorSpan selectSpan;
    /**
     * readSpan and unreadSpan are created once per load and re-set by highlightReadPart, which
     * moves them rather than stacking new spans.
     */
    private NoShadowColorSpan readSpan;
    private ForegroundColorSpan unreadSpan;
    private int normalTextColor;
    private int dictTypeColor;
    private int dictRelateColor;
    private int dictNumColor;
    private int darkBrownColor;
    private int iconColor;
    private TextView dictionPhonetic;
    private TextView dictionDefinitions;
    private TextView dictionTitle;
    private ScrollView dictionScroller;
    private int fontSize;
    private int writeSpeed;
    private final int directionForward = 1, directionBackward = -1, directionNone = 0;
    // selection drag direction: forward or backward
    private int selectDirection = directionNone, lastSelectDirection = directionNone;
    // 1 = writing mode, 2 = reading mode
    private int currentMode = 0;
    /**
     * savedRanges is the bookmark string read at load time and rangesString the fresh
     * serialization; the bookmark is written only when the two differ, compared ignoring case.
     */
    private String savedRanges, rangesString;
    /**
     * Created in onCreate; releaseResources removes any queued callbacks and messages and drops
     * it.
     */
    private Handler handler;

    /**
     * Built once and reused. The four size buttons call onClick, which applies a size at once, so
     * the positive button only closes the dialog.
     */
    private void showFontDialog() {
        if (fontDialog == null) {
            buildFontView();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.font_size);
            builder.setView(fontView);
            builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            fontDialog = builder.create();
        }
        fontDialog.show();
    }

    private void showWriteSpeedDialog() {
        // The switch and seek bar are kept in fields so setWriteTimer can keep them in step with
        // writeTimerOn once the dialog exists. Before the first show those fields are null and
        // setWriteTimer skips them.
        if (writeSpeedDialog == null) {
            View dialogView = inflater.inflate(R.layout.dialogue_writespeed_selector, null);
            writeSpeedSeekBar = dialogView.findViewById(R.id.writeSpeedSeekBar);
            writeSpeedSwitch = dialogView.findViewById(R.id.writeSpeedSwitcher);
            writeSpeedSwitch.setOnClickListener(this);
            writeSpeedSwitch.setChecked(writeTimerOn);
            writeSpeedSeekBar.setOnSeekBarChangeListener(new WriteSpeedListener());
            // Called after the listener is attached, so the seek bar is set to writeSpeed and
            // enabled or disabled to match the timer. Moving the seek bar then reaches
            // setWriteSpeed through WriteSpeedListener.
            setWriteTimer(writeTimerOn);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            writeSpeedDialog = builder.create();
        }
        writeSpeedDialog.show();
    }

    /**
     * Share of the text already traced, on a 0 to 100 scale: with progressIndex 50 and a
     * 200-character text the result is 50 / 200 * 100 = 25.0. The catch returns 0 when sutraText
     * is null, and onDrawerOpened shows the value with one decimal.
     */
    private float computeProgressPercent() {
        float s;
        try {
            s = (float) progressIndex / sutraText.length() * 100;
        } catch (Exception e) {
            s = 0;
            e.printStackTrace();
        }
        return s;
    }

    private void buildRegretView() {
        if (regretView == null) {
            // The view is inflated once and reused; showRegretDialog wraps it in regretDialog on
            // first show.
            regretView = inflater.inflate(R.layout.dialogue_accomplish_regret, null);
            regretMessage = regretView.findViewById(R.id.message);
            regretMessage.setTypeface(AppController.mainTypeface);
            regretTab = regretView.findViewById(R.id.regretTab);
            TabLayout.Tab regretGathaTab = regretTab.newTab();
            TabLayout.Tab regretDharaniTab = regretTab.newTab();
            regretGathaTab.setText(R.string.RegreGatha);
            regretDharaniTab.setText(R.string.OffsetDharani);
            regretTab.addTab(regretGathaTab);
            regretTab.addTab(regretDharaniTab);
            // Changing tab swaps the message: tab 0 shows the gatha text and tab 1 the dharani
            // text.
            regretTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    updateRegretMessage();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            // showRegretDialog also calls updateRegretMessage, so the message is filled even when
            // this select() produces no selection callback.
            regretGathaTab.select();
            Button confirmButton = regretView.findViewById(R.id.confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (regretDialog != null) {
                        regretDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Sets the message from the selected tab position; positions other than 0 and 1 leave the text
     * as it is.
     */
    private void updateRegretMessage() {
        switch (regretTab.getSelectedTabPosition()) {
            case 0:
                regretMessage.setText(R.string.RegreGatha_content);
                break;

            case 1:
                regretMessage.setText(R.string.OffsetDharani_content);
                break;

            default:
                break;
        }
    }

    /**
     * Builds the dialog on first use, then refreshes the message before each show so it matches
     * whichever tab was left selected last time.
     */
    private void showRegretDialog() {
        if (regretDialog == null) {
            buildRegretView();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(regretView);
            regretDialog = builder.create();
        }
        updateRegretMessage();
        regretDialog.show();
    }

    /**
     * Same tab pattern as buildRegretView. Tab 0 shows the dedication text built from the user's
     * stored settings, and tab 1 a fixed text.
     */
    private void buildReverseView() {
        if (reverseView == null) {
            reverseView = inflater.inflate(R.layout.dialogue_accomplish_reverse, null);
            reverseMessage = reverseView.findViewById(R.id.message);
            reverseMessage.setTypeface(AppController.mainTypeface);
            reverseTab = reverseView.findViewById(R.id.reverseTab);
            TabLayout.Tab reverseSelfTab = reverseTab.newTab();
            TabLayout.Tab reverseAllTab = reverseTab.newTab();
            reverseSelfTab.setText(R.string.ReverseSelf);
            reverseAllTab.setText(R.string.ReverseAll);
            reverseTab.addTab(reverseSelfTab);
            reverseTab.addTab(reverseAllTab);
            reverseTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    updateReverseMessage();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
            reverseSelfTab.select();
            Button confirmButton = reverseView.findViewById(R.id.confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reverseDialog != null) {
                        reverseDialog.dismiss();
                    }
                }
            });
            Button editMyDirection = reverseView.findViewById(R.id.editMyDirection);
            // Opens the dedication page for a result. When it returns, onActivityResult with
            // request code 1 shows this dialog again with text rebuilt from the updated
            // preferences.
            editMyDirection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (reverseDialog != null) {
                        reverseDialog.dismiss();
                    }
                    openReversePage(true);
                }
            });
        }
    }

    private void updateReverseMessage() {
        // Re-reads the name, dedication and prayer target on every call, so edits made on the
        // dedication page show the next time the dialog opens. currentMode is passed so the text
        // can depend on whether the user was writing or reading.
        userName = appController.userDataPrefs.getString("prefUserName", "");
        dedicateText = appController.userDataPrefs.getString("dedicate", "");
        prayerTarget = appController.userDataPrefs.getString("prefPrayerTarget", "");
        reverseText = appController.buildPrayerText(userName, dedicateText, prayerTarget, sutraName, currentMode);
        reverseMessage.setText(reverseText);
        switch (reverseTab.getSelectedTabPosition()) {
            case 0:
                reverseMessage.setText(reverseText);
                break;

            case 1:
                reverseMessage.setText(R.string.ReverseAll_content);
                break;

            default:
                break;
        }
    }

    private void showReverseDialog() {
        if (reverseDialog == null) {
            buildReverseView();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(reverseView);
            reverseDialog = builder.create();
        }
        updateReverseMessage();
        reverseDialog.show();
    }

    /**
     * First-run prompt that lets the user pick reading or writing. Picking a mode applies it
     * without a toast, hides the choice and shows the confirmation area with the other mode's
     * icon. Any exception while building or showing is swallowed, so the page still works without
     * the prompt.
     */
    private void showTutorDialog() {
        try {
            if (askDialog == null) {
                askView = inflater.inflate(R.layout.dialogue_ask_read_or_write, null);
                iconRead = askView.findViewById(R.id.icon_read);
                iconWrite = askView.findViewById(R.id.icon_write);
                tutorActionIcon = askView.findViewById(R.id.tutur_action_icon);
                iconRead.setColorFilter(iconColor);
                iconWrite.setColorFilter(iconColor);
                askContainer = askView.findViewById(R.id.ask_container);
                okContainer = askView.findViewById(R.id.OK_container);
                readSutraBtn = askView.findViewById(R.id.readSutraBtn);
                readSutraBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enterReadingMode(false);
                        updateModeIcons();
                        okContainer.setVisibility(View.VISIBLE);
                        askContainer.setVisibility(View.INVISIBLE);
                        tutorActionIcon.setImageResource(R.drawable.ic_option_write);
                    }
                });
                writeSutraBtn = askView.findViewById(R.id.writeSutraBtn);
                writeSutraBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enterWritingMode(false);
                        updateModeIcons();
                        okContainer.setVisibility(View.VISIBLE);
                        askContainer.setVisibility(View.INVISIBLE);
                        tutorActionIcon.setImageResource(R.drawable.ic_option_read);
                    }
                });
                queryBtn = askView.findViewById(R.id.query_btn);
                queryBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        askDialog.dismiss();
                    }
                });
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(askView);
                askDialog = builder.create();
                // Touches outside do not close it. Dismissal by any path runs disableTutor, which
                // stores showTutor false so the prompt does not come back.
                askDialog.setCanceledOnTouchOutside(false);
                askDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        disableTutor();
                    }
                });
            }
            askDialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses commit rather than apply, so the flag is written before the method returns.
     */
    private void disableTutor() {
        showTutor = false;
        appController.userPrefsEditor.putBoolean("showTutor", showTutor);
        appController.userPrefsEditor.commit();
    }

    /**
     * Built once. Confirming calls clearWritten, which restarts this volume at its first character
     * but leaves the completion count alone.
     */
    private void showClearProgressDialog() {
        if (clearDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.clear_writen);
            builder.setMessage(R.string.wannaClean);
            builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearWritten();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            clearDialog = builder.create();
        }
        clearDialog.show();
    }

    private void showClearTimesDialog() {
        if (clearTimesDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.clear_writenTimes);
            builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clearWrittenTimes();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            clearTimesDialog = builder.create();
        }
        // The placeholders are replaced on every show so the message names this text and the
        // current count; with writenTimes 3, for example, the "△△" marker becomes "3".
        String msg = getString(R.string.wannaResetRecord).replace("◎◎◎", sutraName);
        msg = msg.replace("△△", String.valueOf(writenTimes));
        clearTimesDialog.setMessage(msg);
        clearTimesDialog.show();
    }

    /**
     * Resets this volume's count in storage at once and sets savedTimes to match, so a later
     * savePreferences sees no change and does not rewrite it.
     */
    private void clearWrittenTimes() {
        writenTimes = 0;
        appController.userDataEditor.putInt(timesKey, writenTimes);
        appController.userDataEditor.commit();
        savedTimes = 0;
        AppController.showToast(this, getString(R.string.cleanRecordDone));
    }

    /**
     * Mirrors entryShown onto the drawer switch; setEntryVisible calls it after every change.
     */
    private void syncEntrySwitch() {
        if (entryShown) {
            entrySwitch.setChecked(true);
        } else {
            entrySwitch.setChecked(false);
        }
    }

    private void buildDictionaryView() {
        if (dictionView == null) {
            // Built once. The switch inside routes to onClick, which toggles entry labels and
            // keeps entryShown in step with it.
            dictionView = inflater.inflate(R.layout.dialogue_dictionary, null);
            dictionTitle = dictionView.findViewById(R.id.dictionTitle);
            dictionTitle.setTypeface(AppController.mainTypeface);
            dictionPhonetic = dictionView.findViewById(R.id.dictionPhonetic);
            dictionDefinitions = dictionView.findViewById(R.id.dictionDefinitions);
            dictionScroller = dictionView.findViewById(R.id.dictionScroller);
            dictionScroller.setVerticalScrollBarEnabled(false);
            showDictionSwitch = dictionView.findViewById(R.id.showDictionSwitch);
            showDictionSwitch.setOnClickListener(this);
            View confirmButton = dictionView.findViewById(R.id.confirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dictionDialog != null) {
                        dictionDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Writes only what differs from the saved copies. Progress fields go through userDataEditor
     * and are committed together, while preference fields go through userPrefsEditor with apply.
     * The read position is stored only in reading mode, and only after the user touched the scroll
     * view or while a volume jump is pending, in which case 0 is stored. saved takes the commit
     * result, so a failed commit leaves saved false and the next call tries again.
     */
    private void savePreferences() {
        if (!saved) {
            boolean progressChanged = false, preferenceChanged = false;
            if (savedVolume != this.volume) {
                progressChanged = true;
                appController.userDataEditor.putInt(volumeKey, this.volume);
            }
            if (savedProgress != progressIndex) {
                progressChanged = true;
                appController.userDataEditor.putInt(progressKey, progressIndex);
            }
            if (savedTimes != writenTimes) {
                progressChanged = true;
                appController.userDataEditor.putInt(timesKey, writenTimes);
            }
            // computeReadIndex returns 0 on layout errors, so the >= 0 test passes for that value.
            // The comparison with savedReadIndex avoids a write when the position is unchanged.
            if (currentMode == 2 && (scrollView.getIsTouched() || jumpToVolume)) {
                readIndex = jumpToVolume ? 0 : computeReadIndex();
                if (readIndex >= 0 && readIndex != savedReadIndex) {
                    appController.userDataEditor.putInt(readProgressKey, readIndex);
                    appController.userDataEditor.apply();
                }
            }
            if (progressChanged) {
                // When no progress field changed there is nothing to commit, and progressChanged
                // is set true so that saved still becomes true.
                progressChanged = appController.userDataEditor.commit();
            } else {
                progressChanged = true;
            }
            if (savedMode != currentMode) {
                preferenceChanged = true;
                appController.userPrefsEditor.putInt("currentMode", currentMode);
            }
            if (fontSizeSaved != fontSize) {
                preferenceChanged = true;
                appController.userPrefsEditor.putInt("fontSize", fontSize);
            }
            if (openGathaSaved != openGathaShown) {
                preferenceChanged = true;
                appController.userPrefsEditor.putBoolean("showOpenGatha", openGathaShown);
            }
            if (entryShownSaved != entryShown) {
                preferenceChanged = true;
                appController.userPrefsEditor.putBoolean("showEntryLabel", entryShown);
            }
            if (writeSpeedSaved != writeSpeed) {
                preferenceChanged = true;
                appController.userPrefsEditor.putInt("writeSpeed", writeSpeed);
            }
            if (writeTimerSaved != writeTimerOn) {
                preferenceChanged = true;
                appController.userPrefsEditor.putBoolean("writeTimer", writeTimerOn);
            }
            if (preferenceChanged) {
                Log.i("--SutraMainPage--", "!! Save User Pref !!");
                appController.userPrefsEditor.apply();
            }
            // Needs highlights to be non-null, which is why onDestroy saves before
            // releaseResources nulls the list.
            rangesString = appController.serializeRanges(highlights);
            if (!rangesString.equalsIgnoreCase(savedRanges)) {
                appController.saveBookmark(rangesString, sutraId, volume);
            }
            saved = progressChanged;
        }
    }

    /**
     * Zeroes the stored progress of every volume and forces writing mode. It then saves, so the
     * "currentMode" preference that loadSutra reads is 1, and loads volume 1.
     */
    private void restartWriteFromStart() {
        resetVolumeProgress();
        currentMode = 1;
        savePreferences();
        volume = 1;
        loadSutra();
    }

    /**
     * These locals shadow the fields of the same names, so the current volume's keys used by
     * savePreferences are left untouched.
     */
    private void resetVolumeProgress() {
        String volumeBaseKey;
        String progressKey;
        for (int i = 1; i <= totalVolumes; i++) {
            volumeBaseKey = sutraId + i;
            progressKey = volumeBaseKey + "_progress";
            appController.userDataEditor.putInt(progressKey, 0);
        }
        appController.userDataEditor.commit();
    }

    /**
     * Continues writing in the volume that showAccomplish stored as the button's tag. With no tag,
     * unboxing the null throws; the catch then moves on one volume only while volume + 1 is below
     * totalVolumes, and otherwise volume stays as it is.
     */
    private void writeNext() {
        currentMode = 1;
        savePreferences();
        try {
            volume = (Integer) writeNextButton.getTag();
        } catch (Exception e) {
            if ((volume + 1) < totalVolumes) {
                volume += 1;
            }
        }
        loadSutra();
    }

    /**
     * The toolbar offers the action for the other mode. In reading mode the write icon is visible
     * and the read icon hidden, and the reverse holds in writing mode. The mode switcher exists
     * only in the landscape layout, hence the orientation and null checks.
     */
    private void updateModeIcons() {
        if (currentMode == 2) {
            actionModeRead.setVisible(false);
            actionModeWrite.setVisible(true);
            if (orientation != Configuration.ORIENTATION_LANDSCAPE || modeSwitcher == null) {
                return;
            }
            modeSwitcher.setImageResource(R.drawable.ic_option_write);
        } else {
            actionModeRead.setVisible(true);
            actionModeWrite.setVisible(false);
            if (orientation != Configuration.ORIENTATION_LANDSCAPE || modeSwitcher == null) {
                return;
            }
            modeSwitcher.setImageResource(R.drawable.ic_option_read);
        }
    }

    /**
     * Marking the scroll view touched makes the next savePreferences store the reading position.
     * The read position is taken from the current scroll before entering reading mode, so the
     * redraw keeps the same place.
     */
    private void toggleMode() {
        scrollView.setIsTouched(true);
        if (currentMode == 2) {
            enterWritingMode(true);
        } else {
            readIndex = computeReadIndex();
            enterReadingMode(true);
        }
        updateModeIcons();
    }

    private int computeReadIndex() {
        if (!layoutReady || textLayout == null) {
            Log.i("--SutraMainPage--", "!!! getReadIndex ERROR !!!");
            return 0;
        }
        try {
            int halfLineHeight = contentView.getLineHeight() / 2, lineIndex, offset;
            int scrollY = scrollView.getScrollY();
            lineIndex = textLayout.getLineForVertical(scrollY);
            int lineTop = textLayout.getLineTop(lineIndex);
            int overV = scrollY - lineTop;
            // A line more than half scrolled past counts as gone, so the next line is taken as the
            // top.
            if (overV > halfLineHeight) {
                lineIndex += 1;
            }
            if (lineIndex > 1) {
                lineIndex -= 1;
            }
            offset = lineIndex == 0 ? 0 : textLayout.getLineVisibleEnd(lineIndex);
            char c = sutraText.charAt(offset);
            int next = offset + 1;
            if (next < textLength && !CharUtils.isCjk(c)) {
                offset += 1;
            }
            return offset;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Closes each dialog that is showing and drops it, so the next show call creates a fresh
     * dialog around the cached view.
     */
    private void dismissAllDialogs() {
        if (dictionDialog != null && dictionDialog.isShowing()) {
            dictionDialog.dismiss();
            dictionDialog = null;
        }
        if (volumeDialog != null && volumeDialog.isShowing()) {
            volumeDialog.dismiss();
            volumeDialog = null;
        }
        if (gathaDialog != null && gathaDialog.isShowing()) {
            gathaDialog.dismiss();
            gathaDialog = null;
        }
        if (fontDialog != null && fontDialog.isShowing()) {
            fontDialog.dismiss();
            fontDialog = null;
        }
        if (writeSpeedDialog != null && writeSpeedDialog.isShowing()) {
            writeSpeedDialog.dismiss();
            writeSpeedDialog = null;
        }
        if (regretDialog != null && regretDialog.isShowing()) {
            regretDialog.dismiss();
            regretDialog = null;
        }
        if (reverseDialog != null && reverseDialog.isShowing()) {
            reverseDialog.dismiss();
            reverseDialog = null;
        }
        if (askDialog != null && askDialog.isShowing()) {
            askDialog.dismiss();
            askDialog = null;
        }
        if (clearDialog != null && clearDialog.isShowing()) {
            clearDialog.dismiss();
            clearDialog = null;
        }
        if (clearTimesDialog != null && clearTimesDialog.isShowing()) {
            clearTimesDialog.dismiss();
            clearTimesDialog = null;
        }
    }

    /**
     * Teardown for onDestroy. It empties the range lists, detaches the listeners set on the scroll
     * and content views, stops the scratch view's handler, empties this handler's queue and
     * removes the scroll listener. The released flag makes it run once.
     */
    private void releaseResources() {
        if (!released) {
            try {
                if (entryRanges != null) {
                    entryRanges.clear();
                    entryRanges = null;
                }
                if (highlights != null) {
                    highlights.clear();
                    highlights = null;
                }
                scrollView.setOnTouchListener(null);
                if (contentView != null) {
                    contentView.reset();
                    contentView.setOnTouchListener(null);
                    contentView.setOnClickListener(null);
                    contentView.setOnLongClickListener(null);
                }
                if (drawView != null) {
                    drawView.releaseHandler();
                    drawView.clearListener();
                }
                handler.removeCallbacksAndMessages(null);
                handler = null;
                if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                    viewTreeObserver.removeOnScrollChangedListener(scrollListener);
                }
                released = true;
            } catch (Exception e) {
                e.printStackTrace();
                released = false;
            }
        }
    }

    // merges the new range with the overlapping saved highlights
    private void addHighlight(int start, int end) {
        // Given highlights [(2,5), (10,14)], a new range (4,12), and lookups giving first 0 and
        // last 1, the loop first meets (10,14). The end falls inside it, so end becomes 14 and the
        // entry is removed. Then it meets (2,5), where the start falls inside, so start becomes 2
        // and that entry is removed, and (2,14) is added. If either lookup finds no range, nothing
        // is merged and the range is added as given.
        try {
            if (start == end) {
                Log.i("--SutraMainPage--", "same point, return!");
                return;
            }
            int first;
            int last;
            first = findRangeIndex(start);
            last = findRangeIndex(end);
            if (first >= 0 && last >= 0) {
                // Walking from last down to first keeps the indexes of the entries not yet visited
                // valid while entries are removed.
                while (last >= first) {
                    Range r = highlights.get(last);
                    // A range lying wholly inside an existing one adds nothing.
                    if (start >= r.start && end <= r.end) {
                        return;
                    }
                    if (start <= r.start && end >= r.end) {
                        highlights.remove(last);
                    } else if (start >= r.start && start <= r.end) {
                        start = r.start;
                        highlights.remove(last);
                    } else if (end >= r.start && end <= r.end) {
                        end = r.end;
                        highlights.remove(last);
                    }
                    last -= 1;
                }
            }
            highlights.trimToSize();
            highlights.add(new Range(start, end, 0));
            // Sorting after the add restores the order that findRangeIndex and the bookmark rely
            // on.
            Collections.sort(highlights, Range.comparator);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles drawer items, each acting on the current state. The drawer is closed after any item,
     * including unknown ids.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_readingMode:
                if (currentMode != 2) {
                    // Switching to reading mode first captures the read position from the
                    // writing-mode scroll, as toggleMode does.
                    readIndex = computeReadIndex();
                    enterReadingMode(true);
                    updateModeIcons();
                }
                break;

            case R.id.nav_writingMode:
                if (currentMode != 1) {
                    enterWritingMode(true);
                    updateModeIcons();
                }
                break;

            case R.id.nav_entry_show:
                if (entryShown) {
                    setEntryVisible(false);
                } else {
                    setEntryVisible(true);
                }
                break;

            case R.id.nav_openGatha:
                showGathaDialog();
                break;

            case R.id.nav_clear_progress:
                showClearProgressDialog();
                break;

            case R.id.nav_clear_record:
                showClearTimesDialog();
                break;

            case R.id.nav_selectVolume:
                showVolumeSelector();
                break;

            case R.id.nav_font_size:
                showFontDialog();
                break;

            case R.id.nav_write_speed:
                showWriteSpeedDialog();
                break;

            case R.id.nav_dedication:
                openReversePage(false);
                break;

            case R.id.nav_share:
                // Progress is saved before the share sheet opens or the page closes, since either
                // may end this activity.
                savePreferences();
                AppController.shareText(this);
                break;

            case R.id.nav_back_portal:
                savePreferences();
                finish();
                break;

            default:
                break;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Request code 1 comes only from openReversePage(true). The result code and data are not
     * checked, so returning by any path reopens the dedication dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                showReverseDialog();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a later back saves and leaves.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            savePreferences();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Single click handler for every view registered with this, including views inside the
        // lazily built dialogs.
        int id = v.getId();
        switch (id) {
            // These four sizes must stay in step with the labels in setFontSize and the clamp in
            // loadSutra.
            case R.id.font_small:
                setFontSize(20, true);
                break;

            case R.id.font_medium:
                setFontSize(24, true);
                break;

            case R.id.font_large:
                setFontSize(28, true);
                break;

            case R.id.font_max:
                setFontSize(32, true);
                break;

            case R.id.sideMenuPrevVolume:
                // jumpToVolumeNumber ignores targets outside 1 to totalVolumes, so no bounds check
                // is needed here.
                jumpToVolumeNumber(volume - 1);
                break;

            case R.id.sideMenuNextVolume:
                jumpToVolumeNumber(volume + 1);
                break;

            case R.id.sideMenuGatha:
                showGathaDialog();
                break;

            case R.id.sideMenuRedirect:
                showReverseDialog();
                break;

            case R.id.menu_btn:
                drawerLayout.openDrawer(GravityCompat.START);
                break;

            case R.id.mode_switcher:
                toggleMode();
                break;

            case R.id.clear_btn:
                previousWriteChar();
                break;

            case R.id.input_btn:
                nextWriteChar();
                break;

            case R.id.writeSpeed_btn:
                showWriteSpeedDialog();
                break;

            case R.id.writeSpeedSwitcher:
                // Flips the timer from the field rather than reading the switch; setWriteTimer
                // then sets the switch to match.
                setWriteTimer(!writeTimerOn);
                break;

            case R.id.eraser:
                removeHighlight(eraserIndex);
                break;

            case R.id.painter:
                toggleSelectMode();
                break;

            case R.id.navEntrySwitcher:
                if (entryShown) {
                    setEntryVisible(false);
                } else {
                    setEntryVisible(true);
                }
                break;

            case R.id.showDictionSwitch:
                // The dictionary switch's own checked state is the source here, copied into
                // entryShown before it is applied.
                entryShown = showDictionSwitch.isChecked();
                setEntryVisible(entryShown);
                break;

            case R.id.showOpenGathaSwitch:
                // Only updates the field; the choice reaches storage on the next savePreferences.
                openGathaShown = showGathaSwitch.isChecked();
                break;

            case R.id.sideMenuReadAgain:
                jumpToVolumeNumber(1);
                break;

            case R.id.writeAgain_btn:
                restartWriteFromStart();
                break;

            case R.id.writeNext_btn:
                writeNext();
                break;

            case R.id.regret_btn:
                showRegretDialog();
                break;

            case R.id.dedicate_btn:
                showReverseDialog();
                break;

            case R.id.donate_btn:
                // Opens another activity of this package by class name.
                startActivity(new Intent().setClassName(context, "studio.jalvetra.printbuddha.AdActivity"));
                break;

            case R.id.sutraNameView:
            case R.id.toolbarTitle:
                showVolumeSelector();
                break;

            case R.id.scriptures_content:
                // A tap on the text hides the side menu; in reading mode onTouch sees the same
                // event first.
                setSideMenuHidden(true);
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("--SutraMainPage--", "config changed");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up views and listeners, reads the intent, and ends with loadSutra, which needs
     * volumeKey, volume and entryRanges to be set first. Views that only the landscape layout
     * contains are looked up and null-checked only in landscape.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        appController = (AppController) getApplication();
        inflater = getLayoutInflater();
        orientation = getResources().getConfiguration().orientation;
        textLayout = null;
        handler = new Handler();
        // Window features must be requested before setContentView below; any failure is logged and
        // setup continues.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setContentView(R.layout.activity_sutra_page);
        Intent intent = getIntent();
        if (intent != null) {
            sutraId = intent.getStringExtra("sutraId");
            int nameId = intent.getIntExtra("sutraNameStringId", -1);
            // A missing or non-positive name or master id gives an empty name.
            sutraName = nameId > 0 ? getString(nameId) : "";
            int masterId = intent.getIntExtra("masterId", -1);
            masterName = masterId > 0 ? getString(masterId) : "";
            totalVolumes = intent.getIntExtra("totalVos", 1);
            contentFileName = intent.getStringExtra("sutraContentFileName");
            contentStringId = intent.getIntExtra("sutraContentStringId", -1);
            openGathaSets = intent.getIntegerArrayListExtra("openGathaSets");
            hasEntry = intent.getBooleanExtra("hasEntry", false);
            isMantra = intent.getBooleanExtra("isMantra", false);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setOnClickListener(this);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();
        itemReadingMode = navMenu.findItem(R.id.nav_readingMode);
        itemWritingMode = navMenu.findItem(R.id.nav_writingMode);
        itemEntryShow = navMenu.findItem(R.id.nav_entry_show);
        itemOpenGatha = navMenu.findItem(R.id.nav_openGatha);
        itemClearProgress = navMenu.findItem(R.id.nav_clear_progress);
        itemClearRecord = navMenu.findItem(R.id.nav_clear_record);
        itemSelectVolume = navMenu.findItem(R.id.nav_selectVolume);
        itemFontSize = navMenu.findItem(R.id.nav_font_size);
        itemWriteSpeed = navMenu.findItem(R.id.nav_write_speed);
        // The entry item's action view is a switch whose clicks reach onClick under
        // navEntrySwitcher.
        entrySwitch = (SwitchCompat) navMenu.findItem(R.id.nav_entry_show).getActionView();
        entrySwitch.setOnClickListener(this);
        View headerView;
        // Reuses a header declared in the layout when there is one, and otherwise inflates it.
        if (navigationView.getHeaderCount() > 0) {
            headerView = navigationView.getHeaderView(0);
        } else {
            headerView = navigationView.inflateHeaderView(R.layout.nav_header_scripture_content_page);
        }
        navSutraTitle = headerView.findViewById(R.id.navSutraTitle);
        navMasterTitle = headerView.findViewById(R.id.navMasterTitle);
        navHeaderCount = headerView.findViewById(R.id.navHeaderCount);
        navHeaderProgress = headerView.findViewById(R.id.navHeaderProgress);
        navSutraTitle.setText(sutraName);
        if (!masterName.isEmpty()) {
            navMasterTitle.setText(masterName);
        } else {
            navMasterTitle.setVisibility(View.GONE);
        }
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                String timeName = getString(R.string.writenTimes);
                if (totalVolumes >= 2) {
                    String volumeName = getString(R.string.thisVolume);
                    timeName = volumeName + timeName;
                }
                timeName = timeName + " " + writenTimes;
                navHeaderCount.setText(timeName);
                // Formatted with the default locale, so the decimal mark can differ between
                // devices.
                String progressPercent = String.format("%.1f", computeProgressPercent());
                String progressName = getString(R.string.writenProgress);
                progressName = progressName + " " + progressPercent + " %";
                navHeaderProgress.setText(progressName);
                if (currentMode == 2) {
                    itemReadingMode.setChecked(true);
                    itemClearProgress.setEnabled(false);
                    itemClearRecord.setEnabled(false);
                    itemEntryShow.setEnabled(true);
                    entrySwitch.setEnabled(true);
                } else {
                    itemWritingMode.setChecked(true);
                    itemEntryShow.setEnabled(false);
                    entrySwitch.setEnabled(false);
                    if (accomplished) {
                        itemClearProgress.setEnabled(false);
                        itemClearRecord.setEnabled(false);
                    } else {
                        itemClearProgress.setEnabled(progressIndex >= 1);
                        itemClearRecord.setEnabled(writenTimes != 0);
                    }
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        darkBrownColor = ContextCompat.getColor(context, R.color.darkBrown);
        dictNumColor = ContextCompat.getColor(context, R.color.dictNum);
        normalTextColor = ContextCompat.getColor(context, R.color.normalText);
        dictRelateColor = ContextCompat.getColor(context, R.color.dictRelate);
        dictTypeColor = ContextCompat.getColor(context, R.color.dictType);
        iconColor = ContextCompat.getColor(context, R.color.normalText);
        handWriteContainer = findViewById(R.id.handWriteContainer);
        fontSizeTitle = getString(R.string.font_size);
        writeSpeedLabel = getString(R.string.write_speed);
        contentView = findViewById(R.id.scriptures_content);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        outlineView = findViewById(R.id.writenText);
        drawView = findViewById(R.id.drawView);
        writeContainer = findViewById(R.id.writeContainer);
        inputButton = findViewById(R.id.input_btn);
        inputButton.setOnClickListener(this);
        clearButton = findViewById(R.id.clear_btn);
        clearButton.setOnClickListener(this);
        writeSpeedButton = findViewById(R.id.writeSpeed_btn);
        writeSpeedButton.setOnClickListener(this);
        accomplishContainer = findViewById(R.id.accomplishContainer);
        accomplishInfo = findViewById(R.id.accomplishInfo);
        dedicateButton = findViewById(R.id.dedicate_btn);
        dedicateButton.setOnClickListener(this);
        writeAgainButton = findViewById(R.id.writeAgain_btn);
        writeAgainButton.setOnClickListener(this);
        writeNextButton = findViewById(R.id.writeNext_btn);
        writeNextButton.setOnClickListener(this);
        regretButton = findViewById(R.id.regret_btn);
        regretButton.setOnClickListener(this);
        donateButton = findViewById(R.id.donate_btn);
        donateButton.setOnClickListener(this);
        donateHint = findViewById(R.id.donate_hint);
        scrollView = findViewById(R.id.scrollView);
        sideMenuPrevVolume = findViewById(R.id.sideMenuPrevVolume);
        sideMenuPrevVolume.setOnClickListener(this);
        sideMenuNextVolume = findViewById(R.id.sideMenuNextVolume);
        sideMenuNextVolume.setOnClickListener(this);
        sideMenuGatha = findViewById(R.id.sideMenuGatha);
        sideMenuGatha.setOnClickListener(this);
        sideMenuRedirect = findViewById(R.id.sideMenuRedirect);
        sideMenuRedirect.setOnClickListener(this);
        sideMenuTool = findViewById(R.id.sideMenuTool);
        sideMenuReadAgain = findViewById(R.id.sideMenuReadAgain);
        sideMenuReadAgain.setOnClickListener(this);
        painterButton = findViewById(R.id.painter);
        painterButton.setOnClickListener(this);
        eraserButton = findViewById(R.id.eraser);
        eraserButton.setOnClickListener(this);
        // The eraser stays disabled until a tap in reading mode lands on a stored highlight.
        setEraserEnabled(false);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            menuButton = findViewById(R.id.menu_btn);
            if (menuButton != null) {
                menuButton.setOnClickListener(this);
            }
            modeSwitcher = findViewById(R.id.mode_switcher);
            if (modeSwitcher != null) {
                modeSwitcher.setOnClickListener(this);
            }
            sutraNameLabel = findViewById(R.id.sutraNameView);
            if (sutraNameLabel != null) {
                sutraNameLabel.setOnClickListener(this);
            }
        }
        // Acts only in reading mode after the user has touched the scroll view. Reaching the top
        // shows the side menu and returns before the bottom check, and leaving the top hides it.
        // Reaching the bottom shows it, with the read-again button included on the last volume,
        // and leaving the bottom hides it.
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (!scrollView.getIsTouched() || currentMode != 2) {
                    return;
                }
                if (!scrollView.canScrollVertically(-1)) {
                    if (!atTop) {
                        atTop = true;
                        if (!sideMenuVisible) {
                            setSideMenuHidden(false);
                            return;
                        }
                    }
                } else {
                    if (atTop) {
                        atTop = false;
                        if (sideMenuVisible) {
                            setSideMenuHidden(true);
                            return;
                        }
                    }
                }
                if (!scrollView.canScrollVertically(1)) {
                    if (!atBottom) {
                        atBottom = true;
                        if (!sideMenuVisible) {
                            setSideMenuHidden(false);
                        }
                    }

                } else {
                    if (atBottom) {
                        atBottom = false;
                        if (sideMenuVisible) {
                            setSideMenuHidden(true);
                        }
                    }
                }
            }
        };
        // The scroll listener is added when the scroll view attaches and removed when it detaches,
        // using the observer fetched at attach time.
        View.OnAttachStateChangeListener onAttachStateChangeListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                try {
                    viewTreeObserver = scrollView.getViewTreeObserver();
                    if (viewTreeObserver != null) {
                        viewTreeObserver.addOnScrollChangedListener(scrollListener);
                    }
                } catch (Exception ignored) {

                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                try {
                    if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
                        viewTreeObserver.removeOnScrollChangedListener(scrollListener);
                    }
                } catch (Exception e) {
                    Log.i("--SutraMainPage--", "removeOnScrollChangedListener fail!!!");
                }
            }
        };
        scrollView.addOnAttachStateChangeListener(onAttachStateChangeListener);
        contentView.setOnClickListener(this);
        contentView.setOnLongClickListener(this);
        // Fires once the content view has drawn its text. It captures the new layout, marks it
        // ready and re-enables the scrolling that mode switches turned off. It then restores the
        // position: the current character in writing mode, readIndex in reading mode. Every place
        // that changes text, size or mode sets this listener again before making the change.
        underlineListener = new UnderlinedTextView.OnDrawCompleteListener() {
            @Override
            public void onDrawComplete() {
                contentView.reset();
                layoutReady = true;
                scrollView.setEnableScrollable(true);
                textLayout = contentView.getLayout();
                if (currentMode == 1) {
                    scrollToCurrent();
                } else {
                    scrollToIndex(readIndex);
                }
            }
        };
        sideMenuTool.setVisibility(View.GONE);
        // Finishing a trace on the scratch view advances to the next character, the same step as
        // the input button.
        ScratchTextView.OnScratchListener scratchListener = new ScratchTextView.OnScratchListener() {
            @Override
            public void onScratchComplete() {
                nextWriteChar();
            }
        };
        drawView.setScratchListener(scratchListener, 2);
        // Fonts are loaded first because the setTypeface calls below read the shared typeface
        // fields; a failure there only leaves the default font.
        appController.loadFontIfNeeded();
        try {
            contentView.setTypeface(AppController.mainTypeface);
            dedicateButton.setTypeface(AppController.mainTypeface);
            writeAgainButton.setTypeface(AppController.mainTypeface);
            writeNextButton.setTypeface(AppController.mainTypeface);
            regretButton.setTypeface(AppController.mainTypeface);
            navSutraTitle.setTypeface(AppController.mainTypeface);
            navMasterTitle.setTypeface(AppController.mainTypeface);
            donateButton.setTypeface(AppController.mainTypeface);
            outlineView.setTypeface(AppController.altTypeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
        volumeKey = sutraId + "_vol";
        // The stored volume opens first, defaulting to 1.
        volume = savedVolume = appController.userDataPrefs.getInt(volumeKey, 1);
        openGathaShown = openGathaSaved = appController.userPrefs.getBoolean("showOpenGatha", defaultGatha);
        showTutor = appController.userPrefs.getBoolean("showTutor", true);
        entryRanges = new ArrayList<>();
        if (hasEntry) {
            itemEntryShow.setVisible(true);
        } else {
            itemEntryShow.setVisible(false);
        }
        loadSutra();
        // The gatha dialog opens by itself only when reading starts at the top of volume 1 with
        // the stored option on. The mode checked here is the one applyMode set during loadSutra.
        if (openGathaSets != null) {
            itemOpenGatha.setVisible(true);
            if (currentMode == 2 && volume == 1 && openGathaSaved && readIndex <= 1) {
                showGathaDialog();
            }
        } else {
            itemOpenGatha.setVisible(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Grabs the toolbar mode and font items; updateModeIcons then decides which mode action is
        // visible.
        getMenuInflater().inflate(R.menu.option_menu, menu);
        actionModeRead = menu.findItem(R.id.action_mode_read);
        actionModeWrite = menu.findItem(R.id.action_mode_write);
        actionModeFont = menu.findItem(R.id.action_mode_font);
        updateModeIcons();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Order matters: savePreferences needs highlights and the scroll view's state before
        // releaseResources clears them.
        savePreferences();
        dismissAllDialogs();
        releaseResources();
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long click while a highlight selection or entry tap is in
        // progress.
        return longPressed || selectMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than font is a mode action. Only the one for the other mode is visible,
        // so toggling is enough.
        int id = item.getItemId();
        if (id == R.id.action_mode_font) {
            showFontDialog();
        } else {
            toggleMode();
        }
        return true;
    }

    @Override
    protected void onPause() {
        savePreferences();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Clearing saved lets the next pause write again. The tutor prompt appears only when both
        // the writing and reading positions are 0; otherwise it is turned off for good.
        super.onResume();
        saved = false;
        scrollView.setIsTouched(false);
        if (showTutor && progressIndex == 0 && readIndex == 0) {
            showTutorDialog();
        } else if (showTutor) {
            disableTutor();
        }
    }

    /**
     * Reading-mode touch handling on the content view, registered only by enterReadingMode. In
     * select mode, down, move and up events are consumed to build a highlight. Otherwise the event
     * passes on (false) after a lift is checked against dictionary entries and stored highlights.
     * Nothing happens until the layout is ready.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!layoutReady || textLayout == null) {
            return false;

        } else {
            try {
                int line;
                int touchOffset;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (selectMode) {
                            touchX = (int) event.getX();
                            touchY = (int) event.getY();
                            line = textLayout.getLineForVertical(touchY);
                            touchDownOffset = textLayout.getOffsetForHorizontal(line, touchX);
                            // The seed selection covers the character before the touch point: a
                            // down at offset 10 selects 9 to 10, and a down at offset 0 selects
                            // nothing.
                            selectBegin = touchDownOffset > 0 ? touchDownOffset - 1 : touchDownOffset;
                            selectFinish = touchDownOffset;
                            applySelectSpan(selectBegin, selectFinish);
                            return true;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (selectMode) {
                            touchX = (int) event.getX();
                            touchY = (int) event.getY();
                            line = textLayout.getLineForVertical(touchY);
                            touchOffset = textLayout.getOffsetForHorizontal(line, touchX);
                            if (touchOffset != touchDownOffset) {
                                // A down at 10 and a move to 15 is forward and gives begin 9 and
                                // finish 16; the extra character is added only while 15 is below
                                // textLength - 1. A move back to 5 is backward and gives begin 4
                                // and finish 10.
                                int direction = touchOffset > touchDownOffset ? directionForward : directionBackward;
                                selectBegin = Math.min(touchDownOffset, touchOffset);
                                selectFinish = Math.max(touchOffset, touchDownOffset);
                                selectBegin = selectBegin > 0 ? selectBegin - 1 : 0;
                                selectFinish = selectFinish < textLength - 1 && direction == directionForward ? selectFinish + 1 : selectFinish;
                                highlightRange(direction, selectBegin, selectFinish);
                            }
                            return true;
                        } else {
                            // A plain drag cancels the eraser's readiness.
                            if (eraserButton.isEnabled()) {
                                setEraserEnabled(false);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (selectMode) {
                            // Lifting ends select mode and stores the range; hasSelection and
                            // lastSelectDirection are reset so the next drag starts fresh.
                            toggleSelectMode();
                            addHighlight(selectBegin, selectFinish);
                            hasSelection = false;
                            lastSelectDirection = directionNone;
                            return true;
                        } else {
                            touchX = (int) event.getX();
                            touchY = (int) event.getY();
                            line = textLayout.getLineForVertical(touchY);
                            touchOffset = textLayout.getOffsetForHorizontal(line, touchX);
                            if (entryShown && entryRanges != null) {
                                // Probes with a zero-width range at the touched offset; an index
                                // of 0 or more means the comparator matched an entry there.
                                int entryIndex = Collections.binarySearch(entryRanges, new Range(touchOffset, touchOffset, 0), Range.comparator);
                                if (entryIndex >= 0) {
                                    longPressed = true;
                                    Range entry = entryRanges.get(entryIndex);
                                    showDictionary(entry.value, entry.start);
                                }
                            }
                            if (highlights != null) {
                                // The same probe against the user's highlights; the matching index
                                // is kept for the eraser.
                                eraserIndex = findRangeIndex(touchOffset);
                                if (eraserIndex >= 0) {
                                    longPressed = true;
                                    setEraserEnabled(true);
                                } else {
                                    if (eraserButton.isEnabled()) {
                                        setEraserEnabled(false);
                                    }
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
                longPressed = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Saves first because the new page may read the same preferences. standby asks for a result,
     * so the dedication dialog reopens on return.
     */
    private void openReversePage(boolean standby) {
        savePreferences();
        Intent intent = new Intent();
        intent.putExtra("sutraName", sutraName);
        intent.setClassName(context, "studio.jalvetra.printbuddha.ReversePage");
        if (standby) {
            startActivityForResult(intent, 1);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Label for a volume number: 2 to 10 get their own strings, and 1 or any other number gets the
     * first-volume label.
     */
    private String rollName(int volume) {
        String rollName;
        switch (volume) {
            case 2:
                rollName = getString(R.string.secondRoll);
                break;
            case 3:
                rollName = getString(R.string.thirdRoll);
                break;
            case 4:
                rollName = getString(R.string.fourthRoll);
                break;
            case 5:
                rollName = getString(R.string.fifthRoll);
                break;
            case 6:
                rollName = getString(R.string.sixthRoll);
                break;
            case 7:
                rollName = getString(R.string.seventhRoll);
                break;
            case 8:
                rollName = getString(R.string.eighthRoll);
                break;
            case 9:
                rollName = getString(R.string.ninthRoll);
                break;
            case 10:
                rollName = getString(R.string.tenthRoll);
                break;
            default:
                rollName = getString(R.string.fristRoll);
                break;
        }

        return rollName;
    }

    private void jumpToVolumeNumber(int target) {
        // Only in-range targets are loaded. jumpToVolume is set before saving, so the volume being
        // left stores read position 0 and the new one opens at its top.
        if (target > 0 && target <= totalVolumes) {
            jumpToVolume = true;
            savePreferences();
            volume = target;
            loadSutra();
        }
    }

    /**
     * Stores the speed, passes it to the scratch view and titles the drawer item. Case 2 falls
     * through to default, so 2 sets the view's speed and the normal label. Any value outside 0 to
     * 4 gets only the normal label and leaves the view's speed as it was.
     */
    private void setWriteSpeed(int speed) {
        writeSpeed = speed;
        String name = "";
        switch (speed) {
            case 0:
                name = getString(R.string.fastest);
                drawView.setWriteSpeed(0);
                break;

            case 1:
                name = getString(R.string.fast);
                drawView.setWriteSpeed(1);
                break;

            case 2:
                drawView.setWriteSpeed(2);
            default:
                name = getString(R.string.normal);
                break;

            case 3:
                name = getString(R.string.slow);
                drawView.setWriteSpeed(3);
                break;

            case 4:
                name = getString(R.string.slowest);
                drawView.setWriteSpeed(4);
                break;
        }
        writeSpeedButton.setImageResource(R.drawable.ic_alarm_on_24px);
        name = writeSpeedLabel + " : " + name;
        itemWriteSpeed.setTitle(name);
    }

    /**
     * Lists volumes whose stored count is below currentTimes, read fresh from preferences.
     * currentTimes is passed the current volume's count.
     */
    private ArrayList findUnfinishedVolumes(int currentTimes) {
        // With a current count of 2 and stored counts 2, 1 and 0 for volumes 1 to 3, the result is
        // [2, 3]. showAccomplish commits the new count before calling this, so a just-finished
        // volume is not listed.
        ArrayList<Integer> unfinished = new ArrayList<>();
        String volumeBaseKey;
        String timesKey;
        int writenTimes;
        for (int i = 1; i <= totalVolumes; i++) {
            volumeBaseKey = sutraId + i;
            // Same key form that loadSutra uses for timesKey.
            timesKey = volumeBaseKey + "_times";
            writenTimes = appController.userDataPrefs.getInt(timesKey, 0);
            if (writenTimes < currentTimes) {
                unfinished.add(i);
            }
        }
        return unfinished;
    }

    /**
     * Turning the timer on re-applies the stored speed. Turning it off passes -1 to the scratch
     * view and shows the off label and icon. The dialog controls are updated only when the dialog
     * has already been built.
     */
    private void setWriteTimer(boolean enableTimer) {
        writeTimerOn = enableTimer;
        if (writeTimerOn) {
            setWriteSpeed(writeSpeed);
            if (writeSpeedSeekBar != null && writeSpeedSwitch != null) {
                writeSpeedSwitch.setChecked(true);
                writeSpeedSeekBar.setEnabled(true);
                writeSpeedSeekBar.setProgress(writeSpeed);
            }
        } else {
            drawView.setWriteSpeed(-1);
            String level = getString(R.string.off);
            itemWriteSpeed.setTitle(writeSpeedLabel + " : " + level);
            writeSpeedButton.setImageResource(R.drawable.ic_alarm_off_24px);
            if (writeSpeedSeekBar != null && writeSpeedSwitch != null) {
                writeSpeedSwitch.setChecked(false);
                writeSpeedSeekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reloads the current volume from scratch. Transient state and highlights are reset first,
     * then the text and stored values are read and progress is positioned. Only after that are the
     * text set and the stored mode, entry switch, title, timer and font applied. The draw-complete
     * listener is set before setText so the scroll position is restored from the new layout.
     */
    private void loadSutra() {
        scrollView.setIsTouched(false);
        saved = false;
        accomplished = false;
        layoutReady = false;
        highlights.clear();
        textLayout = null;
        try {
            // A string resource is used only when there is a nonnegative id and no file name.
            // Otherwise the text comes from the named file, either as a mantra or as the given
            // volume.
            if (contentStringId >= 0 && (contentFileName == null || contentFileName.isEmpty())) {
                sutraText = getString(contentStringId);
            } else {
                sutraText = isMantra ? appController.getMantra(contentFileName) :
                        appController.getSutra(contentFileName, volume, totalVolumes);
            }
            // savedVolume is refreshed so savePreferences compares against what is stored now.
            savedVolume = appController.userDataPrefs.getInt(volumeKey, 1);
            textSpannable = new SpannableString(sutraText);
            int readTextColor = ContextCompat.getColor(this, R.color.sutraTextWriten);
            int textColorUnread = ContextCompat.getColor(this, R.color.sutraTextUnWriten);
            readSpan = new NoShadowColorSpan(readTextColor);
            unreadSpan = new ForegroundColorSpan(textColorUnread);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (hasEntry) {
            try {
                entryRanges.clear();
                if (appController.loadEntryRanges(entryRanges, contentFileName, volume, totalVolumes)) {
                    Log.i("--SutraMainPage--", ">>> size: " + entryRanges.size());
                    contentView.setEntryData(entryRanges);
                }
            } catch (Exception ignored) {
            }
        }
        // Stored highlights for this text and volume, parsed into the list that was just cleared.
        savedRanges = appController.getBookmark(sutraId, volume);
        if (savedRanges != null && !savedRanges.isEmpty()) {
            appController.parseRanges(savedRanges, highlights);
        }
        volumeBaseKey = sutraId + volume;
        progressKey = volumeBaseKey + "_progress";
        timesKey = volumeBaseKey + "_times";
        textLength = sutraText.length();
        savedProgress = appController.userDataPrefs.getInt(progressKey, 0);
        savedTimes = appController.userDataPrefs.getInt(timesKey, 0);
        writenTimes = savedTimes;
        savedMode = appController.userPrefs.getInt("currentMode", 1);
        fontSizeSaved = appController.userPrefs.getInt("fontSize", 24);
        // Clamps the stored size to 20..32, so 18 becomes 20 and 40 becomes 32. Values inside the
        // range that are not one of the four sizes are kept, and setFontSize labels them medium.
        fontSizeSaved = fontSizeSaved < 20 ? 20 : fontSizeSaved;
        fontSizeSaved = fontSizeSaved > 32 ? 32 : fontSizeSaved;
        writeSpeed = writeSpeedSaved = appController.userPrefs.getInt("writeSpeed", 2);
        openGathaSaved = appController.userPrefs.getBoolean("showOpenGatha", defaultGatha);
        entryShown = entryShownSaved = appController.userPrefs.getBoolean("showEntryLabel", defaultEntry);
        writeTimerOn = writeTimerSaved = appController.userPrefs.getBoolean("writeTimer", defaultTimer);
        // Resumes at the CJK position found from the stored offset. A negative result means no
        // character is left to trace, so the page opens on the completion view without raising the
        // count.
        int savedProgressInSutra = CharUtils.indexOfCjk(sutraText, savedProgress);
        if (savedProgressInSutra >= 0) {
            progressIndex = savedProgressInSutra;
            highlightChar(sutraText, progressIndex);
            handWriteContainer.setVisibility(View.VISIBLE);
            accomplishContainer.setVisibility(View.GONE);
        } else {
            progressIndex = textLength;
            showAccomplish(false);
        }
        readProgressKey = volumeBaseKey + "_readProgress";
        savedReadIndex = appController.userDataPrefs.getInt(readProgressKey, 0);
        // A pending jump opens the new volume at its top; the flag is cleared here so it affects
        // only one load.
        readIndex = jumpToVolume ? 0 : savedReadIndex;
        jumpToVolume = false;
        contentView.setOnDrawCompleteListener(underlineListener);
        contentView.setText(sutraText);
        applyMode(savedMode);
        syncEntrySwitch();
        updateVolumeTitle();
        setWriteTimer(writeTimerOn);
        // notify is false because this method has already reset the layout and the listener.
        setFontSize(fontSizeSaved, false);
        setTitle(null);
        toolbarTitle.setText(title);
        if (sutraNameLabel != null) {
            sutraNameLabel.setText(title);
        }
        sideMenuVisible = false;
        setSideMenuHidden(true);
    }

    /**
     * Pixel top of the line holding a text offset, with the offset clamped to 0..textLength - 1;
     * offset 150 in a 100-character text uses offset 99. Returns 0 before the layout is ready.
     */
    private int indexScrollY(int offset) {
        if (!layoutReady || textLayout == null) {
            Log.i("--SutraMainPage--", "!!!!! getIndexScrollY ERROR !!!!!");
            return 0;
        }
        try {
            if (offset >= textLength) {
                offset = textLength - 1;
            }
            if (offset <= 0) {
                offset = 0;
            }
            int line = textLayout.getLineForOffset(offset);
            return textLayout.getLineTop(line);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A negative indexOfCjk result means the end is reached. Progress then goes to the text length
     * and the accomplishment view is shown, raising the count. When progress already equals the
     * text length, nothing happens.
     */
    private void nextWriteChar() {
        // The search for the next character starts one past the current one, e.g. from 5 when
        // progressIndex is 4.
        int nextToHighlight = progressIndex + 1;
        if (nextToHighlight <= textLength) {
            nextToHighlight = CharUtils.indexOfCjk(sutraText, nextToHighlight);
            if (nextToHighlight >= 0) {
                progressIndex = nextToHighlight;
                // The written part is recoloured and the view scrolled before the new character is
                // shown. The scratch surface is cleared so the next trace starts blank.
                highlightReadPart(progressIndex);
                scrollToLineBelow(progressIndex);
                drawView.resetScratch();
                highlightChar(sutraText, progressIndex);

            } else {
                progressIndex = textLength;
                highlightReadPart(progressIndex);
                drawView.resetScratch();
                showAccomplish(true);
            }
        }
    }

    /**
     * When the scratch view reports it is drawing, the press only resets it. Otherwise it resets
     * and steps back to the CJK index that lastIndexOfCjk finds from progressIndex - 1. At index 0
     * nothing moves.
     */
    private void previousWriteChar() {
        if (drawView.getIsDrawing()) {
            drawView.resetScratch();
        } else {
            drawView.resetScratch();
            if (progressIndex >= 1) {
                int previousIndex = CharUtils.lastIndexOfCjk(sutraText, progressIndex - 1);
                if (previousIndex >= 0) {
                    progressIndex = previousIndex;
                    scrollToLineAbove(progressIndex);
                    highlightReadPart(progressIndex);
                    highlightChar(sutraText, progressIndex);
                }
            }
        }
    }

    /**
     * Restarts this volume at its first CJK character and returns to the writing controls. The
     * stored progress is left for savePreferences, which writes the new progressIndex because it
     * now differs from savedProgress.
     */
    private void clearWritten() {
        progressIndex = CharUtils.indexOfCjk(sutraText, 0);
        contentView.setOnDrawCompleteListener(underlineListener);
        highlightReadPart(progressIndex);
        highlightChar(sutraText, progressIndex);
        drawView.setTouchEnable(true);
        handWriteContainer.setVisibility(View.VISIBLE);
        accomplishContainer.setVisibility(View.GONE);
    }

    /**
     * Paints one red span per stored range. The loop stops at the first range outside the text, so
     * ranges after it stay unpainted. With no ranges it clears all colour spans instead.
     */
    private void restoreHighlights() {
        if (highlights == null || highlights.isEmpty()) {
            clearHighlights();
            return;
        }
        ForegroundColorSpan span;
        Range range;
        int start, end;
        int last = highlights.size();
        for (int i = 0; i < last; i++) {
            range = highlights.get(i);
            start = range.start;
            end = range.end;
            if (start < 0 || end > textLength) {
                break;
            }
            span = new ForegroundColorSpan(Color.RED);
            textSpannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contentView.setTextKeepState(textSpannable, TextView.BufferType.SPANNABLE);
        contentView.clearFocus();
    }

    /**
     * Removes every ForegroundColorSpan, unreadSpan included. Callers that need the read and
     * unread colours must call highlightReadPart afterwards, as enterWritingMode does.
     */
    private void clearHighlights() {
        try {
            ForegroundColorSpan[] spans = textSpannable.getSpans(0, textLength, ForegroundColorSpan.class);
            for (int i = 0; i < spans.length; i++) {
                textSpannable.removeSpan(spans[i]);
            }
            contentView.setTextKeepState(textSpannable, TextView.BufferType.SPANNABLE);
            contentView.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While selecting, scrolling is disabled so a drag extends the selection instead of moving the
     * text, and the eraser is turned off.
     */
    private void toggleSelectMode() {
        if (selectMode) {
            selectMode = false;
            scrollView.setEnableScrollable(true);
            setCircleState(painterButton, false);
        } else {
            selectMode = true;
            scrollView.setEnableScrollable(false);
            setCircleState(painterButton, true);
            setEraserEnabled(false);
        }
    }

    private void scrollToCurrent() {
        scrollToLineBelow(progressIndex);
    }

    /**
     * Multi-volume texts show the selector item and make the title tappable, with the number set
     * between fixed characters after the name. Single-volume texts use the bare name and disable
     * the title, so it cannot open the selector.
     */
    private void updateVolumeTitle() {
        if (totalVolumes >= 2) {
            String selectVolume = getString(R.string.selectVolume);
            itemSelectVolume.setTitle(selectVolume + " : " + volume);
            itemSelectVolume.setVisible(true);
            title = sutraName + " 第 " + volume + " 卷";
            toolbarTitle.setEnabled(true);
            if (sutraNameLabel != null) {
                sutraNameLabel.setEnabled(true);
            }
        } else {
            title = sutraName;
            toolbarTitle.setEnabled(false);
            if (sutraNameLabel != null) {
                sutraNameLabel.setEnabled(false);
            }
        }
    }

    /**
     * Builds one item per volume, once. Each item is tagged with its number, which is read back on
     * click, and each name view with "label" plus the number so updateVolumeSelector can find it.
     */
    private void buildVolumeSelector() {
        if (volumeView == null) {
            volumeView = inflater.inflate(R.layout.dialogue_volume_selector, null);
            TextView sutraNameLabel = volumeView.findViewById(R.id.volSelectorSutraTitle);
            sutraNameLabel.setText(sutraName);
            sutraNameLabel.setTypeface(AppController.mainTypeface);
            FlexboxLayout flexboxLayout = volumeView.findViewById(R.id.volSelectorContainer);
            for (int i = 1; i <= totalVolumes; i++) {
                View itemView = inflater.inflate(R.layout.volume_item, null);
                itemView.setTag(i);
                TextView numberView = itemView.findViewById(R.id.item_volumeNum);
                numberView.setText("" + i);
                TextView nameView = itemView.findViewById(R.id.item_volumeAllTitle);
                String rollName = rollName(i);
                nameView.setTag("label" + i);
                nameView.setText(rollName);
                nameView.setTypeface(AppController.mainTypeface);
                flexboxLayout.addView(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("--SutraMainPage--", "onclick");
                        final int target = (Integer) v.getTag();
                        // Picking the current volume only closes the dialog. Another volume goes
                        // through jumpToVolumeNumber, which saves before loading.
                        if (volume == target) {
                            volumeDialog.dismiss();
                        } else {
                            volumeDialog.dismiss();
                            jumpToVolumeNumber(target);
                        }
                    }
                });
            }
        }
    }

    /**
     * Marks the current volume red and the rest black. It then fills the description, replacing
     * "?" with the current volume and "%" with the total, e.g. volume 2 of 5.
     */
    private void updateVolumeSelector() {
        if (volumeView != null) {
            for (int i = 1; i <= totalVolumes; i++) {
                TextView nameView = volumeView.findViewWithTag("label" + i);
                if (nameView != null) {
                    int color = i == volume ? Color.RED : Color.BLACK;
                    nameView.setTextColor(color);
                }
            }
            TextView desView = volumeView.findViewById(R.id.volSelectorDesc);
            String des = getString(R.string.nowTotalVol).replace("?", "" + volume);
            des = des.replace("%", "" + totalVolumes);
            desView.setText(des);
        }
    }

    private void showVolumeSelector() {
        Log.i("--SutraMainPage--", "showVolumeSelector");
        // A single-volume text has nothing to choose, so no dialog is made.
        if (totalVolumes <= 1) {
            return;
        }
        if (volumeDialog == null) {
            buildVolumeSelector();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(volumeView);
            volumeDialog = builder.create();
        }
        updateVolumeSelector();
        volumeDialog.show();
    }

    private void buildGathaView() {
        if (gathaView == null) {
            gathaView = inflater.inflate(R.layout.dialogue_open_gatha, null);
            TextView openGathaText = gathaView.findViewById(R.id.openGathaText);
            if (openGathaSets != null) {
                try {
                    // Each gatha string is followed by a line break and the whole is parsed as
                    // HTML, so the resources may hold markup.
                    StringBuilder builder = new StringBuilder();
                    for (int gathaId : openGathaSets) {
                        builder.append(getString(gathaId) + "<br/>");
                    }
                    openGathaText.setText(Html.fromHtml(builder.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            showGathaSwitch = gathaView.findViewById(R.id.showOpenGathaSwitch);
            showGathaSwitch.setOnClickListener(this);
            // Reflects the value at first build; later changes arrive only through onClick.
            showGathaSwitch.setChecked(openGathaShown);
            Button confirmButton = gathaView.findViewById(R.id.confirm);
            confirmButton.setTypeface(AppController.mainTypeface);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (gathaDialog != null) {
                        gathaDialog.dismiss();
                    }
                }
            });
        }
    }

    private void showGathaDialog() {
        if (openGathaSets == null) {
            return;
        }
        if (gathaDialog == null) {
            buildGathaView();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(gathaView);
            gathaDialog = builder.create();
        }
        gathaDialog.show();
    }

    private void buildFontView() {
        // Built once; the four buttons are handled in onClick.
        if (fontView == null) {
            fontView = inflater.inflate(R.layout.dialogue_font_selector, null);
            Button smallSize = fontView.findViewById(R.id.font_small);
            smallSize.setTypeface(AppController.mainTypeface);
            smallSize.setOnClickListener(this);
            Button mediumSize = fontView.findViewById(R.id.font_medium);
            mediumSize.setTypeface(AppController.mainTypeface);
            mediumSize.setOnClickListener(this);
            Button largeSize = fontView.findViewById(R.id.font_large);
            largeSize.setTypeface(AppController.mainTypeface);
            largeSize.setOnClickListener(this);
            Button largerSize = fontView.findViewById(R.id.font_max);
            largerSize.setTypeface(AppController.mainTypeface);
            largerSize.setOnClickListener(this);
        }
    }

    /**
     * Opens the definition for a tapped entry. Without entries it returns silently, and if the
     * dictionary is not loaded yet it shows a toast instead. An unknown id shows an error title
     * and a retry message.
     */
    private void showDictionary(int entryId, int start) {
        TextNote term;
        SpannableStringBuilder definitions;
        if (entryRanges == null || entryRanges.isEmpty()) {
            return;
        }
        if (!AppController.dictionaryLoaded) {
            Toast.makeText(this, R.string.dictionPreparing, Toast.LENGTH_SHORT).show();
            return;
        }
        if (dictionDialog == null) {
            buildDictionaryView();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dictionView);
            dictionDialog = builder.create();
        }
        showDictionSwitch.setChecked(entryShown);
        term = appController.queryTermById(entryId);
        if (term != null) {
            dictionTitle.setText(term.title);
            // The phonetic line is hidden when both forms are empty; otherwise the locale string
            // decides which form appears.
            if (term.twPhonetic.isEmpty() && term.defaultPhonetic.isEmpty()) {
                dictionPhonetic.setVisibility(View.GONE);
            } else {
                dictionPhonetic.setVisibility(View.VISIBLE);
                String language = getString(R.string.userLocale);
                if (language.equalsIgnoreCase("zh_TW")) {
                    dictionPhonetic.setText(term.twPhonetic);
                } else {
                    dictionPhonetic.setText(term.defaultPhonetic);
                }
            }
            definitions = appController.buildTermSpannable(term, darkBrownColor, dictNumColor, normalTextColor, dictRelateColor, dictTypeColor);
            dictionDefinitions.setText(definitions);
            // Each new term starts scrolled to the top.
            dictionScroller.smoothScrollTo(0, 0);
        } else {
            dictionTitle.setText(R.string.error);
            dictionDefinitions.setText(R.string.entryRetryLater);
        }
        dictionDialog.show();
    }

    /**
     * Switches to reading. The touch listener is attached, entries follow entryShown, the whole
     * text takes the read colour, and stored highlights are repainted. Scrolling stays off until
     * the draw-complete listener turns it back on.
     */
    private void enterReadingMode(boolean toast) {
        currentMode = 2;
        if (toast) {
            Toast.makeText(this, R.string.readingMode, Toast.LENGTH_SHORT).show();
        }
        contentView.setOnTouchListener(this);
        setEntryVisible(entryShown);
        highlightReadPart(textLength);
        contentView.setTextIsSelectable(true);
        contentView.hasSelection();
        contentView.clearFocus();
        writeContainer.setVisibility(View.GONE);
        scrollView.setEnableScrollable(false);
        contentView.setOnDrawCompleteListener(underlineListener);
        restoreHighlights();
    }

    /**
     * Removes the stored range and the colour spans over its characters, then disables the eraser;
     * indexes outside the list are ignored.
     */
    private void removeHighlight(int index) {
        try {
            if (index >= 0 && index < highlights.size()) {
                Range entry = highlights.get(index);
                int start = entry.start;
                int end = entry.end;
                highlights.remove(index);
                clearHighlight(start, end);
                setEraserEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to writing. The touch listener is removed, so no selections or entry taps happen,
     * and entry labels are hidden without changing entryShown. Highlight colours are dropped, the
     * read/unread split is redrawn at progressIndex, and the side menu is hidden because it
     * belongs to reading mode.
     */
    private void enterWritingMode(boolean toast) {
        currentMode = 1;
        if (toast) {
            Toast.makeText(this, R.string.writingMode, Toast.LENGTH_SHORT).show();
        }
        contentView.setOnTouchListener(null);
        contentView.setEntryVisible(false);
        clearHighlights();
        highlightReadPart(progressIndex);
        contentView.setTextIsSelectable(false);
        contentView.clearFocus();
        writeContainer.setVisibility(View.VISIBLE);
        highlightChar(sutraText, progressIndex);
        scrollView.setEnableScrollable(false);
        contentView.setOnDrawCompleteListener(underlineListener);
        setSideMenuHidden(true);
    }

    /**
     * Index of the stored range that the comparator matches for the offset, or a negative value
     * when none does. Any exception, such as a null list after releaseResources, gives -1.
     */
    private int findRangeIndex(int offset) {
        try {
            return Collections.binarySearch(highlights, new Range(offset, offset, 0), Range.comparator);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 1 means writing; any other stored value opens reading mode.
     */
    private void applyMode(int mode) {
        if (mode == 1) {
            enterWritingMode(false);
        } else {
            enterReadingMode(false);
        }
    }

    /**
     * Changes entryShown and the view only when the view's state differs from the request, then
     * syncs the drawer switch either way.
     */
    private void setEntryVisible(boolean enabled) {
        boolean entryState = contentView.isEntryVisible();
        if (enabled) {
            if (!entryState) {
                entryShown = true;
                contentView.setEntryVisible(entryShown);
            }
        } else {
            if (entryState) {
                entryShown = false;
                contentView.setEntryVisible(entryShown);
            }
        }
        syncEntrySwitch();
    }

    /**
     * Jumps straight to the target, then issues a smooth scroll to the same place.
     */
    private void scrollToIndex(int offset) {
        final int index = indexScrollY(offset);
        scrollView.scrollTo(0, index);
        scrollView.smoothScrollTo(0, index);
    }

    /**
     * notify is true for user changes. The read position is then taken from the old layout, and
     * the layout is dropped so the draw-complete listener restores the place after the size
     * change. The drawer title names the size, and any size not among the four falls to the medium
     * label.
     */
    private void setFontSize(int size, boolean notify) {
        String sizeName;
        fontSize = size;
        if (notify) {
            readIndex = computeReadIndex();
            textLayout = null;
            contentView.setOnDrawCompleteListener(underlineListener);
        }
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        switch (fontSize) {
            default:
            case 24:
                sizeName = getString(R.string.medium);
                break;

            case 28:
                sizeName = getString(R.string.big);
                break;

            case 32:
                sizeName = getString(R.string.max);
                break;

            case 20:
                sizeName = getString(R.string.small);
                break;
        }
        sizeName = fontSizeTitle + " : " + sizeName;
        itemFontSize.setTitle(sizeName);
    }

    /**
     * Active state is a red circle with a white icon; otherwise a grey circle and grey icon.
     */
    private void setCircleState(ImageView imageView, boolean hasCircle) {
        int drawableBg;
        if (hasCircle) {
            imageView.setColorFilter(Color.WHITE);
            drawableBg = R.drawable.shape_circle_red;
        } else {
            imageView.setColorFilter(AppController.greyDDColor);
            drawableBg = R.drawable.shape_circle_grey;
        }
        imageView.setBackgroundResource(drawableBg);
    }

    /**
     * Puts the character at the index on both the outline view and the scratch view; indexes
     * outside the text are ignored. Every caller passes sutraText.
     */
    private void highlightChar(String text, int charIndex) {
        if (charIndex >= 0 && charIndex < text.length()) {
            char c = sutraText.charAt(charIndex);
            outlineView.setText(String.valueOf(c));
            drawView.setText(String.valueOf(c));
        }
    }

    // hides the side menu, or shows it in reading mode when it is hidden
    private void setSideMenuHidden(boolean hidden) {
        // A call that asks to show the menu while it is already visible also hides it. Outside
        // reading mode this method hides the menu whatever is asked.
        if (hidden || currentMode != 2 || sideMenuVisible) {
            sideMenuNextVolume.setVisibility(View.GONE);
            sideMenuPrevVolume.setVisibility(View.GONE);
            sideMenuGatha.setVisibility(View.GONE);
            sideMenuRedirect.setVisibility(View.GONE);
            sideMenuReadAgain.setVisibility(View.GONE);
            sideMenuVisible = false;

        } else {
            // On the last volume, next is hidden and the dedication button shown; a single-volume
            // text adds the gatha button when there are gathas, and a longer one shows previous.
            // The first volume gets gatha when available, plus next. Middle volumes get both
            // volume buttons.
            if (volume == totalVolumes) {
                sideMenuNextVolume.setVisibility(View.GONE);
                sideMenuRedirect.setVisibility(View.VISIBLE);
                if (totalVolumes == 1) {
                    sideMenuPrevVolume.setVisibility(View.GONE);
                    if (openGathaSets != null) {
                        sideMenuGatha.setVisibility(View.VISIBLE);
                    } else {
                        sideMenuGatha.setVisibility(View.GONE);
                    }
                } else {
                    sideMenuPrevVolume.setVisibility(View.VISIBLE);
                    sideMenuGatha.setVisibility(View.GONE);
                }
            } else if (volume == 1) {
                if (openGathaSets != null) {
                    sideMenuGatha.setVisibility(View.VISIBLE);
                } else {
                    sideMenuGatha.setVisibility(View.GONE);
                }
                sideMenuNextVolume.setVisibility(View.VISIBLE);
                sideMenuPrevVolume.setVisibility(View.GONE);
            } else {
                sideMenuNextVolume.setVisibility(View.VISIBLE);
                sideMenuPrevVolume.setVisibility(View.VISIBLE);
                sideMenuGatha.setVisibility(View.GONE);
                sideMenuRedirect.setVisibility(View.GONE);
            }
            // Read-again appears only at the bottom of the last volume.
            if (atBottom && volume == totalVolumes) {
                sideMenuReadAgain.setVisibility(View.VISIBLE);
            }
            sideMenuVisible = true;
        }
    }

    /**
     * Shows the completion view. When the volume has just been finished, progress and the raised
     * count are committed at once, and the saved copies are updated so savePreferences does not
     * write them again. The message then depends on whether other volumes have a lower count.
     */
    private void showAccomplish(boolean justFinished) {
        accomplished = true;
        if (justFinished) {
            appController.userDataEditor.putInt(progressKey, progressIndex);
            appController.userDataEditor.putInt(timesKey, ++writenTimes);
            appController.userDataEditor.commit();
            savedProgress = progressIndex;
            savedTimes = writenTimes;
        }
        handWriteContainer.setVisibility(View.GONE);
        accomplishContainer.setVisibility(View.VISIBLE);
        ArrayList<Integer> unfinished = findUnfinishedVolumes(writenTimes);
        if (unfinished == null || unfinished.isEmpty()) {
            String message = getString(R.string.accomplishThisTime);
            message = message.replace("△△", "" + writenTimes);
            accomplishInfo.setText(message);
            dedicateButton.setVisibility(View.VISIBLE);
            writeAgainButton.setVisibility(View.VISIBLE);
            regretButton.setVisibility(View.VISIBLE);
            writeNextButton.setVisibility(View.GONE);

        } else {
            // Unfinished volumes [1, 3] replace "?" with "1,3" in the hint, and the button targets
            // volume 1 through its tag, which writeNext reads.
            String header = getString(R.string.accomplishThisVolume) + "\n" + getString(R.string.notYetDoneVolumeHint);
            String tail = getString(R.string.accomplishAllCanRedirect);
            String accomplish = header + "," + tail;
            String volumes = TextUtils.join(",", unfinished);
            accomplish = accomplish.replace("?", volumes);
            accomplishInfo.setText(accomplish);
            dedicateButton.setVisibility(View.GONE);
            writeAgainButton.setVisibility(View.GONE);
            regretButton.setVisibility(View.GONE);
            String gotoNext = getString(R.string.goVolume);
            int nextVolume = unfinished.get(0);
            gotoNext = gotoNext.replace("?", "" + nextVolume);
            writeNextButton.setText(gotoNext);
            writeNextButton.setTag(nextVolume);
            writeNextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolls back so the line before the character is in view. With a previous line top of 400
     * and scrollY 300, the target stays at 300. If the current line's bottom is 900 and the view
     * is 500 high, then 900 >= 800, so the scroll goes to 400 to keep that line's bottom visible.
     */
    private void scrollToLineAbove(int offset) {
        if (!layoutReady || textLayout == null) {
            Log.i("--SutraMainPage--", "!!!! ERROR LAYOUT !!!!");
            return;
        }
        int line = textLayout.getLineForOffset(offset);
        int previousLineIndex = line - 1;
        int scrollViewHeight = scrollView.getHeight();
        previousLineIndex = previousLineIndex < 0 ? 0 : previousLineIndex;
        if (previousLineIndex >= 0) {
            int allToTop = textLayout.getLineTop(previousLineIndex);
            int lineBottom = textLayout.getLineBottom(line);
            int y = scrollView.getScrollY();
            allToTop = allToTop > y ? y : allToTop;
            if (lineBottom >= allToTop + scrollViewHeight) {
                allToTop = lineBottom - scrollViewHeight;
            } else {
                int overV = allToTop - scrollViewHeight - lineBottom;
                if (overV > 0) {
                    allToTop -= overV;
                }
            }
            scrollView.scrollTo(0, allToTop);
        }
    }

    /**
     * Keeps the current line and the one after it in view. With scrollY 300, height 500, a current
     * line top of 600 and a next line bottom of 880, the overflow is 80 and the view scrolls to
     * 380. A line whose top is at or above scrollY becomes the new top.
     */
    private void scrollToLineBelow(int offset) {
        if (!layoutReady || textLayout == null) {
            Log.i("--SutraMainPage--", "!!!! ERROR LAYOUT !!!!!");
            return;
        }
        int line = textLayout.getLineForOffset(offset);
        int nextLineIndex = line + 1;
        int lastLineIndex = contentView.getLineCount();
        // Offsets beyond the last line leave the scroll as it is.
        if (nextLineIndex >= lastLineIndex && line >= lastLineIndex) {
            return;
        }
        int cursorToTop = textLayout.getLineTop(line);
        int cursorToBottom = nextLineIndex < lastLineIndex ? textLayout.getLineBottom(nextLineIndex) : textLayout.getLineBottom(line);
        int scrollViewHeight = scrollView.getHeight();
        int y = scrollView.getScrollY();
        if (cursorToTop > y) {
            int overV = cursorToBottom - y - scrollViewHeight;
            if (overV > 0) {
                cursorToTop = y + overV;
            } else {
                cursorToTop = y;
            }
        }
        scrollView.scrollTo(0, cursorToTop);
    }

    /**
     * Clamps the range to the text and adds a new red span on each call; ACTION_UP later stores
     * the range through addHighlight.
     */
    private void applySelectSpan(int start, int end) {
        start = start < 0 ? 0 : start;
        end = end >= textLength ? textLength : end;
        selectSpan = new ForegroundColorSpan(Color.RED);
        textSpannable.setSpan(selectSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentView.setTextKeepState(textSpannable, TextView.BufferType.SPANNABLE);
        contentView.clearFocus();
    }

    /**
     * Removes every colour span that overlaps start..end and redraws.
     */
    private void clearHighlight(int start, int end) {
        try {
            if (start < 0 && end > textLength) {
                return;
            }
            ForegroundColorSpan[] spans = textSpannable.getSpans(start, end, ForegroundColorSpan.class);
            for (int i = 0; i < spans.length; i++) {
                textSpannable.removeSpan(spans[i]);
            }
            contentView.setTextKeepState(textSpannable, TextView.BufferType.SPANNABLE);
            contentView.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the enabled state and the circle together, so the look always matches the state.
     */
    private void setEraserEnabled(boolean enabled) {
        eraserButton.setEnabled(enabled);
        setCircleState(eraserButton, enabled);
    }

    /**
     * Colours [0, offset) as read and [offset, textLength) as unread, with offset clamped to
     * 0..textLength; offset 30 in a 100-character text gives 0..30 and 30..100. Setting a span
     * that is already attached moves it, so repeated calls do not pile up spans.
     */
    private void highlightReadPart(int offset) {
        if (offset < 0) {
            offset = 0;
        }
        try {
            if (offset >= textLength) {
                offset = textLength;
            }
            textSpannable.setSpan(readSpan, 0, offset, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            textSpannable.setSpan(unreadSpan, offset, textLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            contentView.setTextKeepState(textSpannable, TextView.BufferType.SPANNABLE);
            contentView.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // draws the selection while dragging; a change of direction clears the previous selection first
    private void highlightRange(int direction, int start, int end) {
        selectDirection = direction;
        if (start < 0) {
            start = 0;
        }
        if (end >= textLength) {
            end = textLength;
        }
        // On a change of direction, the span drawn so far is cleared, but its ends are first moved
        // off any stored highlight they touch so those keep their colour. A new span object then
        // starts. Within one direction the same span is re-set and simply moves.
        if (selectDirection != lastSelectDirection) {
            if (hasSelection) {
                int selectStartIndex = findRangeIndex(selectStart);
                int selectEndIndex = findRangeIndex(selectEnd);
                if (selectStartIndex >= 0) {
                    Log.i("--SutraMainPage--", "touch prev end !!!");
                    selectStart = highlights.get(selectStartIndex).end + 1;
                }
                if (selectEndIndex >= 0) {
                    Log.i("--SutraMainPage--", "touch prev start !!!");
                    selectEnd = highlights.get(selectEndIndex).start - 1;
                }
                clearHighlight(selectStart, selectEnd);
            }
            lastSelectDirection = selectDirection;
            selectSpan = new ForegroundColorSpan(Color.RED);
        }
        selectStart = start;
        selectEnd = end;
        textSpannable.setSpan(selectSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        hasSelection = true;
        contentView.setTextKeepState(textSpannable, TextView.BufferType.SPANNABLE);
        contentView.clearFocus();
    }

    /**
     * Every progress change goes to setWriteSpeed, including setProgress calls from setWriteTimer;
     * fromUser is not checked.
     */
    class WriteSpeedListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setWriteSpeed(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }
}
