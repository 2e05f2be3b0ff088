/*
 * Saves and locates the app's image and video files. Thumbnails live in a "thumb" folder under the
 * app cache directory, keyed by name with a ".jpg" suffix, while captures and recordings go to
 * "capture" and "record" folders under a "doorbell" folder on shared external storage. Both saving
 * paths go through saveBitmap, which writes a full-quality JPEG and reports the file's absolute
 * path, or null on failure; directories are created on demand at each call.
 */
package com.solvodor.zrt.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.solvodor.lib.util.Checks;
import com.solvodor.lib.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaStorage {
    public static boolean saveThumbnail(Context context, Bitmap bitmap, String imageName) {
        File dir = context.getCacheDir();
        File thumb = new File(dir, "thumb");
        if (!thumb.exists()) {
            thumb.mkdirs();
        }
        String absolutePath = thumb.getAbsolutePath();
        // Success means saveBitmap returned a path; the thumbnail is found later by passing the
        // same imageName to getThumbnailFile.
        return saveBitmap(bitmap, absolutePath, imageName + ".jpg") != null;
    }

    public static File getThumbnailFile(Context context, String thumbName) {
        File dir = context.getCacheDir();
        File thumb = new File(dir, "thumb");
        if (!thumb.exists()) {
            thumb.mkdirs();
        }
        thumb = new File(thumb, thumbName + ".jpg");
        // Returns null rather than a File when no thumbnail of that name has been saved; the
        // folder is still created as a side effect.
        if (!thumb.exists()){
            return null;
        }
        return thumb;
    }

    public static String saveCapture(Bitmap bmp, String uid) {
        long now = System.currentTimeMillis();
        // The name is the UID plus the current time in milliseconds, e.g. "ABC_1700000000000.jpg".
        String fileName = uid + "_" + now + ".jpg";
        String captureDirectory = getMediaDir("capture");
        return saveBitmap(bmp, captureDirectory, fileName);
    }

    private static String saveBitmap(Bitmap bmp, String dirPath, String fileName) {
        // Rejects a missing directory and recycled or zero-sized bitmaps before touching the file
        // system, returning null.
        if (Checks.isEmptyString(dirPath) || bmp == null || bmp.isRecycled()
                || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            return null;
        }
        FileOutputStream fileOutputStream = null;
        File file = null;
        String path = null;
        try {
            file = new File(dirPath, fileName);
            if (!file.exists()) {
                Logger.debug("create file " + fileName);
                file.createNewFile();
            }
            // Opening the stream truncates any existing file of the same name, so an earlier image
            // there is overwritten.
            fileOutputStream = new FileOutputStream(file);
            boolean result = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            Logger.debug(result + " compress bitmap to file " + file.getAbsolutePath());
            path = file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed here on every path once it was opened, whether or not writing
            // threw.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /**
     * Returns null when external storage is not mounted or the file cannot be created.
     */
    public static String createRecordFile(String uid) {
        String recordDir = getMediaDir("record");
        if (recordDir == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        // Same naming scheme as captures, with ".mp4"; the file is created empty and its path
        // returned for the caller to fill.
        String fileName = uid + "_" + now + ".mp4";
        File file = new File(recordDir, fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return file.getAbsolutePath();
    }

    private static String getMediaDir(String mediaName) {
        String externalDoorbellDir = getExternalDoorbellDir();
        String mediaDir = null;
        // A null or empty doorbell directory, which comes from unmounted storage, makes the result
        // null.
        if (!Checks.isEmptyString(externalDoorbellDir)) {
            File dir = new File(externalDoorbellDir, mediaName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            mediaDir = dir.getAbsolutePath();
        }
        return mediaDir;
    }

    private static String getExternalDoorbellDir() {
        String doorbellDir = null;
        String state = Environment.getExternalStorageState();
        // Only a mounted state gives a directory; any other state leaves the result null.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
        } else {
            String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            File file = new File(externalDir, "doorbell");
            if (!file.exists()) {
                file.mkdirs();
            }
            doorbellDir = file.getAbsolutePath();
        }
        return doorbellDir;
    }

    public static String getCaptureDir() {
        return getMediaDir("capture");
    }

    public static String getRecordDir() {
        return getMediaDir("record");
    }
}
