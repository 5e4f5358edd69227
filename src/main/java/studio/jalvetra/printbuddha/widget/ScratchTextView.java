package studio.jalvetra.printbuddha.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import studio.jalvetra.printbuddha.AppController;
import studio.jalvetra.printbuddha.R;

/**
 * TextView whose text is only shown where the user draws over it.
 * Set an OnScratchListener to be notified once a timed write has finished.
 */
@SuppressLint("AppCompatCustomView")
public class ScratchTextView extends TextView {
    public int viewWidth;
    public int viewHeight;
    int textSize;

    private OnScratchListener listener;
    private Context context;

    private Handler handler;

    private Canvas scratchCanvas;
    private Bitmap scratchBitmap;
    private Paint scratchPaint;
    private Paint textPaint;
    private Path scratchPath;

    private float strokeWidth;
    private float outlineWidth;

    private float lastX;
    private float lastY;
    private int writeDelay;
    private int minSize;

    private boolean hardwareLayer = false;
    private boolean cacheEnabled = false;
    private boolean drawing = false;
    private boolean timedWrite = false;
    private boolean hidePending = false;
    private boolean touchEnabled = true;

    public ScratchTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScratchTextView(Context con, AttributeSet attrs, int defStyle) {
        super(con, attrs, defStyle);
        context = con;
        this.setTextIsSelectable(false);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScratchTextAttrs);
            // Stroke width defaults to 45 px and is read as a dimension, the outline width as a
            // plain float.
            strokeWidth = a.getDimension(R.styleable.ScratchTextAttrs_scratchStrokeWidth, 45.0f);
            outlineWidth = a.getFloat(R.styleable.ScratchTextAttrs_scratchOutlineWidth, 1.0f);
            a.recycle();
        } else {
            strokeWidth = 45.0f;
            outlineWidth = 1.0f;
        }

        // minSize is still 0 here, so textSize stays 0 until the first onSizeChanged.
        updatePaint();
        initScratchPaint();
        scratchPath = new Path();

        if (cacheEnabled) {
            this.setDrawingCacheEnabled(true);
        }

        // Both flags are always false in this class, so a software layer is always used; the
        // offscreen layer keeps the DST_IN blend in onDraw within this view's own pixels.
        if (hardwareLayer) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        hideRunnable = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onScratchComplete();
                }
            }
        };
    }

    /**
     * Starts an empty path on touchDown event
     */
    private void startScratch(float x, float y) {
        scratchPath.reset();
        scratchPath.moveTo(x, y);
        lastX = x;
        lastY = y;
        drawing = true;

        // Touching again before the delay runs cancels the pending callback, so it fires only
        // after the user pauses.
        if (timedWrite && hidePending) {
            cancelHide();
        }
    }

    /**
     * Continue appending to the path while touching
     */
    private void continueScratch(float x, float y) {
        // Moves under 4 px on both axes are skipped. The curve ends at the midpoint: last (10,10)
        // and now (20,14) add a curve to (15,12).
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 4 || dy >= 4) {
            scratchPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Updates all the outline settings
     */
    private void updatePaint() {
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, minSize, getResources().getDisplayMetrics());
        textPaint = getPaint();
        textPaint.setTypeface(AppController.altTypeface);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(getCurrentTextColor());

        if (AppController.sdkVersion <= Build.VERSION_CODES.KITKAT_WATCH) {
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setStrokeWidth(0);
        } else {
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setStrokeWidth(outlineWidth);
        }
    }

    /**
     * Creates the paint used for the drawn path
     */
    private void initScratchPaint() {
        scratchPaint = new Paint();
        scratchPaint.setAntiAlias(true);
        scratchPaint.setDither(true);
        scratchPaint.setColor(Color.GREEN);
        scratchPaint.setStyle(Paint.Style.STROKE);
        scratchPaint.setStrokeJoin(Paint.Join.ROUND);
        scratchPaint.setStrokeCap(Paint.Cap.ROUND);
        scratchPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Notifies the listener once the write delay has passed
     */
    private Runnable hideRunnable;

    /**
     * Adds line with final touchDraw event
     */
    private void endScratch() {
        scratchPath.lineTo(lastX, lastY);
        // Clearing the path does not erase strokes: each onDraw has already drawn the path into
        // scratchBitmap, which keeps them until resetScratch.
        scratchPath.reset();

        if (timedWrite) {
            // Schedules only once per stroke. Without a handler, hidePending stays true and
            // nothing is posted until the next touch down clears it.
            if (!hidePending) {
                hidePending = true;

                if (handler == null) return;
                // Clears every post on this handler, including an earlier hideRunnable.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(hideRunnable, writeDelay);
            }
        }
    }

    /**
     * cancels auto hide on each touchDown event
     */
    private void cancelHide() {
        hidePending = false;

        if (handler == null) return;
        handler.removeCallbacksAndMessages(null);
    }

    public void releaseHandler() {
        hidePending = false;

        if (handler == null) return;
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * Removes the drawn path and sets back the word to transparent again
     */
    public void resetScratch() {
        if (cacheEnabled) {
            this.setDrawingCacheEnabled(false);
        }

        // Recreating the bitmap at the same size is what erases the strokes; it throws if the view
        // has no nonzero size yet.
        onSizeChanged(viewWidth, viewHeight, viewWidth, viewHeight);
        invalidate();

        if (cacheEnabled) {
            this.setDrawingCacheEnabled(true);
        }

        drawing = false;

        if (timedWrite) {
            cancelHide();
        }
    }

    /**
     * Interface for the OnScratchListener
     */
    public interface OnScratchListener {
        void onScratchComplete();
    }

    /**
     * Sets the OnScratchListener to this class
     */
    public void setScratchListener(OnScratchListener on, int speed) {
        listener = on;
        // Each call drops the old Handler's posts and makes a new Handler on the calling thread's
        // Looper, so that thread must have one.
        releaseHandler();
        handler = new Handler();
        setWriteSpeed(speed);
    }

    /**
     * Clears scratch listener
     */
    public void clearListener() {
        listener = null;
    }

    /**
     * Disallows touch event from being sent
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Consumes events without passing them on, so neither onTouchEvent nor touch listeners see
        // them.
        if (!touchEnabled) return true;
        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns whether the user has started touching the view
     * @return drawing
     */
    public boolean getIsDrawing() {
        return drawing;
    }

    /**
     * Returns the write speed as an Int value
     * @return -1 when not timed, else the speed setWriteSpeed took: 0 to 4 for delays of 500,
     * 1000, 1800, 2500 and 3500 ms, otherwise 2
     */
    public int getWriteSpeed() {
        if (!timedWrite) return -1;

        switch (writeDelay) {
            case 500:
                return 0;
            case 1000:
                return 1;
            case 1800:
                return 2;
            case 2500:
                return 3;
            case 3500:
                return 4;
        }

        return 2;
    }

    @Override
    protected void onDetachedFromWindow() {
        // After detaching the handler is gone; timed callbacks stop until setScratchListener is
        // called again.
        releaseHandler();
        clearListener();

        super.onDetachedFromWindow();
    }

    /**
     * Draw outline with normal paint as well as drawn path with
     * scratchPaint to create PorterDuffXfermode effect
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int viewW = this.getWidth();
        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        // Same single-glyph centering as the outline view: width 200 and textSize 80 give x 60.
        int baseX = (viewW - textSize) / 2;
        int baseY = (this.getMeasuredHeight() - metrics.bottom + metrics.top) / 2 - metrics.top;

        // draw text with border
        canvas.drawText(getText().toString(), baseX, baseY, textPaint);

        // draw scratchPath to cutout the text
        scratchCanvas.drawPath(scratchPath, scratchPaint);

        // DST_IN keeps the text already drawn only where the bitmap has alpha. The green color
        // never shows; only its coverage matters.
        scratchPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // draw final bitmap to the canvas
        canvas.drawBitmap(scratchBitmap, 0, 0, scratchPaint);

        // Must be cleared, because the same paint draws the path into scratchBitmap on the next
        // frame and needs normal blending.
        scratchPaint.setXfermode(null);
    }

    /**
     * Update minSize property and repaint when size changed
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

        minSize = Math.min(viewWidth, viewHeight);

        updatePaint();
        // Alpha is required for DST_IN. A new bitmap per size change discards all strokes, and a w
        // or h of 0 makes createBitmap throw.
        scratchBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);

        scratchBitmap.setHasAlpha(true);
        scratchCanvas = new Canvas(scratchBitmap);
        // Starts fully transparent, so no text shows until it is drawn over.
        scratchCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    /**
     * Creates and draws the path for each touchDraw event
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startScratch(eventX, eventY);
                break;
            case MotionEvent.ACTION_MOVE:
                continueScratch(eventX, eventY);
                break;
            case MotionEvent.ACTION_UP:
                endScratch();
                break;
            // Other actions, cancel included, are consumed without redrawing or ending the stroke;
            // drawing and hidePending keep their values.
            default:
                return true;
        }

        // cause view to call onDraw
        invalidate();
        return true;
    }

    /**
     * set if we can allow user to draw on view
     */
    public void setTouchEnable(boolean to) {
        this.touchEnabled = to;
    }

    /**
     * Sets the delay before the scratch listener is called
     * @param speed -1 to turn it off, or 0 to 4
     */
    public void setWriteSpeed(int speed) {
        // Values outside -1..4 return early and keep the previous setting. -1 stops timing but
        // keeps writeDelay; 4 gives 3500 ms.
        int newDelay = 0;

        switch (speed) {
            case -1:
                timedWrite = false;
                return;
            case 0:
                newDelay = 500;
                break;
            case 1:
                newDelay = 1000;
                break;
            case 2:
                newDelay = 1800;
                break;
            case 3:
                newDelay = 2500;
                break;
            case 4:
                newDelay = 3500;
                break;
            default:
                return;
        }

        timedWrite = true;
        writeDelay = newDelay;
    }
}
