/*
 * An EditText that reports three events to one optional listener: a Back key press seen before the
 * input method handles it, a touch that ends, and any window focus change. Each hook calls the
 * listener only if one is set, then hands the event to the normal EditText handling.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

public class CSoftkeyEditText extends EditText {

	private OnEditKeyClickListener listener;

	public interface OnEditKeyClickListener {
		void onBackKey();
		void onTouchUp();
		void onFocusChanged();
	}
	
	public CSoftkeyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CSoftkeyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-down half of Back is reported, so one press gives one onBackKey call; the
		// result still comes from super.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (listener != null)
					listener.onBackKey();
				break;
			}
		}
		return super.onKeyPreIme(keyCode , event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (listener != null)
				listener.onTouchUp();
			break;
		}
		return super.onTouchEvent(event);
	}
	
	public final void setOnEditKeyClickListener(OnEditKeyClickListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Called both when focus is gained and when it is lost, and the listener is not told
		// which.
		if (listener != null)
			listener.onFocusChanged();
	}
}
