/*
 * Reports free bytes on external storage.
 */
package com.dorvifen.util;

import android.os.Environment;
import android.os.StatFs;

public class FileUtils {
    public static long getAvailableSdCardBytes() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Cast to long first: 1,000,000 blocks of 4096 bytes overflows int.
        return (long)stat.getAvailableBlocks() * stat.getBlockSize();
    }
}
