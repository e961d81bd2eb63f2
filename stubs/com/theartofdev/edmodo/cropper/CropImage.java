/*
 * Stand-in for CropImage of the Android-Image-Cropper library, which no registry serves: the four
 * calls the app makes, over Android's own camera and gallery pickers and permission checks.
 */
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.InputStream;

public final class CropImage {

    private CropImage() {
    }

    /**
     * Opens a chooser of the gallery and the camera; the camera writes to the capture file.
     */
    public static void startPickImageActivity(Activity activity, String title, int requestCode) {
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
        gallery.setType("image/*");
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, getCaptureImageOutputUri(activity));
        Intent chooser = Intent.createChooser(gallery, title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});
        activity.startActivityForResult(chooser, requestCode);
    }

    /**
     * The picked image: the result's data, else the camera's capture file.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        if (data != null && data.getData() != null
                && !MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction())) {
            return data.getData();
        }
        return getCaptureImageOutputUri(context);
    }

    public static boolean isExplicitCameraPermissionRequired(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the storage permission is missing and the image cannot be read without it.
     */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            return stream == null;
        } catch (Exception e) {
            return true;
        }
    }

    private static Uri getCaptureImageOutputUri(Context context) {
        return Uri.fromFile(new File(context.getExternalCacheDir(), "pickImageResult.jpeg"));
    }
}
