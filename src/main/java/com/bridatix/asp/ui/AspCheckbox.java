/*
 * Adds the extra space given by a dimension resource between the check box and its label, and
 * keeps the current label when instance state is restored.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.samsung.android.sdk.samsunglink.R;

public class AspCheckbox extends CheckBox {

	public AspCheckbox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AspCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getCompoundPaddingLeft() {
		// getDimension returns pixels as a float; the sum is truncated to int.
		return (int) (super.getCompoundPaddingLeft() + getResources().getDimension(R.dimen.do_not_show_again_checkbox_to_text_padding));
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// Read before the superclass restores state, so the same text can be applied again
		// afterwards.
		final CharSequence text = getText();
		super.onRestoreInstanceState(state);
		// Keep the current text instead of any text restored by the superclass.
		setText(text);
	}

}
