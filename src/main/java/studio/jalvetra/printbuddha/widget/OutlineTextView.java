/*
 * Draws its text centred as a dashed outline, optionally with a fill on top, sized to the view's
 * shorter side. The constructor reads the stroke attributes and builds the paints. onSizeChanged
 * records that side and rebuilds them, and onDraw uses whatever paints setupPaints last made.
 */
package studio.jalvetra.printbuddha.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import studio.jalvetra.printbuddha.AppController;
import studio.jalvetra.printbuddha.R;

@SuppressLint("AppCompatCustomView")
public class OutlineTextView extends TextView {
    public final String tag = "--TextViewOnline--";

    Context context;

    private boolean strokeEnabled = true;
    private boolean fillEnabled = false;
    private int strokeColor;
    private float strokeWidth;
    private float dashLength;
    private float dashOff;
    private float dashOn;
    private Paint strokePaint;
    private Paint fillPaint;

    int viewHeight;
    int viewWidth;
    int textSize;
    int minSize;

    public OutlineTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OutlineTextView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        context = ctx;

        if (attrs != null) {
            TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.StrokedTextAttrs);
            strokeColor = a.getColor(R.styleable.StrokedTextAttrs_strokedColor, getCurrentTextColor());
            strokeWidth = a.getFloat(R.styleable.StrokedTextAttrs_strokedWidth, 1.0f);
            strokeEnabled = a.getBoolean(R.styleable.StrokedTextAttrs_strokedEnabled, true);
            dashLength = a.getFloat(R.styleable.StrokedTextAttrs_strokedDashLength, 5.0f);
            fillEnabled = a.getBoolean(R.styleable.StrokedTextAttrs_strokedFill, false);
            a.recycle();
        } else {
            strokeColor = getCurrentTextColor();
            strokeWidth = 1.0f;
            dashLength = 5.0f; 
        }

        setupPaints();
    }

    private void setupPaints() {
        // The PX unit returns minSize unchanged, and minSize is 0 until the first onSizeChanged,
        // so paints built in the constructor get size 0.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, minSize, getResources().getDisplayMetrics());
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // This is the TextView's own paint, so the stroke settings below change what the view
        // itself holds, and fillPaint copies it.
        strokePaint = getPaint();

        // API 20 and below always lose the stroke, whatever the attribute said.
        if (AppController.sdkVersion <= Build.VERSION_CODES.KITKAT_WATCH) {
            strokeEnabled = false;
        }

        if (strokeEnabled) {
            // Equal intervals: the default length 5 gives 5 px of stroke then 5 px of gap along
            // the outline.
            dashOff = dashOn = dashLength;
            strokePaint.setPathEffect(new DashPathEffect(new float[] {dashOff, dashOn}, 0));
            strokePaint.setTypeface(AppController.altTypeface);
            strokePaint.setAntiAlias(true);
            strokePaint.setTextSize(textSize);
            strokePaint.setColor(strokeColor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
        }

        if (fillEnabled) {
            fillPaint = new Paint(strokePaint);
            fillPaint.setTypeface(AppController.altTypeface);
            fillPaint.setAntiAlias(true);
            fillPaint.setTextSize(textSize);
            fillPaint.setColor(getCurrentTextColor());
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setStrokeWidth(0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            int viewW = this.getWidth();
            // Metrics come from the paint in use; with the stroke off, that is fillPaint.
            Paint textDraw = strokeEnabled ? strokePaint : fillPaint;
            Paint.FontMetricsInt metrics = textDraw.getFontMetricsInt();
            // Centres a box textSize wide; baseY centres the metrics' height, e.g. height 100, top
            // -80 and bottom 20 give (100 - 20 - 80) / 2 + 80 = 80.
            int baseX = (viewW - textSize) / 2;
            int baseY = (this.getMeasuredHeight() - metrics.bottom + metrics.top) / 2 - metrics.top;
            String text = getText().toString();
            if (strokeEnabled) {
                canvas.drawText(text, baseX, baseY, strokePaint);
            }

            // Drawn after the stroke at the same point, so the fill lies over the outline.
            if (fillEnabled) {
                canvas.drawText(text, baseX, baseY, fillPaint);
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.viewWidth = w;
        this.viewHeight = h;

        // Text size follows the shorter side, so paints are rebuilt before the superclass hears of
        // the change.
        minSize = Math.min(viewWidth, viewHeight);
        setupPaints();

        super.onSizeChanged(w, h, oldw, oldh);
    }
}
