/*
 * Lets a Unity game pick an image from the gallery, crop it and receive a file path. chooseImage
 * launches the picker. Its result in handleActivityResult sets outputUri and starts
 * CommonProxyActivity with the crop type, source URI and output URI. The crop result then sends
 * the path to Unity: directly below Android 10, or from Android 10 on after UploadPhoto re-encodes
 * the MediaStore image into app storage as photo0.jpg. outputUri is shared state: the crop step
 * reads the value set by the pick step, so the two results must arrive in that order on the same
 * instance.
 */
package com.android.zhuansan.common.image;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUploadManager {
    public static final String TAG = "ChooseImage";
    private static ImageUploadManager _instance;
    public static ImageUploadManager GetInstance() {
        if (null == _instance) {
            _instance = new ImageUploadManager();
        }
        return _instance;
    }

    /**
     * 调起系统相册
     */
    public void chooseImage(Activity act) {
        // Asks for JPEG content from the external images collection; the result comes back with
        // request code COMMON_PICKED_IMAGE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
        ActivityCompat.startActivityForResult(act, intent, Constant.COMMON_PICKED_IMAGE, null);
    }

    /**
     * Destination of the crop: a file URI under app storage below Android 10, or a MediaStore URI
     * from 10 on. It is set by the pick result and read by the crop result and by UploadPhoto.
     */
    public Uri outputUri;
    /**
     * 处理回调
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The finish broadcast goes out for every result, cancelled or unknown ones included,
        // before any checks.
        UnityPlayer.currentActivity.sendBroadcast(new Intent(Constant.ACTION_FINISH));
        Log.e(ImageUploadManager.TAG, "requestCode =" + requestCode + " , resultCode =" + resultCode);
        // Results that are not OK, such as the user backing out, trigger nothing further.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constant.COMMON_PICKED_IMAGE:

                    Log.e(ImageUploadManager.TAG, "requestCode =" + requestCode + " , resultCode =" + resultCode + "data =" + data);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // The crop output always overwrites photo0.jpg in the ClipPhoto folder of
                        // the app's external files directory.
                        String directoryPath = UnityPlayer.currentActivity.getExternalFilesDir("") + "/ClipPhoto/";
                        File pDirectory = new File(directoryPath);
                        if (pDirectory.mkdirs()) {
                            Log.e("PhotoUpload", "Directory not created");
                        }
                        outputUri = Uri.parse("file://" + directoryPath + "photo0.jpg");
                    } else {
                        outputUri = createImageMedia();
                    }
                    // If the result carries no URI, no crop is started and Unity hears nothing for
                    // this pick.
                    if (null != data.getData()) {
                        // URIs travel as strings in extras, and the type extra COMMON_CROP_IMAGE
                        // tells the proxy activity which action to perform.
                        Intent intent = new Intent(UnityPlayer.currentActivity, CommonProxyActivity.class);
                        intent.putExtra("type", Constant.COMMON_CROP_IMAGE);
                        intent.putExtra("srcUri", data.getData().toString());
                        intent.putExtra("outputUri", outputUri.toString());
                        UnityPlayer.currentActivity.startActivity(intent);
                    }

                    break;

                case Constant.COMMON_CROP_IMAGE:
                    // 裁剪之后的处理回调
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // Below Android 10 the crop wrote straight to the file URI, so its path is
                        // sent unchanged.
                        sendToUnity(outputUri.getPath());
                    } else {
                        // 10.0 及以上
                        UploadPhoto();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reuses an existing MediaStore row whose DATA column matches Pictures/<package>/IMG_CROP.jpg.
     * Otherwise it inserts a new JPEG row, setting RELATIVE_PATH from Android 10 and the absolute
     * DATA path before it. The insert can return null, and that null is passed on to the caller.
     */
    public static Uri createImageMedia() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + UnityPlayer.currentActivity.getPackageName() + File.separator + "IMG_CROP.jpg";
        Uri uri = GetImageContentUri(path);
        if (uri == null) {
            String relative = "Pictures" + File.separator + UnityPlayer.currentActivity.getPackageName();
            ContentValues values = new ContentValues();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, relative);
            } else {
                values.put(MediaStore.Images.Media.DATA, path);
            }
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_CROP.jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            return UnityPlayer.currentActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return uri;
    }

    /**
     * 根据图片的实际路径获取系统图库中的Uri
     *
     * @param path 实际路径
     * @return 系统图库Uri，找不到时为 null
     */
    private static Uri GetImageContentUri(String path) {
        String[] projection = new String[]{MediaStore.Images.Media._ID};
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Images.Media.DATA + "=? ";
        String[] selectionArgs = new String[]{path};
        Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                if (cursor.moveToFirst()) {
                    String id = cursor.getString(columnIndex);
                    return Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), id);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * @param act       上下文
     * @param sourceUri 要裁剪的图片 uri
     * @param outputUri 裁剪图片存放的uri
     */
    public void startPhotoCrop(Activity act, Uri sourceUri, Uri outputUri) {
        // The extras ask for a 3:4 aspect, allow scaling, and request JPEG output written to
        // outputUri rather than returned in the result. Read permission is granted on the source
        // URI so the cropping app can open it, and the result returns as COMMON_CROP_IMAGE.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.setDataAndType(sourceUri, "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 4);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true); // no face detection
        ActivityCompat.startActivityForResult(act, intent, Constant.COMMON_CROP_IMAGE, null);
    }

    /**
     * Decodes the cropped image and re-encodes it as photo0.jpg, overwriting the previous one. If
     * decoding or writing fails, it returns without notifying Unity.
     */
    private void UploadPhoto() {
        Bitmap bitmap = getBitmapFromUri(UnityPlayer.currentActivity, outputUri);
        if (null == bitmap) {
            return;
        }
        String directoryPath = UnityPlayer.currentActivity.getApplicationContext().getExternalFilesDir(null).getPath() + "/ClipPhoto/";
        String result = directoryPath + "photo0.jpg";
        File pDirectory = new File(directoryPath);
        if (pDirectory.mkdirs()) {
            Log.e("PhotoUpload", "Directory not created");
        }
        // save always uses JPEG quality 80, and the bitmap is not recycled here. Unity is told
        // about the file only when compress reports success.
        if (save(bitmap, new File(result), Bitmap.CompressFormat.JPEG, false)) {
            sendToUnity(result);
        }

    }

    private void sendToUnity(String newPath) {

        // Unity receives "1|" followed by the path, e.g. "1|/storage/.../ClipPhoto/photo0.jpg", on
        // the OnImagePickedCallback method of the AndroidPictureChoose object.
        UnityPlayer.UnitySendMessage("AndroidPictureChoose", "OnImagePickedCallback", "1|" + newPath);
    }

    /**
     * @param uri 照片路径uri
     * @return bitmap
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        // Decodes the full image from a read-only descriptor; any exception, such as an unreadable
        // URI, yields null. decodeFileDescriptor also returns null for data it cannot decode.
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Save bitmap
     *
     * @param src
     * @param file
     * @param format
     * @param recycle
     * @return
     */

    public boolean save(Bitmap src, File file, Bitmap.CompressFormat format, boolean recycle) {
        // Returns false for a null bitmap or on an IOException; otherwise it returns compress's
        // result at quality 80. FileOutputStream creates or truncates the file. The bitmap is
        // recycled only when asked and only if it is not already recycled.
        if (src == null) {
            return false;
        }
        boolean result = false;
        try {
            BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
            result = src.compress(format, 80, stream);
            stream.close();
            if (recycle && !src.isRecycled()) {
                src.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
