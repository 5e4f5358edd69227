/*
 * Shows one banner ad on its own page. onCreate binds the layout's AdView, attaches a listener
 * whose click handler records the current time through the shared AppController, and then requests
 * an ad; onDestroy releases the view.
 */
package studio.jalvetra.printbuddha;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Donate page: shows a banner ad, asked for when the page opens. A click on the ad stores the
 * time it was watched, as the about page does.
 */
public class AdActivity extends AppCompatActivity {

    AppController app;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the application class to be AppController; the click handler uses this
        // reference later, when the ad is tapped.
        app = (AppController) getApplication();
        setContentView(R.layout.activity_ad);

        adView = findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                app.saveAdWatchedTime();
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
}
