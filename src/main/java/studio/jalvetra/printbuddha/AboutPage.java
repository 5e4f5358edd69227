/*
 * Shows the about tab of the portal pager: it inflates its layout, wires a donate button that
 * opens AdActivity and a share button, and runs a banner ad. The adLoaded flag is set only in the
 * listener's onAdLoaded. It is cleared on pause, on load failure, on close and when the page stops
 * being visible, so each onStart either shows an ad already loaded or requests a new one and keeps
 * the banner hidden until it arrives. Ad clicks and leaving the app record the watch time through
 * the application object and hide the banner, and onDestroy tears the ad view down.
 */
package studio.jalvetra.printbuddha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AboutPage extends Fragment {

    Activity							activity;
    Context								context;
    /**
     * True only between an onAdLoaded callback and the next pause, close, failed load or loss of
     * user visibility.
     */
    boolean adLoaded;
    View rootView;
    AdView adView;
    FrameLayout adContainer;
    AppController app;
    TextView                      contentText;
    TextView buddhaText;
    /**
     * Built once in onActivityCreated; stays null if building it throws.
     */
    AdRequest adRequest;
    TextView                adHint;
    ImageButton                 donateButton;
    ImageButton shareButton;
    private String					logTag = "--AboutPage--";



    /**
     *  Shows the ad view only when an ad is loaded; otherwise requests an ad and hides the view.
     */
    private void updateAdVisibility(){
        if(adLoaded){
            adView.setVisibility(View.VISIBLE);
        }else{
            // If it still not loaded, request an ad
            try{
                // The view is set to gone just below; the listener's onAdLoaded makes it visible
                // once this request succeeds.
                adView.loadAd(adRequest);
            }catch(Exception e){
                Log.i(logTag,"Ad build or load fail");
            }

            adView.setVisibility(View.GONE);
        }
    }


    private void openAdActivity(){
        Intent donateIntent = new Intent();
        // Started by class name rather than by a class literal, with the opening transition turned
        // off.
        donateIntent.setClassName(context,"studio.jalvetra.printbuddha.AdActivity");
        donateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(donateIntent);
        return;
    }



    /**
     * An inner class, so the callbacks can change the fragment's adLoaded flag and adView
     * directly.
     */
    private class AboutAdListener extends AdListener {
        /**
         * Marks the ad as loaded and shows the ad view.
         */
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            adLoaded = true;
            // The try guards against adView having been set to null by onDestroy.
            try{
                adView.setVisibility(View.VISIBLE);
            }catch(Exception e){
                return;
            }
        }

        /**
         * Called when an ad request failed. The load might have failed due to
         * server errors, network problems, or configuration problems.
         *
         * @param errorCode - an error code describing the error
         */
        @Override
        public void onAdFailedToLoad(int errorCode) {
            adLoaded = false;
            super.onAdFailedToLoad(errorCode);
            return;
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        @Override
        public void onAdClosed() {
            // Clearing the flag makes the next onStart request a new ad instead of showing the
            // closed one.
            adLoaded = false;
            super.onAdClosed();
        }


        /**
         * Saves the time the ad was watched and hides the ad view.
         */
        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            app.saveAdWatchedTime();
            try{
                adView.setVisibility(View.GONE);
            }catch(Exception e){
                return;
            }
        }

        /**
         * Saves the time the ad was watched and hides the ad view.
         */
        @Override
        public void onAdClicked() {
            super.onAdClicked();
            app.saveAdWatchedTime();

            try{
                adView.setVisibility(View.GONE);
            }catch(Exception e){
                return;
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in rootView because onActivityCreated looks up every child view from it, so this
        // must run first.
        rootView = inflater.inflate(R.layout.activity_about_page, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity also serves as the Context that openAdActivity uses to build its
        // intent.
        activity = getActivity();
        context = activity;


        // The cast throws ClassCastException unless the application class is AppController; app is
        // needed for saveAdWatchedTime.
        app = (AppController) activity.getApplication();

        adContainer = rootView.findViewById(R.id.aboutView_adViewContainer);
        contentText = rootView.findViewById(R.id.about_content);
        adHint = rootView.findViewById(R.id.adHint);
        buddhaText = rootView.findViewById(R.id.buddahText);
        buddhaText.setTypeface(AppController.altTypeface);
        donateButton = rootView.findViewById(R.id.donateBox);
        donateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAdActivity();
            }
        });


        shareButton = rootView.findViewById(R.id.shareBtn);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppController.shareText(activity);
            }
        });


        // Only the request is built here; loading waits for onStart, which runs after this method.
        try {
            adRequest = new AdRequest.Builder().addTestDevice("3BA16EF4033046723D659AF87E2ADA7E").build();

        } catch (Exception e) {
            e.printStackTrace();
        }

        adView = rootView.findViewById(R.id.adView);
        // The listener is attached before the first loadAd in onStart, so that load's onAdLoaded
        // reaches this fragment.
        adView.setAdListener(new AboutAdListener());

        return;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Leaving this page drops the flag, so the next onStart requests a new ad and hides the
        // banner until it loads.
        if (!isVisibleToUser) {
            adLoaded = false;
        }
        super.setUserVisibleHint(isVisibleToUser);
    }


    @Override
    public void onStart() {
        super.onStart();

        updateAdVisibility();
    }


    @Override
    public void onPause() {
        adLoaded = false;
        super.onPause();
    }


    /** Releases the ad view before the fragment is destroyed. */
    @Override
    public void onDestroy() {

        // The null check makes a second call do nothing; the listener is detached first so later
        // ad callbacks no longer reach this fragment.
        if (adView != null) {
            adView.removeAllViews();
            adView.setAdListener(null);
            adView.destroy();
            // The view is taken out of its container as well, and then the field is set to null.
            adContainer.removeView(adView);
            adView = null;
        }

        super.onDestroy();
    }

}
