/*
 * createFile points the static updateFile at update/<name>.apk on external storage and creates the
 * folder, but not the file itself; UpdateIntentService then writes to that path.
 */
package com.torsaren.yima.pszx.utils;

import android.os.Environment;

import java.io.File;

/**
 * 新版本安装包的保存位置
 */
public class FileUtil {
    public static File updateFile;

    public static void createFile(String name) {
        File updateDir = new File(Environment.getExternalStorageDirectory(), "update");
        updateDir.mkdirs();
        updateFile = new File(updateDir, name + ".apk");
    }
}
