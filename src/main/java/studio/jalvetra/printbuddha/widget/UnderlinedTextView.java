/*
 * TextView that can draw a line under each text line and a dot above the text where each entry
 * range starts, then tells a listener once drawing has settled. Entries and their visibility come
 * from setEntryData and setEntryVisible. setOnDrawCompleteListener creates the Handler. Each
 * onDraw with a listener counts the draw and reposts a 300 ms callback. Either the second draw or
 * the timer firing calls onDrawComplete, while a re-measure cancels a waiting timer. Detaching
 * clears the entries and the listener.
 */
package studio.jalvetra.printbuddha.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import studio.jalvetra.printbuddha.R;
import studio.jalvetra.printbuddha.model.Range;

@SuppressLint("AppCompatCustomView")
public class UnderlinedTextView extends TextView {
    public final String tag = "--UnderlinedTextView--";
    private Context context;

    private int underlineOffset;
    private float underlineWidth;
    private boolean drawUnderline;
    private Rect lineBounds;
    private Paint underlinePaint;
    private Paint dotPaint;

    /**
     * Milliseconds onDraw waits for another draw before notifying the listener.
     */
    private final int drawDelay = 300;
    private boolean pending = false;

    private Handler handler;
    private ArrayList<Range> entries;
    private OnDrawCompleteListener drawListener;
    private boolean entryVisible = false;
    private int drawCount = 0;
    /**
     * The second counted draw notifies at once without waiting.
     */
    private final int maxDrawCount = 2;

    public UnderlinedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public UnderlinedTextView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        context = ctx;
        initPaints(ctx, attrs, defStyle);
    }

    private void initPaints(Context ctx, AttributeSet attrs, int defStyle) {
        float density = ctx.getResources().getDisplayMetrics().density;
        int defaultColor = Color.RED;
        // Two density-independent pixels in pixels, e.g. 6 px at density 3; also the default
        // underline offset.
        float defaultWidth = (2 * density);

        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.UnderlinedTextView, defStyle, 0);
        int lineColor = a.getColor(R.styleable.UnderlinedTextView_underlineColor, defaultColor);
        underlineWidth = a.getDimension(R.styleable.UnderlinedTextView_underlineWidth, defaultWidth);
        underlineOffset = (int) a.getDimension(R.styleable.UnderlinedTextView_underlineOffset, defaultWidth);
        drawUnderline = a.getBoolean(R.styleable.UnderlinedTextView_underlineDraw, false);
        a.recycle();

        lineBounds = new Rect();

        underlinePaint = new Paint();
        underlinePaint.setStyle(Paint.Style.STROKE);
        underlinePaint.setColor(lineColor);
        underlinePaint.setStrokeWidth(underlineWidth);
        int dotColor = ContextCompat.getColor(ctx, R.color.bookmarkGreen);

        dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(dotColor);
    }

    /**
     * Stops a waiting timer but keeps the Handler; releasePending also drops it, after which
     * onDraw posts nothing until a new listener is set.
     */
    private void cancelPending() {
        pending = false;

        if (handler == null) return;

        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {

        }
    }

    private void releasePending() {
        pending = false;

        if (handler == null) return;

        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }

        handler = null;
    }

    public boolean isEntryVisible() {
        return entryVisible;
    }

    public interface OnDrawCompleteListener {
        void onDrawComplete();
    }

    /**
     * Clears the listener, the draw counter and the Handler, so no further callback is sent.
     */
    public void reset() {
        drawListener = null;
        drawCount = 0;
        releasePending();
    }

    public int getUnderLineColor() {
        return underlinePaint.getColor();
    }

    public float getUnderlineWidth() {
        return underlineWidth;
    }

    @Override
    protected void onDetachedFromWindow() {
        // After detaching, dots need setEntryData again.
        if (entries != null) {
            entries = null;
        }

        releasePending();
        reset();

        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int rLineCount = getLineCount();
        Layout rLayout = getLayout();
        int rWidth = rLayout.getWidth();
        float textSize = getTextSize();
        // textSize is cast before dividing: 45.9 px text gives a dot radius of 3 and padding of
        // 22.
        int dotSize = (int) textSize / 15;
        int dotPadding = (int) textSize / 2;

        for (int i = 0; drawUnderline && i < rLineCount; i++) {
            // getLineBounds returns the line's baseline. The line sits half the text size plus the
            // offset plus the stroke width below it, running from the line's start to the layout
            // width.
            int baseline = getLineBounds(i, lineBounds) + dotPadding + underlineOffset;
            canvas.drawLine(rLayout.getPrimaryHorizontal(rLayout.getLineStart(i)), baseline + underlineWidth, rWidth, baseline + underlineWidth, underlinePaint);
        }

        if (!entryVisible) {
            // nop
        } else if (entries == null || entries.isEmpty()) {
            // nop
        } else {
            int length = length();
            int rEntryCount = entries.size();

            for (int i = 0; i < rEntryCount; i++) {
                int entryStart = entries.get(i).start;

                // stop at the first entry that starts past the end of the text
                if (entryStart >= length) {
                    // Entries after this one are skipped too, so the list needs ascending starts.
                    break;
                }

                float xPos = rLayout.getPrimaryHorizontal(entryStart);
                int line = rLayout.getLineForOffset(entryStart);
                // The dot sits above the line's baseline by the text size plus its radius, shifted
                // right by the radius so its left edge meets the entry's first character.
                float yPos = getLineBounds(line, lineBounds) - textSize - dotSize;
                canvas.drawCircle(xPos + dotSize, yPos, dotSize, dotPaint);
            }
        }

        // Drawn last, so the text covers the lines and dots.
        super.onDraw(canvas);

        //if we are waiting for a callback
        if (drawListener != null && handler != null) {
            drawCount++;

            try {
                // Dropping the earlier timer leaves at most one waiting callback.
                handler.removeCallbacksAndMessages(null);

                // For example, a first draw posts the 300 ms timer. A second draw before it fires
                // lands here and notifies at once; if none comes, the timer notifies.
                if (drawCount >= maxDrawCount) {
                    drawCount = 0;
                    pending = false;
                    drawListener.onDrawComplete();
                    return;
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawCount = 0;
                        pending = false;

                        if (drawListener != null) {
                            drawListener.onDrawComplete();
                        }
                    }
                }, drawDelay);
                // Marks a timer as waiting so onMeasure can cancel it.
                pending = true;
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (pending) {
            // drawCount is kept, so a draw that had counted 1 leaves it there and the next draw
            // reaches 2 and notifies without a timer.
            cancelPending();
        }
    }

    public void setEntryData(ArrayList<Range> sEntries) {
        entries = sEntries;
    }

    public void setEntryVisible(boolean show) {
        if (entryVisible != show) {
            entryVisible = show;
            invalidate();
        }
    }

    public void setOnDrawCompleteListener(OnDrawCompleteListener li) {
        drawListener = li;
        // Created on the calling thread's Looper, which that thread must have; onDraw only counts
        // draws once both listener and Handler are set.
        handler = new Handler();
    }

    public void setUnderLineColor(int color) {
        underlinePaint.setColor(color);
        invalidate();
    }

    public void setUnderlineWidth(float width) {
        // Also moves the underline, since onDraw adds the width to its y position.
        underlineWidth = width;
        underlinePaint.setStrokeWidth(width);
        invalidate();
    }
}
