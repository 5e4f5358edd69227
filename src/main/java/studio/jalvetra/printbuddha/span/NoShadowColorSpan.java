package studio.jalvetra.printbuddha.span;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

/**
 * Color span that removes the shadow effect
 */
public class NoShadowColorSpan extends ForegroundColorSpan {
    
    public NoShadowColorSpan(int color) {
        super(color);
    }
    
    /**
     * Zero radius drops any shadow the view's paint carries, for the spanned text only.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        // Remove all shadow effects
        ds.setShadowLayer(0, 0, 0, Color.BLACK);
        // Apply the color
        super.updateDrawState(ds);
    }
}
