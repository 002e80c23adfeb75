/*
 * Lists the root paths of external storage. The primary volume comes first, and only when its
 * state is MEDIA_MOUNTED. After it come each readable directory under /storage except emulated and
 * self.
 */
package com.cc.utils;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class SDCardUtils {
    
    // 已挂载的外部存储根目录，内置存储在前，其余存储卡在后
    public static ArrayList<String> getExtSDCardPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        // 其余存储卡挂载在 /storage 下（emulated 与 self 是内置存储的别名）
        File[] volumes = new File("/storage").listFiles();
        // listFiles is null when /storage is missing or unreadable; the list then holds at most
        // the primary path and may be empty.
        if (volumes != null) {
            for (File volume : volumes) {
                String name = volume.getName();
                if (!name.equals("emulated") && !name.equals("self") && volume.isDirectory() && volume.canRead()) {
                    paths.add(volume.getAbsolutePath());
                }
            }
        }
        return paths;
    }
}
