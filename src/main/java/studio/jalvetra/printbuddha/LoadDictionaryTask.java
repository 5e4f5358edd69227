package studio.jalvetra.printbuddha;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

/**
 * Loads the dictionary for the locale in R.string.userLocale off the main thread and sets
 * AppController.dictionaryLoaded.
 */
public class LoadDictionaryTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Shared by all instances; reset() clears it after a result or a cancellation of the task
     * that set it.
     */
    protected static boolean isRunning = false;
    private boolean started = false;

    private Context context;
    private Handler handler;
    private AppController app;

    private DictionaryLoader dictionaryLoader;

    /**
     * Locale of the dictionary to load.
     */
    private String locale;

    public LoadDictionaryTask(Context context, Handler handler){
        this.context = context;
        this.app = (AppController) context.getApplicationContext();
        this.handler = handler;
    }


    private void reset() {
        if (started) this.isRunning = false;
        this.app = null;
        this.handler = null;
    }



    private void sendStatus(int flag) {
        if (this.handler != null) {
            this.handler.sendEmptyMessage(flag);
        }
    }


    @Override
    protected Integer doInBackground(String... locale) {
        if (isCancelled()) {
            return -2;
        }

        int finishFlag;
        try {
            finishFlag = this.dictionaryLoader.loadDictionary(this.locale);
        } catch (Exception e) {
            e.printStackTrace();
            finishFlag = -1;
        }
        return finishFlag;
    }


    protected void handleResult(Integer flag) {
        boolean dictionaryLoaded;
        // On success, stores dictionaryVersion under the locale's version key and commits before
        // setting the flag.
        if (flag == 2) {
            // Store the dictionary version once the task has finished.
            String key = this.app.getDictionVersionKey(this.locale);
            this.app.userDataEditor.putInt(key, this.app.dictionaryVersion);
            this.app.userDataEditor.commit();
            dictionaryLoaded = true;
        } else {
            dictionaryLoaded = false;
        }

        AppController.dictionaryLoaded = dictionaryLoaded;
        sendStatus(flag);
        reset();
        return;
    }



    protected void handleCancel(Integer flag) {
        sendStatus(-2);
        reset();
    }


    @Override
    protected void onPreExecute() {
        Log.i("--AsyncLoadDiction--", "onPreExecute");
        if (this.isRunning) {
            Log.i("--AsyncLoadDiction--","is already running, RETRUN!");
            // The running task goes on; this one does no work and leaves isRunning to it.
            cancel(true);
            return;
        }else{
            this.isRunning = true;
            started = true;
        }

        if(AppController.dictionaryLoaded){
            Log.i("--AsyncLoadDiction--","is already loaded, CANCEL!");
            // Cancelling routes the result to onCancelled, which sends -2 to the handler.
            cancel(true);
            return;
        }

        this.dictionaryLoader = new DictionaryLoader(context);
        this.locale = this.context.getString(R.string.userLocale);

        return;
    }

    @Override
    protected void onCancelled(Integer flag) {
        handleCancel(flag);
    }


    @Override
    protected void onPostExecute(Integer flag) {
        handleResult(flag);
    }

}
