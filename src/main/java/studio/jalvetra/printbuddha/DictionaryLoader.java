/*
 * Imports the dictionary for a locale from a JSON asset into the application's terms table.
 * loadDictionary reads the asset text through the application object and passes it to importTerms,
 * which deletes the old rows and inserts the new ones inside one transaction. The application
 * reference is cleared in loadDictionary's finally block, so one instance can complete only one
 * load; a second call hits a null reference, which is caught, and returns 1.
 */
package studio.jalvetra.printbuddha;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * load dictionary
 */

public class DictionaryLoader {
    private AppController app;

    public DictionaryLoader(Context context) {
        app = (AppController) context.getApplicationContext();
    }

    private void releaseApp() {
        app = null;
    }

    /**
     * imports the dictionary asset of the given locale into the database.
     * @return
     *  1. -1 : data exception;
     *  2. -2 : dictionary file not read;
     *  3. 1  : unexpected exception;
     *  4. 2  : ok
     */
    protected int loadDictionary(String curLocale) {
        try {
            String tag = "-- LoadDictionary --";
            Log.i(tag, "locale: "  + curLocale);

            long start;
            int ret;

            // get dict content
            start = System.currentTimeMillis();
            String dictFile = "dictionary/terms_" + curLocale + ".json";
            String dictContent = app.readAsset(dictFile);
            Log.i(tag, "read json time : " + (System.currentTimeMillis() - start));
            if (dictContent != null) {
                // import data to SQLite
                start = System.currentTimeMillis();
                ret = importTerms(dictContent, app.getTermsTable());
                Log.i(tag, "parse json time : " + (System.currentTimeMillis() - start));
                return (ret == 1) ? 2 : -1;
            } else return -2;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseApp();
        }
        return 1;
    }
    /**
     * Returns 1 once every row is inserted and the transaction is ended, or -1 if parsing, binding
     * or SQL fails; on every path the statement is closed and endPendingTransaction is called.
     */
    private int importTerms(String dictContent, String table) {
        int ret;
        SQLiteStatement statement = null;
        try {
            JSONObject term;
            JSONArray jsonArray = new JSONArray(dictContent);
            int id;
            String word, zhuyin, pinyin, sense;

            if (app.database == null || ! app.database.isOpen()) {
                // The database is opened again through dbHelper when it is missing or closed,
                // before the transaction starts.
                app.database = app.dbHelper.getReadableDatabase();
            }

            // import all data; the old rows go in the same transaction, so a failure keeps them
            app.beginTransaction();
            app.database.execSQL("DELETE FROM " + table);
            // One compiled insert is reused for every row, with its bindings cleared before each.
            String sql = "insert into " + table + "('_id','TERM','ZHUYIN','PINYIN','SENSES') values(?,?,?,?,?)";
            statement = app.database.compileStatement(sql);

            for (int i = 0; i < jsonArray.length(); i++) {
                term = jsonArray.getJSONObject(i);
                id = term.getInt("id");
                word = term.getString("term");
                zhuyin = term.getString("zhuyin");
                pinyin = term.getString("pinyin");
                sense = term.getString("senses");

                // A term whose senses text is exactly [] is skipped; a missing key or a value of
                // the wrong type throws, which ends the import with -1.
                if (! sense.equalsIgnoreCase("[]")) {
                    statement.clearBindings();
                    statement.bindLong(1, id);
                    statement.bindString(2, word);
                    statement.bindString(3, zhuyin);
                    statement.bindString(4, pinyin);
                    statement.bindString(5, sense);
                    // Execute the statement
                    statement.execute();
                }
            }
            app.setTransactionSuccessful();
            app.endTransaction();
            ret = 1;

        } catch (Exception e) {
            ret = -1;
            e.printStackTrace();
        } finally {
            if (statement != null) statement.close();
            app.endPendingTransaction();
        }
        return ret;
    }

}
