/*
 * Measures a file, or a directory with everything beneath it, in bytes, then divides by 1024 once
 * for each unit step above bytes and rounds to two decimals; a directory that cannot be listed
 * adds nothing.
 */
package com.brinerex.hedaplatform.unity;

import java.io.File;

/**
 * 文件大小。
 */
public class FileUtil {
    /** 文件或目录（含子目录）的大小，sizeType 为单位（1 B，2 KB，3 MB，4 GB），保留两位小数 */
    public static double getFileOrFilesSize(String filePath, int sizeType) {
        double size = getSize(new File(filePath));
        for (int i = 1; i < sizeType; i++) {
            size /= 1024;
        }
        // For example, 1234567 bytes with sizeType 3 is divided twice to give 1.17737..., which
        // times 100 rounds to 118, so the result is 1.18.
        return Math.round(size * 100) / 100.0;
    }

    private static long getSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getSize(f);
            }
        }
        return size;
    }
}
