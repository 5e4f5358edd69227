/*
 * ScrollView that records whether it has been touched and can refuse touches to stop scrolling.
 * Its own touch listener sets the flag on every event and consumes the event while scrolling is
 * off. Detaching removes the listener, and setEnableScrollable reinstalls it.
 */
package studio.jalvetra.printbuddha.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
    private boolean scrollEnabled = true;
    private boolean touched = false;

    View.OnTouchListener touchListener;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    private void setupTouchListener() {
        touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touched = true;
                // Returning true consumes the event before ScrollView handles it, so no scrolling
                // happens.
                return !scrollEnabled;
            }
        };

        this.setOnTouchListener(touchListener);
    }

    public boolean getIsTouched() {
        return touched;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes the listener; setEnableScrollable installs a new one after reattaching.
        this.setOnTouchListener(null);
        touchListener = null;
        super.onDetachedFromWindow();
    }

    public void setEnableScrollable(boolean enable) {
        if (touchListener == null) {
            setupTouchListener();
        }

        this.scrollEnabled = enable;
    }

    /**
     * The listener only ever sets the flag to true; this is the only way to clear it.
     */
    public void setIsTouched(boolean to) {
        this.touched = to;
    }
}
