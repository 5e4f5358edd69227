/*
 * Acts as the splash screen: it picks a random calligraphy icon, starts loading fonts or the
 * dictionary, and then opens the Portal screen. Each onResume calls startLoading, which goes
 * straight to the portal when fonts and dictionary are both ready. Otherwise it starts one load
 * and schedules navigation after a fixed delay, whether or not the load has finished. onPause
 * removes that scheduled navigation so a paused splash does not jump ahead, and openPortal
 * finishes this activity so the back key does not return to it.
 */
package studio.jalvetra.printbuddha;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class LoadingPage extends AppCompatActivity {

    String								logTag = "--LoadingPage--";
    Context								context;
    AppController app;
    ImageView studioLogo;
    ImageView icon;
    TextView statusText;
    ProgressBar progressBar;
    LinearLayout					bgView;
    ImageView openGatha;
    final int							iconDelay = 1200; // milli second
    final int							navigateDelay = 4000; // milli second
    /** Posted on each resume and removed on pause, so one at most is pending. */
    Runnable navigateTask;



    private void startLoading() {
        // Read from app.isDictionaryReady() on every call, and the result overwrites the static
        // flag before that flag is tested.
        AppController.dictionaryLoaded = app.isDictionaryReady();

        if(AppController.fontLoaded && AppController.dictionaryLoaded){
            openPortal();
            return;
        }


        // Only one load starts here: fonts first, after iconDelay; the dictionary starts directly
        // only when the fonts are already loaded.
        if(!AppController.fontLoaded) {
            icon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    app.loadFontIfNeeded();
                }
            }, iconDelay);
        }else{
            app.loadDictionaryIfNeeded();
        }

        // Navigation fires after navigateDelay even if a load is still running; Portal.onResume
        // asks for both loads again.
        navigateTask = new Runnable() {
            @Override
            public void run() {
                openPortal();
            }
        };
        openGatha.postDelayed(navigateTask, navigateDelay);
    }


    private void openPortal(){
        Intent portalIntent = new Intent();
        portalIntent.setClassName(context,"studio.jalvetra.printbuddha.Portal");
        portalIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(portalIntent);

        // Finishing removes the splash from the back stack.
        finish();

        return;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        app = (AppController) getApplication();

        setContentView(R.layout.activity_loading_page);

        bgView = findViewById(R.id.bgView);
        icon = findViewById(R.id.icon);
        openGatha = findViewById(R.id.openGatha);
        studioLogo = findViewById(R.id.studioLogo);

        statusText = findViewById(R.id.status);
        progressBar = findViewById(R.id.progressBar);


        try{
            // Cases 1 to 8 each have their own icon; any other value falls to default, which shows
            // the same icon as case 3.
            int caseNum = AppController.randomInt(8);

            // Only cases 1 and 5 keep the opening gatha visible.
            switch (caseNum){
                case 1:
                    icon.setImageResource(R.drawable.calligraphy_7);
                    openGatha.setImageResource(R.drawable.open_gathat3);

                    // Returning here skips the line that hides openGatha.
                    return;
                case 2:
                    icon.setImageResource(R.drawable.calligraphy_11);
                    break;
                case 3:
                    icon.setImageResource(R.drawable.calligraphy_1);

                    break;
                case 4:
                    icon.setImageResource(R.drawable.calligraphy_3);

                    break;
                case 5:
                    icon.setImageResource(R.drawable.calligraphy_9);
                    openGatha.setImageResource(R.drawable.open_gathat5);
                    return;

                case 6:
                    icon.setImageResource(R.drawable.calligraphy_12);

                    break;
                case 7:
                    icon.setImageResource(R.drawable.calligraphy_13);

                    break;
                case 8:
                    icon.setImageResource(R.drawable.calligraphy_14);

                    break;
                default:
                    icon.setImageResource(R.drawable.calligraphy_1);

                    break;
            }
            openGatha.setVisibility(View.GONE);

        }catch(Exception e){
            e.printStackTrace();
        }


    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

    }



    @Override
    protected void onPause() {
        super.onPause();
        // Removes the pending navigation so it cannot open the portal while this screen is paused;
        // the next onResume posts a new one.
        openGatha.removeCallbacks(navigateTask);
    }



    @Override
    protected void onResume() {
        super.onResume();

        startLoading();
    }

}
