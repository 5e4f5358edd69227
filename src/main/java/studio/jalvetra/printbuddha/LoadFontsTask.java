/*
 * Loads the app's two custom typefaces from assets on a background thread into AppController's
 * static fields. It then sets AppController.fontLoaded and sends a flag to the handler: 1 on
 * success, -1 if loading throws and -2 when cancelled. onPreExecute lets only one task run at a
 * time through the static isRunning flag, and it cancels the task when the fonts are already
 * loaded. A cancelled task still reaches doInBackground, which returns -2 at once, and it ends in
 * onCancelled instead of onPostExecute.
 */
package studio.jalvetra.printbuddha;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

public class LoadFontsTask extends AsyncTask<String, Integer, Integer> {

    /**
     * Shared by all instances; reset() clears it after a result or a cancellation of the task
     * that set it.
     */
    protected static boolean isRunning = false;
    /**
     * Set only by the task that took the isRunning flag, so reset clears that flag only for its
     * owner.
     */
    private boolean started = false;

    private Context context;
    private Handler handler;

    public LoadFontsTask(Context context, Handler handler){
        this.context = context;
        this.handler = handler;
    }


    private void reset() {
        if (started) this.isRunning = false;
        this.handler = null;
    }


    private void sendStatus(int flag) {
        if (this.handler != null) {
            this.handler.sendEmptyMessage(flag);
        }
    }


    @Override
    protected Integer doInBackground(String... locale) {
        // True for a task cancelled in onPreExecute, either as a duplicate or because the fonts
        // are already loaded.
        if (isCancelled()) {
            return -2;
        }

        int finishFlag;
        try {
            // SERIF and null both count as not yet loaded, so a face that was already replaced is
            // kept and not read again.
            if(AppController.altTypeface == Typeface.SERIF || AppController.altTypeface == null){
                AppController.altTypeface = Typeface.createFromAsset(context.getAssets(), "font/AdobeKaitiStd-Regular.otf");
            }
            if(AppController.mainTypeface == Typeface.SERIF || AppController.mainTypeface == null){
                AppController.mainTypeface = Typeface.createFromAsset(context.getAssets(), "font/noto_serif_cjk_tc_semi_bold.otf");
            }

            finishFlag = 1;
        } catch (Exception e) {
            e.printStackTrace();
            finishFlag = -1;
        }
        return finishFlag;
    }


    protected void handleResult(Integer flag) {
        boolean fontLoaded;
        // Any other flag, including -1, marks the fonts as not loaded.
        if (flag == 1) {
            fontLoaded = true;
        } else {
            fontLoaded = false;
        }

        AppController.fontLoaded = fontLoaded;
        // The flag becomes the message's what value; reset then drops the handler so nothing
        // further is sent.
        sendStatus(flag);
        reset();
        return;
    }



    protected void handleCancel(Integer flag) {
        // Sends -2 whatever flag the cancelled task returned.
        sendStatus(-2);
        reset();
    }


    @Override
    protected void onPreExecute() {
        if (this.isRunning) {
            Log.i("--AsyncLoadFonts--","is already running, RETRUN!");
            // The running task goes on; this one does no work and leaves isRunning to it.
            cancel(true);
            return;
        }else{
            this.isRunning = true;
            started = true;
        }

        if(AppController.fontLoaded){
            Log.i("--AsyncLoadFonts--","is already loaded, CANCEL!");
            cancel(true);
        }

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
