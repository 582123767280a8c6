/*
 * Gathers static helpers for files under the app's data directory and external storage: path
 * builders for plugin and apk folders, UTF-8 text read and write, recursive capture and restore of
 * permission bits, recursive delete, MD5 hashing and a few lookups. The permission helpers work as
 * a pair. collectFileModes walks a tree and records each entry's path relative to the walked root
 * together with its octal mode. applyFileModes takes such an array and chmods the same relative
 * paths under another root. The path builders share one layout: a parent folder, then an optional
 * version folder, then the package name.
 */
package com.galtenor.kxqp.dialog;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.system.Os;
import android.system.StructStat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileUtils {

    private static final String logTag = "g";

    // region Util 拷贝文件工具类
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {

        // Reads in 8 KB chunks until read returns -1; both streams are closed here, so callers
        // must not use them afterwards.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        inputStream.close();
        outputStream.flush();
        outputStream.close();
    }
    // endregion Util 拷贝文件工具类

    // region Util 获取进程名
    public static final String getProcessName(Context context, int pid) {
        try {
            // Reads the NUL-separated command line of the process from /proc. readLine stops only
            // at a line break, so the whole content comes back, and trim also strips trailing NUL
            // characters since they sort below space. A missing process or an empty file ends in
            // the catch and returns null.
            File file = new File("/proc/" + pid + "/" + "cmdline");
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                return reader.readLine().trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    // endregion Util 获取进程名

    // region Path 存放64位插件信息文件夹
    public static File getPluginDir(Context context) {
        // The cache folder's parent is the app's data directory, so this points at a gameplugins
        // folder beside cache.
        return new File(getCacheParentDir(context) + File.separator + "gameplugins");
    }
    // endregion Path 存放64位插件信息文件夹

    // region Path 获得64位插件文件内容信息文件
    public static String getPluginPath(Context context, int version, String packageName) {
        // Example: version 3 and package "p" give <data dir>/gameplugins/3/p; version 0 leaves out
        // the version folder and gives <data dir>/gameplugins/p.
        String path = getCacheParentDir(context) + File.separator + "gameplugins" + File.separator;
        if (version == 0) {
            path += packageName;
        } else {
            path += version + File.separator + packageName;
        }
        return path;
    }
    // endregion Path 获得64位插件文件内容信息文件

    // region Path 获得缓存文件夹
    public static File getCacheParentDir(Context context) {
        return context.getCacheDir().getParentFile();
    }
    // endregion Path 获取缓存文件夹

    // region Path 梯子共享文件夹64位文件
    public static String getExternalPluginPath(Context context, int version, String packageName) {
        String path = null;
        // Returns null when external storage is not mounted, so callers must check for null.
        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (mounted) {
            File fileParent = context.getExternalFilesDir(null);
            // The parent of the external files folder is the app's own folder on external storage,
            // so gameplugins sits beside files there.
            path = fileParent.getParent() + File.separator + "gameplugins" + File.separator;

            if (version == 0) {
                path += packageName;
            } else {
                path += version + File.separator + packageName;
            }
        }
        return path;
    }
    // endregion Path 梯子共享文件夹64位文件

    // region Path 梯子共享文件夹apk
    public static String getExternalApkPath(Context context, int version, String packageName) {
        String path = null;
        boolean mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (mounted) {
            File fileParent = context.getExternalFilesDir(null);
            // Same layout as the external plugin path, but under an apk folder.
            path = fileParent.getParent() + File.separator + "apk" + File.separator;

            if (version == 0) {
                path += packageName;
            } else {
                path += version + File.separator + packageName;
            }
        }
        return path;
    }
    // endregion Path 梯子共享文件夹apk

    // region FileText 读文件文本
    public synchronized static String readFileText(String sdCardPath) {
        // Synchronized on the class, so concurrent reads through this method run one at a time.
        String text = "";

        File file = new File(sdCardPath);
        if (file.exists()) {
            try (InputStream instream = new FileInputStream(file)) {
                InputStreamReader inputreader = new InputStreamReader(instream, "UTF-8");
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                //分行读取
                while ((line = buffreader.readLine()) != null) {
                    // Lines are joined without their line breaks, so multi-line content comes back
                    // as a single line.
                    text += line;
                }
            } catch (Exception e) {
                Log.d(logTag, "getAppListFileContent: Exception = " + text);
                e.printStackTrace();
                text = "";
            }
        }

        // An empty file, a missing file and a read failure all return null rather than an empty
        // string.
        return text.length() == 0 ? null : text;
    }
    // endregion FileText 读文件文本

    //region FileMode 获得文件权限
    public static JSONArray getFileModes(File fileParent) {
        // Passes the root's own absolute path as base, so the root is recorded with an empty path
        // and its children with paths such as "/sub/file".
        return collectFileModes(fileParent, fileParent.getAbsolutePath());
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static JSONArray collectFileModes(File fileParent, String base) {
        JSONArray arrayMode = new JSONArray();
        String currentPath = fileParent.getAbsolutePath();
        if (fileParent.exists()) {
            JSONObject objMode = new JSONObject();
            try {
                StructStat stat = Os.stat(currentPath);
                // Keeps the low 12 bits, which hold the permission, setuid, setgid and sticky
                // bits, and drops the file type. Example: a regular file with mode 0100644 keeps
                // 0644 and is stored as the string "644".
                int mode = stat.st_mode & 0xfff;
                // Strips base to get the relative path; String.replace removes every occurrence of
                // base, not only the leading one.
                currentPath = currentPath.replace(base, "");
                objMode.put("file", currentPath);
                objMode.put("mode", String.format("%o", mode));

                Log.d(logTag, String.format("Utils/getPermission:thread(%s) absolutePath(%s)",
                        Thread.currentThread().getName(), fileParent.getAbsolutePath()));
                arrayMode.put(objMode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Results list a parent first, then each child's subtree in listFiles order, which is not
        // sorted.
        if (fileParent.isDirectory()) {
            File[] files = fileParent.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    // Each child's array is copied into this one entry by entry.
                    JSONArray arrayChildMode = collectFileModes(files[i], base);
                    for (int j = 0; j < arrayChildMode.length(); j++) {
                        arrayMode.put(arrayChildMode.optJSONObject(j));
                    }
                }
            }
        }
        return arrayMode;
    }
    //endregion FileMode 获得文件权限

    // region FileMode 获得文件后缀的权限
    public static JSONArray getFileModesWithSuffix(File fileParent, String suffix) {
        return collectFileModesWithSuffix(fileParent, fileParent.getAbsolutePath(), suffix);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static JSONArray collectFileModesWithSuffix(File fileParent, String base, String suffix) {
        JSONArray arrayMode = new JSONArray();
        String currentPath = fileParent.getAbsolutePath();
        // Only entries whose path ends with suffix are recorded, but directories are descended
        // whatever their name, so matching files deep in the tree are still found.
        if (fileParent.exists() && currentPath.endsWith(suffix)) {
            JSONObject objMode = new JSONObject();
            try {
                StructStat stat = Os.stat(currentPath);
                int mode = stat.st_mode & 0xfff;
                currentPath = currentPath.replace(base, "");
                objMode.put("file", currentPath);
                objMode.put("mode", String.format("%o", mode));

                arrayMode.put(objMode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (fileParent.isDirectory()) {
            File[] files = fileParent.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    JSONArray arrayChildMode = collectFileModesWithSuffix(files[i], base, suffix);
                    for (int j = 0; j < arrayChildMode.length(); j++) {
                        arrayMode.put(arrayChildMode.optJSONObject(j));
                    }
                }
            }
        }
        return arrayMode;
    }
    // endregion FileMode 获得文件后缀的权限

    // region FileMode 设置文件权限
    public static void applyFileModes(File fileParent, JSONArray arrayModes) {
        // A null array does nothing.
        if (arrayModes == null) {
        } else {
            int i = 0;
            int num = arrayModes.length();
            while (i < num) {
                JSONObject objMode = arrayModes.optJSONObject(i);
                try {
                    // Joins the stored relative path under the given root. Stored paths begin with
                    // a separator, so the result has a doubled separator, which still names the
                    // same file.
                    String abPath = fileParent.getAbsolutePath() + File.separator + objMode.optString("file");
                    File file = new File(abPath);
                    Log.d(logTag, String.format("Utils/chmod:thread(%s) file(%s) exist(%s)",
                            Thread.currentThread().getName(), file.getAbsolutePath(), file.exists()));
                    if (file.exists()) {
                        // Parses the octal string back to an integer, for example "644" to 420,
                        // the value chmod takes. Entries whose file no longer exists are skipped,
                        // and a bad entry is logged without stopping the loop.
                        Os.chmod(abPath, Integer.parseInt(objMode.optString("mode"), 8));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i++;
            }
        }
    }
    // endregion FileMode 设置文件权限

    // region FileText 写进文件
    public static boolean writeFileText(String sdCardPath, String str) {
        boolean result = false;
        // Writes to a ".tem" sibling first and renames it onto the target, so the target is
        // replaced in one step rather than rewritten in place.
        String tmp = sdCardPath + ".tem";
        File file = new File(tmp);
        try {
            // A leftover temporary file from an earlier write is deleted; otherwise the parent
            // folders are created.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            } else {
                file.delete();
            }
            file.createNewFile();
            try (OutputStream outstream = new FileOutputStream(file)) {
                OutputStreamWriter outputreader = new OutputStreamWriter(outstream, "UTF-8");
                BufferedWriter bufwriter = new BufferedWriter(outputreader);
                bufwriter.write(str);
                // Closing the writer flushes its buffer to the file before the rename.
                bufwriter.close();
            }

            // True only once the written file stands under the target name.
            result = file.renameTo(new File(sdCardPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    // endregion FileText 写进文件

    public static void deleteRecursively(File fileOrDirectory) {
        Log.d(logTag, String.format("Utils/deleteFile:thread(%s) file(%s)",
                Thread.currentThread().getName(), fileOrDirectory.getAbsolutePath()));
        // Children are removed before their folder because delete only removes empty directories.
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            for (int loop = 0; loop < files.length; loop++) {
                deleteRecursively(files[loop]);
            }
            fileOrDirectory.delete();
        } else {
            if (fileOrDirectory.exists()) {
                fileOrDirectory.delete();
            }
        }
    }

    // region Md5 获取文件md5
    public static String getFileMd5(String path) {
        // A null or empty path gives null, as do a missing file and any read or digest error.
        if (path == null || path.length() == 0) {
            return null;
        }
        File file = new File(path);
        if (file.exists()){
            byte[] buffer = new byte[1024];
            int numRead;
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                try (FileInputStream fis = new FileInputStream(file)) {
                    while ((numRead = fis.read(buffer,0,1024)) != -1){
                        digest.update(buffer,0,numRead);
                    }
                }
                byte[] bytes = digest.digest();
                StringBuffer result = new StringBuffer();
                for (int i=0;i < bytes.length;i++){
                    // Adding 0x100 forces three hex digits and substring(1) drops the first, so
                    // each byte becomes exactly two lowercase digits; for example byte 0x0a gives
                    // "10a", then "0a".
                    result.append(Integer.toString((bytes[i] & 0xff) + 0x100,16).substring(1));
                }
                return result.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null ;
        }
    }
    // endregion Md5 获取文件md5


    private static boolean isEmulatedStorage() {
        // Storage counts as emulated when the external storage path contains "emulated".
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        return path.contains("emulated") ;
    }

    //    .GOOGLE_MARKET,隐藏谷歌商店
    public static String getGoogleMarketDir(Context context) {
        // Uses the name without a dot on emulated storage and with a leading dot otherwise. It
        // then switches back to the undotted name when either of two packages is installed with
        // one of two version codes. The second package is only queried when the first is not
        // installed.
        boolean emulated = isEmulatedStorage() ;
        Log.d(logTag, "getGoogleMarket: " + emulated);

        String dir = "GOOGLE_MARKET";
        if(!emulated) {
            dir = ".GOOGLE_MARKET";
        }

        PackageManager packageManager = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = packageManager.getPackageInfo("com.mibelor.gspace", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi == null) {
            try {
                pi = packageManager.getPackageInfo("com.mibelor.gospace", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (pi != null) {
            if (pi.versionCode == 540 || pi.versionCode == 539) {
                dir = "GOOGLE_MARKET";
            }
        }
        return dir;
    }


    public static String getDataDirPath(Context context) {
        // The parent of the files folder is the app's data directory.
        return context.getFilesDir().getParent();
    }

    /**
     * 应用自身的数据存储路径
     * @param context
     * @return
     */
    public static String getPrivateDataPath(Context context){
        // Returns the same path as getDataDirPath.
        return getDataDirPath(context) ;
    }
}
