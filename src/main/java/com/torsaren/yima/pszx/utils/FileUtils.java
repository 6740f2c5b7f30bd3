package com.torsaren.yima.pszx.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static file helpers for recompressing an image to JPEG and deleting a file or a folder tree.
 */
public class FileUtils {
    /**
     * 把 srcPath 的图片压缩成 JPEG 存到 newPath，返回新文件
     */
    public static File compressFile(String srcPath, String newPath) {
        File newFile = new File(newPath);
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
        // If the source cannot be decoded, the path is returned without writing anything, so the
        // file may not exist.
        if (bitmap == null) {
            return newFile;
        }
        try (FileOutputStream out = new FileOutputStream(newFile)) {
            // Always writes JPEG at quality 80, whatever the source format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newFile;
    }

    /**
     * 删除文件，或文件夹及其内容
     */
    public static void DeleteFile(File file) {
        // listFiles returns null for a plain file, which ends the recursion. Children are deleted
        // first because a non-empty folder cannot be deleted.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                DeleteFile(child);
            }
        }
        file.delete();
    }
}
