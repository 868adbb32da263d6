/*
 * Creates uniquely named image files and clears them again. Temporary and camera files go in fixed
 * folders under external storage, whose paths are computed once when the class loads, while app
 * files go in the app's internal files directory. Each creator makes its folder if it is missing,
 * asks File.createTempFile for a fresh name, and marks the file for deletion when the VM exits.
 * removeTempFiles later empties both external folders.
 */
package com.welrolor.mommedowns.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

@SuppressLint("WorldReadableFiles")
public class Utility {

    static final String IMG_FILE_PREFIX = "fg";
    private static final String folderName = "MomMeDown";

    /**
     * Read once at class load, so the paths do not follow later storage changes; appFolder is this
     * path plus "MomMeDown", and tmpPicFolder adds "tmpPic" below that.
     */
    public final static String extStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    public final static String appFolder = extStoragePath + File.separator + folderName;
    public final static String cameraFolder = appFolder + File.separator + "Camera";
    public final static String tmpPicFolder = appFolder + File.separator + "tmpPic";
    static final String PNG_FILE_SUFFIX = ".png";
    static final String JPEG_FILE_SUFFIX = ".jpg";

    static final String CAMERA_FILE_PREFIX = "CAMERA";

    /**
     * Creates a temporary file in the temp picture folder.
     * @return the created file, or null if it could not be created
     */
    public static File makeTempFile(String suffix) {
        // An empty or null suffix falls back to ".jpg".
        if (TextUtils.isEmpty(suffix))
            suffix = JPEG_FILE_SUFFIX;
        File mediaStorageDir = new File(Utility.tmpPicFolder);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("Temp File Manager", "Required media storage does not exist");
                // Callers must check for null, which also comes back when createTempFile throws.
                return null;
            }
        }

        // createTempFile needs a prefix of at least three characters, and "fg" plus the
        // millisecond clock always meets that. It adds its own random part, so two calls in the
        // same millisecond still get different names.
        String timeStamp = String.format("%s%d",IMG_FILE_PREFIX, System.currentTimeMillis());
        File tempImg = null;
        try {
            tempImg = File.createTempFile(timeStamp, suffix, mediaStorageDir);
            // deleteOnExit only acts when the VM shuts down normally; removeTempFiles deletes
            // these files explicitly.
            tempImg.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tempImg;
    }

    public static File makeTempJPGFile() {
        return makeTempFile(JPEG_FILE_SUFFIX);
    }

    public static File makeTempPNGFile() {
        return makeTempFile(PNG_FILE_SUFFIX);
    }

    public static File makeCameraOutputFile() {
        File mediaStorageDir = new File(Utility.cameraFolder);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("CameraOutputFileManager", "Required media storage does not exist");
                return null;
            }
        }

        String timeStamp = String.format("%s%d",CAMERA_FILE_PREFIX, System.currentTimeMillis());
        File tempImg = null;
        try {
            tempImg = File.createTempFile(timeStamp, JPEG_FILE_SUFFIX, mediaStorageDir);
            tempImg.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tempImg;
    }

    /**
     * Only the files inside the two folders are removed; the folders themselves stay, so later
     * calls can reuse them.
     */
    public static void removeTempFiles() {
        File tmpFolder = new File(Utility.tmpPicFolder);
        File cameraFolder = new File(Utility.cameraFolder);

        removeFolder(tmpFolder);
        removeFolder(cameraFolder);

    }

    private static void removeFolder(File folder) {
        if (folder.exists() && folder.isDirectory()) {
            String[] children = folder.list();
            // Only direct children are deleted; File.delete fails on a non-empty subdirectory, and
            // that result is ignored.
            for (int i = 0; i < children.length; i++) {
                new File(folder, children[i]).delete();
            }
        }
    }

    public static File makeAppJPGFile(Context context) {
        return makeAppFile(context, Utility.JPEG_FILE_SUFFIX);
    }

    public static File makeAppFile(Context context, String suffix) {
        if (TextUtils.isEmpty(suffix))
            suffix = JPEG_FILE_SUFFIX;
        // These files live in app-private storage, not in the external folders, so removeTempFiles
        // does not touch them.
        File mediaStorageDir = context.getFilesDir();
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("Temp File Manager", "Required media storage does not exist");
                return null;
            }
        }

        String timeStamp = String.format("%s%d",IMG_FILE_PREFIX, System.currentTimeMillis());
        File tempImg = null;
        try {
            tempImg = File.createTempFile(timeStamp, suffix, mediaStorageDir);
            tempImg.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return tempImg;
    }
}
