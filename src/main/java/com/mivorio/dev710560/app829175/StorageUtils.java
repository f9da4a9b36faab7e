/*
 * Checks the external storage state. A read-only mount or an absent card gives false, since only
 * MEDIA_MOUNTED counts.
 */
package com.mivorio.dev710560.app829175;

import android.os.Environment;

final class StorageUtils {

    private StorageUtils() {
    }

    static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
