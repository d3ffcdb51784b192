/*
 * Only MEDIA_MOUNTED counts, so read-only or absent external storage returns false.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import android.os.Environment;

public class StorageHelper {
    /**
     * @return true when external storage, where the audio cache lives, is mounted.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
