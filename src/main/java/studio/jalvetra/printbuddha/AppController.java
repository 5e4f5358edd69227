/*
 * Holds the state and helpers that every page shares for one process. onCreate opens two
 * preference files with one shared editor each and creates the dictionary helper; the database
 * itself opens lazily on the first query or transaction and then stays in the database field. The
 * loader tasks set the static flags and typefaces, and the IfNeeded starters read them, so each
 * load runs once per process. Asset readers fetch sutra, mantra and entry text, serializeRanges
 * and parseRanges move ranges between lists and preference strings, and dictionary rows become
 * TextNote objects that buildTermSpannable formats.
 */
package studio.jalvetra.printbuddha;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import studio.jalvetra.printbuddha.model.Range;
import studio.jalvetra.printbuddha.model.TextNote;

/**
 * The application: fonts, preferences, the dictionary database, the texts in assets, highlight
 * bookmarks and the dedication text, shared by every page, task and widget.
 */
public class AppController extends Application {

    /** Both stay Typeface.SERIF until LoadFontsTask replaces them. */
    public static Typeface mainTypeface = Typeface.SERIF;
    public static Typeface altTypeface = Typeface.SERIF;
    /**
     * These are process-wide flags read by loadFontIfNeeded and loadDictionaryIfNeeded. Being
     * static, they outlast every activity, which is why AppRun.resetProcess clears them between
     * tests.
     */
    public static boolean fontLoaded = false;
    public static boolean dictionaryLoaded = false;
    public static int sdkVersion = Build.VERSION.SDK_INT;
    public static int greyDDColor = 0xFFDDDDDD;
    private static final Random random = new Random();

    /** The version LoadDictionaryTask stores once an import succeeds. */
    final int dictionaryVersion = 4;
    private final String termsTable = "terms";
    /**
     * readTerm reads columns by index 0 to 4, so this order must match the TextNote constructor's
     * arguments.
     */
    private final String[] termColumns = {"_id", "TERM", "ZHUYIN", "PINYIN", "SENSES"};

    /** Progress, counts, bookmarks and other user data. */
    public SharedPreferences userDataPrefs;
    /**
     * One editor is shared by all callers, so edits wait in it until some caller's apply or commit
     * writes them, and that write includes everyone's pending puts.
     */
    public SharedPreferences.Editor userDataEditor;
    /** Settings: mode, font size, write speed, switches. */
    public SharedPreferences userPrefs;
    public SharedPreferences.Editor userPrefsEditor;

    public SQLiteOpenHelper dbHelper;
    /**
     * This is null until openDatabase first runs; DictionaryTest reads it directly and relies on a
     * query having opened it.
     */
    public SQLiteDatabase database;

    @Override
    public void onCreate() {
        super.onCreate();
        userDataPrefs = getSharedPreferences("userData", Context.MODE_PRIVATE);
        userDataEditor = userDataPrefs.edit();
        userPrefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        userPrefsEditor = userPrefs.edit();
        // Creating the helper does not open the file; that waits for getWritableDatabase in
        // openDatabase.
        dbHelper = new DictionaryDbHelper(this);
    }

