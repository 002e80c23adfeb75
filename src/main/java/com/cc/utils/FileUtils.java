/*
 * Recursive file-system helpers. deleteDir removes a tree depth first. copyFolder walks a source
 * tree, recreating each subfolder under the target and streaming each plain file through copyFile
 * in 8 KB chunks.
 */
package com.cc.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    
    // 删除文件夹及其中的一切
    public static boolean deleteDir(File dir) {
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion.
        // Children go first because a folder can only be deleted once it is empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
        // Only this top-level result is returned; a child that stayed behind leaves the folder
        // non-empty, so its delete returns false.
        return dir.delete();
    }
    
    // 把文件夹中的文件和子文件夹复制到目标文件夹
    public static void copyFolder(String from, String to) throws IOException {
        File[] files = new File(from).listFiles();
        if (files == null) {
            // Null means from is not a readable folder, so the copy fails loudly rather than
            // copying nothing.
            throw new IOException("无法读取 " + from);
        }
        // Created before the loop, so even an empty source leaves an existing target folder.
        new File(to).mkdirs();
        for (File file : files) {
            String target = to + "/" + file.getName();
            if (file.isDirectory()) {
                copyFolder(file.getPath(), target);
            } else {
                copyFile(file, target);
            }
        }
    }
    
    private static void copyFile(File from, String to) throws IOException {
        InputStream is = new FileInputStream(from);
        try {
            // Opened inside the outer try, so the input stream is still closed if the output
            // cannot be created.
            OutputStream os = new FileOutputStream(to);
            try {
                int n;
                byte[] b = new byte[1024 * 8];
                // read returns -1 at end of stream; each pass writes exactly the n bytes just
                // read.
                while ((n = is.read(b)) > 0) {
                    os.write(b, 0, n);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }
}
