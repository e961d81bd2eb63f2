/*
 * Reads the EXIF orientation tag from an image file and turns a bitmap to match it with a rotation
 * or mirror matrix. The value from getExifOrientation is meant to be passed to rotateBitmap. On
 * failure, each method falls back to a harmless default: normal orientation, or the bitmap it was
 * given.
 */
package vn.lanlevia.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

public class ExifUtil {
	public static Bitmap rotateBitmap(int orientation, Bitmap bitmap) {
		// Normal orientation, and any code not handled below, returns the same bitmap object with
		// no copy.
		if (orientation == ExifInterface.ORIENTATION_NORMAL) {
			return bitmap;
		} else {
			Matrix matrix = new Matrix();
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate(-90);
				break;
			// Transverse is a -90 degree turn followed by a horizontal mirror. Transpose uses +90
			// instead.
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			default:
				return bitmap;
			}

			try {
				Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				// The source bitmap is recycled once the new one exists, so callers must keep only
				// the returned bitmap.
				bitmap.recycle();
				return bmRotated;
			} catch (Throwable e) {
				e.printStackTrace();
				// On any failure, including running out of memory, the original bitmap comes back
				// unrecycled.
				return bitmap;
			}
		}
	}

	public static int getExifOrientation(String filepath) {
		ExifInterface exif;
		// Stays normal if the file can't be read or has no tag, so rotateBitmap then leaves the
		// image alone.
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try {
			exif = new ExifInterface(filepath);
			orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (Throwable e) {
		}
		return orientation;
	}
}
