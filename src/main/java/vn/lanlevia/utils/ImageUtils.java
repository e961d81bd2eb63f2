/*
 * Shows a remote image in an ImageView through the app's shared image cache manager. A cached
 * bitmap is set at once. Otherwise a request is started, and its listener sets the bitmap when it
 * arrives. A null or empty URL does nothing.
 */
package vn.lanlevia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;

import vn.lanlevia.network.ResourceHelper;

public class ImageUtils {
	public static void loadImageFromURL(Context context, String url, ImageView imageView) {
		if (url == null || url.length() == 0) {
			return;
		}

		ImageCacheManager manager = ResourceHelper.getImageCacheManager(context);
		if (manager.hasBitmap(url)) {
			imageView.setImageBitmap(manager.getBitmap(url));
		} else {
			// The view is filled later, on the listener's callback, so it may change after this
			// method returns.
			manager.getImage(url, new ImageLoaderHandler(context, url, imageView));
		}
	}

	private static class ImageLoaderHandler implements ImageLoader.ImageListener {
		private Context mContext;
		private String mUrl;
		private ImageView mImageView;

		public ImageLoaderHandler(Context context, String url, ImageView imageView) {
			mContext = context;
			mUrl = url;
			mImageView = imageView;
		}

		@Override
		public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
			Logger.e("ImageUtils", "onResponse: " + isImmediate);
			Bitmap bitmap = response.getBitmap();
			// Volley may call onResponse right away with a null bitmap while the load is still
			// pending. Only a real bitmap replaces the view's image.
			if (bitmap != null) {
				mImageView.setImageBitmap(bitmap);
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// On error the view keeps whatever image it already had.
			Logger.e("ImageUtils", "onErrorResponse");
		}
	}
}
