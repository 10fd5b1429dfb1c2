/*
 * Walks the app's cache directory recursively and deletes each entry whose last-modified time is
 * older than the given number of days. Errors while listing or deleting are swallowed, so a
 * failure only ends the pass over that directory.
 */
package com.torrorex.calculythm.editor;

import android.content.Context;

import java.io.File;
import java.util.Date;
import java.util.Objects;

public class CacheCleaner {

    public static void clearOldCache(Context context, int daysThreshold) {
        // Cache dizinini al
        File cacheDir = context.getCacheDir();
        deleteExpiredFiles(cacheDir, daysThreshold);
    }

    /**
     * Returns how many entries were removed, including those in subdirectories; a null or
     * non-directory argument returns 0.
     */
    private static int deleteExpiredFiles(File file, int daysThreshold) {
        int deleted = 0;
        if (file != null && file.isDirectory()) {
            File[] children;
            try {
                // listFiles returns null on an I/O error; requireNonNull turns that into an
                // exception, and the catch then skips the directory.
                children = Objects.requireNonNull(file.listFiles());
            } catch (Exception ignored) {
                return 0;
            }
            try {
                for (File child : children) {
                    if (child.isDirectory()) {
                        // Children are cleared first so that an expired directory left empty can
                        // then be deleted, because File.delete fails on a non-empty directory.
                        deleted += deleteExpiredFiles(child, daysThreshold);
                    }

                    // Eğer son değişiklik tarihi belirtilen gün sayısından daha eskiyse, sil
                    if (child.lastModified() < new Date().getTime() - (long) daysThreshold * 24 * 60 * 60 * 1000) {
                        // The cutoff is now minus days times 86,400,000 ms, so 7 days gives
                        // 604,800,000 ms; the long cast keeps that product from overflowing int.
                        // An entry is counted only when delete reports success.
                        if (child.delete()) {
                            deleted++;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return deleted;
    }
}
