package com.bridatix.asp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shrinks the text size of the first child TextView until the text fits its height.
 * <p/>
 * You have just to put your TextView in this layout and you will have the font auto size.
 * <LinearLayout ... /->
 * <AutoShrinkTextViewFontSizeWrapper />
 * <TEXTVIEW ...(single line, full match parent width)>
 * <ASTVFSW />
 * <LL />
 */
public class AutoShrinkTextViewFontSizeWrapper extends LinearLayout {

    public AutoShrinkTextViewFontSizeWrapper(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        // get the DIRECT FIRST CHILD VIEW (!). It must be a TextView
        final View innerTextViewCandidate = getChildAt(0);
        if (innerTextViewCandidate == null) {
            throw new IllegalStateException("No child view found");
        }
        if (!(innerTextViewCandidate instanceof TextView)) {
            throw new IllegalStateException("Expected the first child view to be a TextView but is a " + innerTextViewCandidate.getClass());
        }
        final TextView textView = (TextView) innerTextViewCandidate;

        // The limits come from the TextView's own last layout, not from this wrapper.
        final int width = textView.getWidth(); // max width
        final int height = textView.getHeight(); // max height
        float size = textView.getTextSize(); // current size

        // An unspecified height lets the text wrap freely, so the measured height is what the text
        // actually needs at this size.
        textView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        int h = textView.getMeasuredHeight(); // current height (decrease until it fits the max height)

        final int textSizeMinimumSp = 10;
        while (h > height) { // we need to resize the font
            // Shrinks 1 px per pass. For example, 24 px text that overflows tries 23, 22 and so on
            // until it fits.
            size--; // reduce a bit the font size
            // The limit is compared against a pixel size, despite its name. Sizes below 10 px are
            // never applied, so text may still overflow.
            if (size < textSizeMinimumSp) {
                break;
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size); // size is in pixels

            // remeasure
            textView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            h = textView.getMeasuredHeight();
        }
    }
}
