package io.util;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Keeps a cache folder under its size limit by deleting its oldest files first.
 */
public final class CacheTrimmer {
    static final long MAX_CACHE_BYTES = 50L * 1024 * 1024;

    private CacheTrimmer() {
    }

    public static void trim(File dir) {
        File[] files = dir == null ? null : dir.listFiles(File::isFile);
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > MAX_CACHE_BYTES; i++) {
            long size = files[i].length();
            if (files[i].delete()) {
                total -= size;
            }
        }
    }
}
