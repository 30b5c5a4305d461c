package com.bridatix.asp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.pcw.util.DebugLog;

/**
 * Shrinks the text size of the first child TextView until the text fits the height
 * of this layout without its padding.
 * <p/>
 * You have just to put your TextView in this layout and you will have the font auto size.
 * <LinearLayout ... /->
 * <AutoShrinkTextViewFontSizeWrapper />
 * <TEXTVIEW ...(single line, full match parent width)>
 * <ASTVFSW />
 * <LL />
 */
public class AutoShrinkTextViewFontSizeWrapperModified extends LinearLayout {

    public AutoShrinkTextViewFontSizeWrapperModified(final Context context, final AttributeSet attrs) {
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

        // Uses this layout's measured size minus padding, unlike the TextView's own size in the
        // unmodified wrapper.
        final int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight(); // max width (without padding)
        final int height = getMeasuredHeight() - getPaddingBottom() - getPaddingTop(); // max height (without padding)
        float size = Math.abs(textView.getTextSize()); // current size
        DebugLog.logError("CHS", "size : " + size);

        // Starting at MAX_VALUE forces at least one pass, so the current size is applied and
        // measured before any shrinking.
        int h = Integer.MAX_VALUE; // current height (decrease until it fits the max height)

        // Shrinking is skipped entirely when no height is available yet. The loop runs until the
        // text fits or the size reaches zero.
        while (height > 0 && h > height && size > 0) { // we need to resize the font

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size); // size is in pixels
            DebugLog.logError("CHS", "textView.getTextSize() : " + textView.getTextSize());

            // remeasure
            textView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
            h = textView.getMeasuredHeight();

            // Steps of 0.1 px cost one remeasure each. Going from 20 px to 18 px takes about 20
            // passes, and float rounding makes the sizes inexact.
            size -= 0.1F; // reduce a bit the font size
        }
    }
}