    /**
     * Holds the terms table that DictionaryLoader fills.
     */
    private class DictionaryDbHelper extends SQLiteOpenHelper {
        DictionaryDbHelper(Context context) {
            // The schema version stays at 1; content updates are tracked separately by
            // dictionaryVersion in userDataPrefs.
            super(context, "dictionary.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id INTEGER PRIMARY KEY makes the imported id the row id, so queryTermById(1) finds
            // the entry imported with id 1.
            db.execSQL("CREATE TABLE " + termsTable
                    + " (_id INTEGER PRIMARY KEY, TERM TEXT, ZHUYIN TEXT, PINYIN TEXT, SENSES TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Returns a number from 1 to max.
     */
    public static int randomInt(int max) {
        // nextInt(max) covers 0 to max-1, so randomInt(6) gives 1 to 6; a max of zero or less
        // makes nextInt throw.
        return random.nextInt(max) + 1;
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void shareText(Activity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.shareText));
        // Wrapping the send intent in a chooser is why tests find ACTION_CHOOSER, with the share
        // intent under EXTRA_INTENT.
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
    }

    /**
     * Starts the font task unless the fonts are loaded or a task is already running.
     */
    public void loadFontIfNeeded() {
        // Checking isRunning as well keeps a second call, made while the first task still works,
        // from starting a duplicate.
        if (!fontLoaded && !LoadFontsTask.isRunning) {
            new LoadFontsTask(this, null).execute();
        }
    }

    /**
     * Starts the dictionary task unless the dictionary is loaded or a task is already running.
     */
    public void loadDictionaryIfNeeded() {
        if (!dictionaryLoaded && !LoadDictionaryTask.isRunning) {
            new LoadDictionaryTask(this, null).execute();
        }
    }

    public String getDictionVersionKey(String locale) {
        // For example, the locale zh_TW gives the key dictionVersion_zh_TW.
        return "dictionVersion_" + locale;
    }

    /**
     * True once an import for the app's locale has stored the current version.
     */
    public boolean isDictionaryReady() {
        String key = getDictionVersionKey(getString(R.string.userLocale));
        // A missing key reads as 0 and so forces an import; a stored version at or above 4 counts
        // as ready.
        return userDataPrefs.getInt(key, 0) >= dictionaryVersion;
    }

    public String getTermsTable() {
        return termsTable;
    }

    private SQLiteDatabase openDatabase() {
        // This also reopens a database that was closed, rather than handing back a closed
        // instance.
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    public void beginTransaction() {
        openDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        // This uses the field directly, so it must follow beginTransaction, which is what opens
        // the database.
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Ends a transaction only when one is still open on this thread, as after a failed import.
     */
    public void endPendingTransaction() {
        // endTransaction with no transaction pending throws, hence the checks. When
        // setTransactionSuccessful was never reached, ending here rolls the work back, which is
        // how a failed import leaves the earlier terms in place.
        if (database != null && database.isOpen() && database.inTransaction()) {
            database.endTransaction();
        }
    }

    /**
     * Returns the asset's text, or null when it cannot be read.
     */
    public String readAsset(String path) {
        try (InputStream in = getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing or unreadable asset gives null, which loadEntryRanges treats as having no
            // file.
            return null;
        }
    }

    private TextNote readTerm(Cursor cursor) {
        return new TextNote(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4));
    }

    /**
     * Fills entries with at most maxResults terms that contain the query, shortest first.
     */
    public void searchTerms(String query, ArrayList<TextNote> entries, int maxResults) {
        entries.clear();
        // The query is wrapped in % for a substring match and sorted by term length, then by id.
        // So 菩提 comes before 菩提心, and LIMIT keeps only the first maxResults rows.
        Cursor cursor = openDatabase().query(termsTable, termColumns, "TERM LIKE ?",
                new String[]{"%" + query + "%"}, null, null, "LENGTH(TERM), _id",
                String.valueOf(maxResults));
        while (cursor.moveToNext()) {
            entries.add(readTerm(cursor));
        }
        cursor.close();
    }

    /**
     * Returns the term with this id, or null when there is none.
     */
    public TextNote queryTermById(int id) {
        Cursor cursor = openDatabase().query(termsTable, termColumns, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        // moveToFirst is false when no row has that id, for example 9999, so the method returns
        // null.
        TextNote term = cursor.moveToFirst() ? readTerm(cursor) : null;
        cursor.close();
        return term;
    }

    private void appendColored(SpannableStringBuilder builder, String text, int color) {
        // The span covers only the text just appended, and EXCLUSIVE_EXCLUSIVE stops later appends
        // from taking its color.
        int start = builder.length();
        builder.append(text);
        builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Formats the senses, a JSON array of {"type", "title", "text", "relate": [...]}, one numbered
     * block each: number, type and title on the first line, the text, then the related terms.
     */
    public SpannableStringBuilder buildTermSpannable(TextNote term, int titleColor, int numberColor,
                                                     int textColor, int relateColor, int typeColor) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        try {
            JSONArray senses = new JSONArray(term.senses);
            for (int i = 0; i < senses.length(); i++) {
                JSONObject sense = senses.getJSONObject(i);
                // Numbering starts at 1, so the first sense begins with "1. ".
                appendColored(builder, (i + 1) + ". ", numberColor);
                // optString returns an empty string for a missing key, so a sense without a type
                // gets no bracket.
                String type = sense.optString("type");
                if (!type.isEmpty()) {
                    appendColored(builder, "〔" + type + "〕", typeColor);
                }
                appendColored(builder, sense.optString("title") + "\n", titleColor);
                appendColored(builder, sense.optString("text") + "\n", textColor);
                JSONArray relate = sense.optJSONArray("relate");
                // When relate is missing or empty, no arrow line is written. Otherwise
                // ["菩提心","般若"] becomes "→ 菩提心、般若".
                if (relate != null && relate.length() > 0) {
                    ArrayList<String> related = new ArrayList<>();
                    for (int r = 0; r < relate.length(); r++) {
                        related.add(relate.getString(r));
                    }
                    appendColored(builder, "→ " + TextUtils.join("、", related) + "\n", relateColor);
                }
                builder.append("\n");
            }
        } catch (JSONException e) {
            // If parsing fails partway, the blocks already built stay, and the raw senses text is
            // appended after them.
            appendColored(builder, term.senses, textColor);
        }
        return builder;
    }

    private String volumeFile(String fileName, int volume, int totalVolumes) {
        // With 7 volumes, volume 3 of f gives f_3; a single-volume work keeps the bare name.
        return totalVolumes > 1 ? fileName + "_" + volume : fileName;
    }

    /**
     * Reads assets/sutra/<file>.txt, or assets/sutra/<file>_<volume>.txt for a sutra of several
     * volumes.
     */
    public String getSutra(String fileName, int volume, int totalVolumes) {
        return readAsset("sutra/" + volumeFile(fileName, volume, totalVolumes) + ".txt");
    }

    public String getMantra(String fileName) {
        // Unlike getSutra, no folder suffix or .txt is added, so fileName must carry its own
        // extension.
        return readAsset("mantra/" + fileName);
    }

    /**
     * Adds the dictionary-term ranges of a volume, stored in assets/entry/ like serialized ranges.
     * Returns whether any were found.
     */
    public boolean loadEntryRanges(ArrayList<Range> ranges, String fileName, int volume, int totalVolumes) {
        String data = readAsset("entry/" + volumeFile(fileName, volume, totalVolumes) + ".txt");
        if (data == null) {
            return false;
        }
        // trim removes trailing whitespace so that the last item splits into exactly three parts.
        parseRanges(data.trim(), ranges);
        // The result tests the whole list, so it only speaks for this volume when the list starts
        // empty.
        return !ranges.isEmpty();
    }

    public String getBookmark(String sutraId, int volume) {
        // The key joins sutraId and volume with no separator, for example PrajnaParamita plus 1
        // gives PrajnaParamita1_highlights.
        return userDataPrefs.getString(sutraId + volume + "_highlights", "");
    }

    public void saveBookmark(String ranges, String sutraId, int volume) {
        userDataEditor.putString(sutraId + volume + "_highlights", ranges);
        userDataEditor.apply();
    }

    /**
     * Writes each range as start,end,value, separated by semicolons.
     */
    public String serializeRanges(ArrayList<Range> ranges) {
        StringBuilder builder = new StringBuilder();
        for (Range range : ranges) {
            // A semicolon goes before every item but the first, so an empty list gives an empty
            // string.
            if (builder.length() > 0) {
                builder.append(';');
            }
            // For example, (0,5,1) and (10,12,2) become 0,5,1;10,12,2.
            builder.append(range.start).append(',').append(range.end).append(',').append(range.value);
        }
        return builder.toString();
    }

    /**
     * Reads what serializeRanges wrote into ranges, in the stored order.
     */
    public void parseRanges(String data, ArrayList<Range> ranges) {
        // An empty string splits into one empty item, which the length check skips, so nothing is
        // added. Ranges are appended, and the list is not cleared first.
        for (String item : data.split(";")) {
            String[] parts = item.trim().split(",");
            // Items without exactly three parts are skipped, but a part that is not a number makes
            // parseInt throw.
            if (parts.length == 3) {
                ranges.add(new Range(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim())));
            }
        }
    }

    /**
     * mode 1 is writing, 2 reading, anything else both; empty fields take their defaults.
     */
    public String buildPrayerText(String userName, String dedicate, String prayerTarget, String sutraName, int mode) {
        String name = TextUtils.isEmpty(userName) ? getString(R.string.defaultDisciple) : userName;
        String target = TextUtils.isEmpty(dedicate) ? getString(R.string.myself) : dedicate;
        String prayer = TextUtils.isEmpty(prayerTarget) ? getString(R.string.defaultPrayerTarget) : prayerTarget;
        // mode 1 gives modeWrite, mode 2 gives modeRead, and 0 or any other value gives modeBoth.
        int action = mode == 1 ? R.string.modeWrite : mode == 2 ? R.string.modeRead : R.string.modeBoth;
        // The format arguments are, in order: name, action, sutra name (empty if null), dedication
        // target, prayer.
        return getString(R.string.prayerText, name, getString(action), sutraName == null ? "" : sutraName,
                target, prayer);
    }

    public void saveAdWatchedTime() {
        userDataEditor.putLong("adWatchedTime", System.currentTimeMillis());
        // commit writes synchronously, so the time is stored before the click handler returns,
        // along with any other pending edits in the shared editor.
        userDataEditor.commit();
    }
}
