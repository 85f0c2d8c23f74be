/*
 * Answers web-page file-input requests with a system chooser that picks existing media and may
 * also offer a camera capture. onShowFileChooser first makes sure the permissions from
 * getPhotoPermissions are granted, registering a listener on the activity when it has to ask.
 * showFileChooser then saves the page's callback and starts the chooser under
 * INPUT_FILE_REQUEST_CODE. For image capture, a MediaStore entry is inserted and its file path is
 * kept in mCameraPhotoPath. The activity must forward results to handleActivityResult, which
 * passes the picked URI or the camera path to the saved callback and then clears both fields.
 */
package com.lorvirio.alarmmobile.android.mobiletech;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.lorvirio.alarmmobile.android.tools.mobiletech.R;
import com.lorvirio.alarmmobile.core.util.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileManager implements MobileTechWebChromeClient.FileChooser {
    private static final String TIMESTAMP_PATTERN = "yyyyMMdd_HHmmss";
    private static final String IMAGE_FILE_NAME_PREFIX = "JPEG_";
    private static final String IMAGE_JPEG_EXTENSION = ".jpg";
    private static final String VIDEO_EXTENSION = ".mp4";
    private static final String FILE = "file:";

    private static final String MIME_TYPE_IMAGE_JPEG = "image/jpeg";

    private static final String MIME_TYPE_IMAGE_ANY = "image/*";
    private static final String MIME_TYPE_VIDEO_ANY = "video/*";

    /**
     * Ties the chooser result to this class; handleActivityResult ignores every other request
     * code.
     */
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Holds the "file:"-prefixed path of the MediaStore entry created for a capture. It is used
     * when the result carries no data URI.
     */
    private String mCameraPhotoPath;
    private ValueCallback<Uri[]> mFilePathCallback;

    private static final int CAMERA_STORAGE_PERMISSION_REQUEST_CODE = 2;
    private final MainActivity mActivity;

    public FileManager(MainActivity activity) {
        mActivity = activity;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning false lets the activity route the result elsewhere. It also covers a stray
        // result that arrives when no page callback is pending.
        if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) return false;

        Uri results = null;
        if (resultCode == Activity.RESULT_OK) {
            // A picked file comes back as the intent's data URI. A capture written to EXTRA_OUTPUT
            // has no data, so it falls back to the saved path.
            if (intent != null && intent.getData() != null) {
                results = intent.getData();
            } else if (mCameraPhotoPath != null) {
                results = Uri.parse(mCameraPhotoPath);
            }
        }

        if (results != null) {
            mFilePathCallback.onReceiveValue(new Uri[]{results});
        } else {
            // A cancel or an empty result still answers the page, with an empty selection.
            mFilePathCallback.onReceiveValue(new Uri[]{});
        }

        // Dropping the callback makes any later result with the same code return false.
        mFilePathCallback = null;
        // A later chooser without a camera capture must not return this photo.
        mCameraPhotoPath = null;
        return true;
    }

    /**
     * Kept in a field so the lambda can unregister itself by reference once its request code
     * arrives.
     */
    PermissionListener permissionListener;

    @Override
    public void onShowFileChooser(final Context context, final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
        String[] permissions = getPhotoPermissions();
        if (!mActivity.hasSystemPermissions(permissions)) {

            // Runs showFileChooser on any result for this request code, whether or not it was
            // granted. If permissions are still missing, createIntent returns null and only the
            // picker is offered.
            permissionListener = (requestCode, permissions1, grantResults) -> {
                if (requestCode == CAMERA_STORAGE_PERMISSION_REQUEST_CODE) {
                    mActivity.removePermissionListener(permissionListener);
                    showFileChooser(context, filePathCallback, fileChooserParams);
                }
            };
            mActivity.requestAndroidPermissions(CAMERA_STORAGE_PERMISSION_REQUEST_CODE, permissions);

            mActivity.addPermissionListener(permissionListener);
        } else {
            showFileChooser(context, filePathCallback, fileChooserParams);
        }
    }

    private String[] getPhotoPermissions() {
        // Only the camera permission is asked for when VersionUtils.isVersionAtLeast10 is true.
        // Otherwise storage-write permission is added.
        if(VersionUtils.isVersionAtLeast10()) {
            return new String[]{Manifest.permission.CAMERA};
        }
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private void showFileChooser(final Context context, final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
        // A still-pending earlier callback is answered with null before being replaced, so that
        // file input is released.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;

        List<String> acceptTypes = Arrays.asList(fileChooserParams.getAcceptTypes());
        // Only an accept type exactly equal to ".mp4" selects the video chooser. Every other list,
        // including an empty one, gets the image chooser.
        if (acceptTypes.contains(VIDEO_EXTENSION)) {
            createChooserIntent(MIME_TYPE_VIDEO_ANY, createVideoIntent(), R.string.video_chooser);
        } else {
            createChooserIntent(MIME_TYPE_IMAGE_ANY, createTakePictureIntent(context), R.string.image_chooser);
        }
    }

    private void createChooserIntent(String mimeType, Intent captureIntent, int chooserTitleResourceId) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType);
        // A null capture intent leaves the chooser with only the content picker.
        Intent[] initialIntents = captureIntent != null ? new Intent[]{captureIntent} : new Intent[0];

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER)
                .putExtra(Intent.EXTRA_INTENT, i)
                .putExtra(Intent.EXTRA_TITLE, mActivity.getString(chooserTitleResourceId))
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);

        mActivity.startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    private Intent createTakePictureIntent(Context context) {
        // Builds "JPEG_" plus a yyyyMMdd_HHmmss timestamp plus ".jpg". Locale.US keeps the digits
        // ASCII on every device locale.
        String name = getFileName(IMAGE_FILE_NAME_PREFIX) + IMAGE_JPEG_EXTENSION;
        return createIntent(context,
                name,
                MIME_TYPE_IMAGE_JPEG,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.ACTION_IMAGE_CAPTURE,
                MediaStore.MediaColumns.DATA);
    }

    private Intent createVideoIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    private Intent createIntent(Context context,
                                String displayName,
                                String mimeType,
                                Uri imageCollection,
                                String action,
                                String dataColumn) {
        // Without the permissions no MediaStore entry is created, and the chooser offers no
        // camera.
        if(!mActivity.hasSystemPermissions(getPhotoPermissions())) {
            return null;
        }

        ContentValues values = new ContentValues(2);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        ContentResolver resolver = context.getContentResolver();
        // The inserted row's URI becomes the EXTRA_OUTPUT target, so the camera app writes into
        // this entry.
        Uri imageUri = resolver.insert(imageCollection, values);
        String path = getCameraPath(resolver, imageUri, dataColumn);

        // Without a readable file path there is nothing for handleActivityResult to fall back on,
        // so the capture option is dropped.
        if (StringUtils.isNullOrEmpty(path)) {
            return null;
        }

        // createImageFile only makes sure the parent directory exists; it does not create the file
        // itself.
        if (createImageFile(path) == null) {
            return null;
        }

        // With the prefix, Uri.parse in handleActivityResult yields a file-scheme URI.
        mCameraPhotoPath = FILE + path;

        return new Intent(action).putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
    }

    private File createImageFile(String fileName) {
        File imageFile = new File(fileName);

        File parentDirectory = imageFile.getParentFile();
        if (parentDirectory != null) {
            // Null is returned only when the directory is missing and mkdirs fails. A File with no
            // parent passes through unchanged.
            if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
                return null;
            }
        }

        return imageFile;
    }

    private String getFileName(String prefix) {
        String timeStamp = new SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US).format(new Date());
        return prefix + timeStamp;
    }

    private String getCameraPath(ContentResolver resolver, Uri imageUri, String dataColumn) {
        // Reads the file path stored in the data column of the inserted media entry.
        Cursor cursor = resolver.query(imageUri, new String[]{dataColumn}, null, null, null);
        // A null cursor gives a null path, which createIntent treats as "no capture".
        if (cursor == null) return null;

        int columnIndex = cursor.getColumnIndexOrThrow(dataColumn);
        cursor.moveToFirst();

        String path = cursor.getString(columnIndex);

        cursor.close();
        return path;
    }
}
