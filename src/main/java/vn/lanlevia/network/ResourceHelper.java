/*
 * Static image helpers. They set up the shared disk image cache and request manager on first use,
 * and read a drawable's pixel size without decoding its pixels. They also draw a bitmap into a new
 * ARGB_8888 bitmap, either stretched to a given size or clipped to a circle.
 */
package vn.lanlevia.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.v4.util.Pair;

import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;
import com.captechconsulting.captechbuzz.model.images.RequestManager;

import vn.lanlevia.utils.Logger;

public class ResourceHelper {
	private static final String TAG = ResourceHelper.class.getSimpleName(); 
	
	/**
	 * Both singletons are initialized together on first call with the application context, so
	 * callers can pass any Context without an activity being kept by the cache.
	 */
	public static ImageCacheManager getImageCacheManager(Context context) {
		ImageCacheManager imageCacheManager = ImageCacheManager.getInstance();
        //Make sure the image cache and request manager are initialized
        if (!imageCacheManager.isInitialized()) {
            RequestManager.init(context.getApplicationContext());

            // Disk cache limit of 30 * 1024 * 1024 = 31,457,280 bytes, storing images as PNG with
            // quality 100.
            imageCacheManager.init(context.getApplicationContext(),
                    "image_cache",
                    30/* MB */* 1024 * 1024,
                    Bitmap.CompressFormat.PNG,
                    100,
                    ImageCacheManager.CacheType.DISK);
        }
        
        return imageCacheManager;
	}
	
	/**
	 * Returns a raw Pair of (width, height); if decoding fails, BitmapFactory sets both to -1.
	 */
	public static Pair getDrawableSize(Context context, int resId) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are read, so no pixel memory is allocated and decodeResource returns
        // null here.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        return new Pair<>(options.outWidth, options.outHeight);
	}

    public static Bitmap getRoundedShape(Bitmap src, int targetSize) {
        Logger.e(TAG, "Source: " + src.getWidth() + "x" + src.getHeight() + " Target: " + targetSize + "x" + targetSize);
        Bitmap output = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Path p = new Path();
        // For targetSize 100, the centre is (49.5, 49.5) and the radius is 100 / 2 - 2 = 48, so
        // the circle spans 1.5 to 97.5 on each axis and everything outside it stays transparent.
        float radius = (targetSize - 1) / 2f;
        p.addCircle(radius, radius, Math.min(targetSize, targetSize) / 2f - 2, Path.Direction.CCW);

        canvas.clipPath(p);
        // The whole source is stretched to the square before clipping, so a non-square source is
        // distorted rather than cropped.
        canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, targetSize, targetSize), null);
        return output;
    }

    public static Bitmap getScaledImage(Bitmap src, int toWidth, int toHeight) {
        Logger.e(TAG, "Source: " + src.getWidth() + "x" + src.getHeight() + " Target: " + toWidth + "x" + toHeight);
        Bitmap output = Bitmap.createBitmap(toWidth, toHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(output);
        // Stretches the full source into the target rectangle without keeping its aspect ratio.
        c.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, toWidth, toHeight), null);
        return output;
    }
}
