/*
 * Decodes an image file into a Bitmap near a requested size. A bounds-only pass reads the raw
 * dimensions, computeInSampleSize turns them and an optional maximum into a BitmapFactory sample
 * factor, and a second pass decodes at that factor. For full-screen requests, a result still above
 * the maximum is shrunk further by resampleBitmap. The caller's Options object is mutated and
 * keeps the final inSampleSize and the raw outWidth/outHeight.
 */
package com.bridatix.asp.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.DebugLog;

import java.io.FileInputStream;
import java.io.InputStream;

public final class ImageResizer {

    private static final String LOG_TAG = "mfl_ImageResizer";

    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_CACHE;

    /**
     * Returns null if an Exception occurs while decoding. A first OutOfMemoryError triggers one
     * retry at double the sample size. A second one is rethrown, because catch (Exception) does
     * not catch Errors, and the finally block still closes the stream. A null maxSize means no
     * maximum applies.
     */
    public static Bitmap decodeSampledBitmapFromFile(String fileName, ImageInfo imageInfo, BitmapFactory.Options opt,
    		Point maxSize) throws OutOfMemoryError  {
    	
        if (logLevel.value() <= Log.VERBOSE) {
            DebugLog.logVerbose(LOG_TAG, "::decodeSampledBitmapFromFile:decoding bitmap from file " + fileName + " for imageInfo " + imageInfo);
        }
        
        Bitmap bitmap = null;
        InputStream imageStream = null;
        
        int reqHeight = imageInfo.getDesiredBitmapHeight();
        int reqWidth = imageInfo.getDesiredBitmapWidth();
		int maxWidth = 0;
		int maxHeight = 0;

        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            imageStream = new FileInputStream(fileName);
            // Bounds mode fills only opt.outWidth/outHeight and returns no pixels; the stream is
            // consumed, so the real decode opens the file again.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, opt);
            imageStream.close();

			if (maxSize != null) {
				maxWidth = maxSize.x;
				maxHeight = maxSize.y;
			}

			// Calculate inSampleSize
			opt.inSampleSize = computeInSampleSize(opt, reqWidth, reqHeight, maxWidth, maxHeight);

			// Decode bitmap with inSampleSize set
			opt.inJustDecodeBounds = false;
            
            imageStream = new FileInputStream(fileName);
            try {
                bitmap = BitmapFactory.decodeStream(imageStream, null, opt);
            } catch (OutOfMemoryError e) {
                DebugLog.logError(LOG_TAG, "OutOfMemoryError: file: " + fileName + "; reqWidth: " + reqWidth + "; reqHeight: " + reqHeight + 
                		", sample: " + opt.inSampleSize);
                // The stream is reopened because the failed decode consumed it; doubling sample 4
                // to 8 quarters the decoded pixel count.
                imageStream.close();
                imageStream = new FileInputStream(fileName);
            	int oldSampleSize = opt.inSampleSize;
				opt.inSampleSize *= 2;
				DebugLog.logInfo(LOG_TAG, "OutOfMemoryError: retry sample: " + oldSampleSize + "->" + opt.inSampleSize + ", file: " + fileName);
                try {
					bitmap = BitmapFactory.decodeStream(imageStream, null, opt);
                } catch (OutOfMemoryError e2) {
                    DebugLog.logError(LOG_TAG, "OutOfMemoryError: file2: " + fileName + "; reqWidth: " + reqWidth + "; reqHeight: " + reqHeight +
                    		", sample: " + opt.inSampleSize);
                	throw e2;
                }
            }
        } catch (Exception e) {
            DebugLog.logErrorWithThrowable(LOG_TAG, "Error when decoding bitmap", e);
            //make sure bitmap is null
            bitmap = null;
        } finally {
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (Exception e) {
                    //we don't care
                }
            }
        }

		// Sample factors are whole numbers, so a full-screen decode can still overshoot the
		// maximum. A copy of imageInfo carries the maximum as its desired size, so the caller's
		// object stays unchanged.
		if ((imageInfo.getThumbnailSize() == ImageInfo.ThumbnailSize.FULL_SCREEN) &&
				(bitmap != null) && (maxWidth > 0) && (maxHeight > 0) && ((bitmap.getWidth() > maxWidth) || (bitmap.getHeight() > maxHeight))) {
			if (logLevel.canLog(Log.DEBUG)) {
				DebugLog.logDebug(LOG_TAG, "bitmap too large! img: " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", max: " + maxWidth + "x"
						+ maxHeight);
			}

			ImageInfo resized = new ImageInfo(imageInfo);
			resized.setDesiredBitmapWidth(maxWidth);
			resized.setDesiredBitmapHeight(maxHeight);

			bitmap = ImageResizer.resampleBitmap(bitmap, resized);
		}
		
        return bitmap;
    }
    
    /**
     * Returns 1 when the raw image already fits the requested size. Otherwise it starts from the
     * ratio of the shorter raw side to its requested side, raises it until the sampled area is at
     * most twice the requested area, and, with a positive maximum, may replace it with a power of
     * two. Example: 4000x3000 raw, 2000x1500 requested, 1280x720 max: round(3000/1500)=2;
     * 12,000,000/4 is under 6,000,000; ceil(4000/1280)=4 and ceil(3000/720)=5 give 5, which is
     * raised to 8.
     */
    private static int computeInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int maxWidth, int maxHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

		int inSampleSize = 1;
		
		if ((height > reqHeight) || (width > reqWidth)) {
            // Calculate ratios of height and width to requested height and
            // width
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
		} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
		}
        
        // This offers some additional logic in case the image has a strange
        // aspect ratio. For example, a panorama may have a much larger
        // width than height. In these cases the total pixels might still
        // end up being too large to fit into memory. So we should be more
        // aggressive with sample down the image (=larger inSampleSize)
        
			float desiredArea = reqWidth * reqHeight * 2;

			float actualArea = width * height;

			// For 4000x3000 against 400x300, the factor starts at 10, and 12,000,000/100=120,000
			// is already under 240,000, so it stays 10.
			while ((actualArea / (inSampleSize * inSampleSize)) > desiredArea) {
                ++inSampleSize;
            }

			// Keep the decoded image within the maximum size, using a power of two
			if ((maxHeight > 0) && (maxWidth > 0)) {
				int marginSize = Math.max((int) Math.ceil((double) width / (double) maxWidth),
						(int) Math.ceil((double) height / (double) maxHeight));

				// The power of two applies only when fitting the maximum needs more than the
				// current factor; otherwise the larger factor stands.
				if (marginSize > inSampleSize) {
					inSampleSize = 1;

					while (inSampleSize < marginSize) {
						inSampleSize *= 2;
					}
				}
			}
        }

		return inSampleSize;
	}

    /**
     * Scales bm so its longer side equals the larger desired dimension, keeping the aspect ratio;
     * 1600x1200 with desired 800x600 gives percent 0.5 and 800x600. A bitmap whose longer side is
     * already at or below that size comes back unchanged. On success the input is recycled; on
     * OutOfMemoryError or a null result, the original is returned.
     */
    public static Bitmap resampleBitmap(Bitmap bm, ImageInfo imageInfo) {

		int cropWidth = Math.max(imageInfo.getDesiredBitmapWidth(), imageInfo.getDesiredBitmapHeight());
		int maxDimension = Math.max(bm.getWidth(), bm.getHeight());

		if (cropWidth < maxDimension) {
            float percent = (float) cropWidth / maxDimension;
            int scaledWidth;
            int scaledHeight;
            if (maxDimension == bm.getWidth()) {
                scaledWidth = cropWidth;
                scaledHeight = (int) (percent * bm.getHeight());
            } else {
                scaledWidth = (int) (percent * bm.getWidth());
                scaledHeight = cropWidth;
            }
            
            if ((scaledWidth > 0) && (scaledHeight > 0)) {
                Bitmap originalBitmap = bm;

                try {
                    bm = Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, false);
                    
                    if (bm != null) {
                        // The original is no longer needed once the scaled copy exists
                        originalBitmap.recycle();
                    } else {
                        bm = originalBitmap;
                    }
                    
                } catch (OutOfMemoryError ex) {
                    if (logLevel.value() <= Log.DEBUG) {
                        DebugLog.logDebugWithThrowable(LOG_TAG, "::resampleBitmap OutOfMemoryError request:" + imageInfo, ex);
                    }
                }
            }
			else if (logLevel.canLog(Log.DEBUG)) {
				DebugLog.logDebug(LOG_TAG, "::resampleBitmap: desired height/width not set! " + imageInfo.getDesiredBitmapWidth() + "x"
						+ imageInfo.getDesiredBitmapHeight());
			}
		}

		return bm;
	}
}
