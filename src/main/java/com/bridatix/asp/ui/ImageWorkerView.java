/*
 * An ImageView that takes ref-counted bitmaps from an image worker and holds one reference to the
 * bitmap it displays. setImageDrawable is overridden to drop that reference whenever a drawable
 * wrapping a different bitmap is set. A finalizer releases a reference still held at collection.
 * Each new bitmap, rotation or frame change rebuilds the image matrix: it rotates and, when
 * fitToView is set, scales and centres the image. The first onDraw records the canvas's maximum
 * bitmap size, which is reported as the target size. An optional mode dims the image while it is
 * touched.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bridatix.asp.util.bitmap.ImageWorker;
import com.bridatix.asp.util.bitmap.RefCountedBitmap;

public class ImageWorkerView extends ImageView implements ImageWorker.ImageWorkerClient {
	/**
	 * When true, the image is scaled to cover the padded area and centred. The longer side
	 * overflows and is cropped.
	 */
	private boolean fitToView = false;
	private int rotation = 0;
	private boolean dimOnTouch = false;
	/**
	 * Null until the first onDraw, so getTargetSize returns null before the view has drawn once.
	 */
	private Point maxBitmapSize = null;
	private Integer placeholderResId;
	/**
	 * The single reference this view holds. It is taken through setCurrentBitmap and released when
	 * replaced or finalized.
	 */
	private RefCountedBitmap currentBitmap = null;

	public ImageWorkerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageWorkerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/* (non-Javadoc)
	 * @see com.bridatix.asp.util.bitmap.ImageWorker.ImageWorkerClient#setBitmap(com.bridatix.asp.util.bitmap.RefCountedBitmap, int)
	 */
	@Override
	public final void setBitmap(RefCountedBitmap bitmap, int rotation) {
		// The reference is taken first so that the overridden setImageDrawable, reached through
		// setImageBitmap, finds the same bitmap and keeps it rather than releasing it. The bitmap
		// argument must be non-null.
		setCurrentBitmap(bitmap);
		this.rotation = rotation;
		setImageBitmap(bitmap.getBitmap());
		updateImageMatrix();
	}

	private void setCurrentBitmap(RefCountedBitmap bitmap) {
		// Passing the held bitmap again changes nothing, so the count is not raised twice.
		// Otherwise the old reference is released before the new one is acquired.
		if (bitmap != currentBitmap) {
			if (currentBitmap != null) {
				currentBitmap.release();
			}
			currentBitmap = bitmap;
			if (currentBitmap != null) {
				currentBitmap.acquire();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (maxBitmapSize == null) {
			maxBitmapSize = new Point(canvas.getMaximumBitmapWidth(), canvas.getMaximumBitmapHeight());
		}
	}

	/* (non-Javadoc)
	 * @see com.bridatix.asp.util.bitmap.ImageWorker.ImageWorkerClient#clear()
	 */
	@Override
	public final void clear() {
		rotation = 0;
		// Goes through the override with null, which releases the held reference.
		setImageDrawable(null);
		if (placeholderResId != null) {
			setImageResource(placeholderResId);
		}
	}

	private void updateImageMatrix() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}

		RectF dims = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		// A drawable with a zero dimension leaves the previous matrix in place.
		if (dims.width() == 0 || dims.height() == 0) {
			return;
		}

		Matrix matrix = new Matrix();
		if (rotation != 0) {
			/*
			 * Rotate, then shift the rotated bounds back so they start at the origin.
			 */
			matrix.setRotate(rotation);
			// After mapRect, dims holds the rotated bounds. Rotating a 200x100 image by 90 gives
			// left -100, top 0, right 0 and bottom 200. The translate by (100, 0) then places it
			// at the origin with size 100x200, and that size feeds the fit below.
			matrix.mapRect(dims);
			matrix.postTranslate(-dims.left, -dims.top);
		}

		if (fitToView) {
			int w = getWidth() - getPaddingLeft() - getPaddingRight();
			int h = getHeight() - getPaddingTop() - getPaddingBottom();
			if (w > 0 && h > 0) {
				float scale = 1.0f;
				float xOffset = 0.0f;
				float yOffset = 0.0f;
				// The image is relatively wider, so its height is fitted and the width is centred.
				// A 200x100 image in a 100x100 area gets scale 1 and xOffset -50, cropping 50
				// pixels per side.
				if (dims.width() * h > w * dims.height()) {
					scale = (float) h / dims.height();
					xOffset = 0.5f * (w - scale * dims.width());
				} else {
					scale = (float) w / dims.width();
					yOffset = 0.5f * (h - scale * dims.height());
				}
				matrix.postScale(scale, scale);
				// Adding 0.5 before the int cast rounds non-negative offsets to the nearest whole
				// pixel.
				matrix.postTranslate((int) (xOffset + 0.5f), (int) (yOffset + 0.5f));
			}
		}
		setImageMatrix(matrix);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		// Layout size changes alter the fit, so the matrix is recomputed each time the frame is
		// set.
		updateImageMatrix();
		return changed;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		RefCountedBitmap ccB = null;
		// The reference is kept only when the new drawable wraps exactly the held bitmap. Null or
		// any other drawable releases it.
		if (currentBitmap != null && drawable instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) drawable).getBitmap();
			if (b != null && currentBitmap.getBitmap() == b) {
				ccB = currentBitmap;
			}
		}
		setCurrentBitmap(ccB);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (currentBitmap != null) {
			// Uses the finalizer-specific release for a view collected while it still held a
			// reference.
			currentBitmap.releaseInFinalizer();
			currentBitmap = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!dimOnTouch) {
			return super.onTouchEvent(event);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Tints the image with semi-transparent black while pressed or moving. Up or cancel
			// restores it with a fully transparent filter.
			setColorFilter(0x80000000);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setColorFilter(0);
			break;
		}
		return super.onTouchEvent(event);
	}

	/* (non-Javadoc)
	 * @see com.bridatix.asp.util.bitmap.ImageWorker.ImageWorkerClient#getTargetSize()
	 */
	@Override
	public final Point getTargetSize() {
		return maxBitmapSize;
	}
}
