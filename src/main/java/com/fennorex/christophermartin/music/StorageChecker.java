package com.fennorex.christophermartin.music;

import android.os.Environment;

/**
 * Tells whether external storage, where the audio cache lies, can be used.
 */
public final class StorageChecker {
    private StorageChecker() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
