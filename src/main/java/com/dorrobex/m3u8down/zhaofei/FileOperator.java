package com.dorrobex.m3u8down.zhaofei;

import java.io.File;

public class FileOperator {

    /**
     * Size of a file, or of a folder with all it holds, in MB; 0 when missing.
     */
    public static double getDirSize(File file) {
        if (!file.isDirectory()) {
            return file.length() / 1024.0 / 1024.0;
        }
        double size = 0;
        for (File child : file.listFiles()) {
            size += getDirSize(child);
        }
        return size;
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void deleteFile(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
