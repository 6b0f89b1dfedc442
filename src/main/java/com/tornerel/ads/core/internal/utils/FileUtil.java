/*
 * Reads and writes whole files as UTF-8 text; readFile and HttpClient both drain their streams
 * through readAll.
 */
package com.tornerel.ads.core.internal.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

    /**
     * The file's text as UTF-8, or null when it is missing or can't be read.
     */
    public static String readFile(File file) {
        // isFile is false for a directory as well as for a missing path, so both give null.
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads 8 KB at a time until read returns -1. It doesn't close the stream, so the caller
     * remains responsible for closing it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Creates dir when missing.
     */
    public static void writeFile(String content, File dir, String fileName, boolean append)
            throws IOException {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // With append set to true the text goes after the existing bytes; with false it replaces
        // the file's content.
        try (OutputStream out = new FileOutputStream(new File(dir, fileName), append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
