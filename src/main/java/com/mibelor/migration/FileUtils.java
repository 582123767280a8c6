/*
 * Records and restores Unix permission bits as JSON, packs and unpacks directory trees as zip
 * archives, reads and writes UTF-8 text, hashes files with MD5 and builds working directory paths
 * under the app's data directory. listPermissions and addToZip both skip anything matched by
 * isIgnoredPath, so permission records and archive contents exclude the same paths.
 * listPermissions stores paths relative to a root, and applyPermissions joins them back onto a
 * base directory. It skips entries whose files do not exist, so permissions take effect only when
 * applied after the files are in place, for example after unzipArchive. Permission calls use
 * android.system.Os from API 21 and reach libcore's Os instance by reflection below that.
 */
package com.mibelor.migration;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileUtils {

    /**
     * Walks the tree depth-first and returns one flat array, with the starting file first and then
     * each child's subtree in listFiles order. Each element is {"file": path with rootPath
     * removed, "mode": octal string}. Only children are checked against isIgnoredPath, so a
     * matching start file is still recorded. A failed stat drops that one entry, but its directory
     * is still descended.
     */
    public static JSONArray listPermissions(File file, String rootPath) {

        Log.d("Utils", String.format("Utils/getPermission:thread(%s) file(%s)", Thread.currentThread().getName(), file.getAbsolutePath()));

        JSONArray permissions = new JSONArray();

        String path = file.getAbsolutePath();

        if (file.exists()) {
            JSONObject permission = new JSONObject();

            try {

                int mode = getFileMode(path);

                // Keeps the permission, setuid, setgid and sticky bits and drops the file-type
                // bits; e.g. a regular file's st_mode 0100644 becomes 0644 and is stored as "644".
                mode = mode & 07777;

                // String.replace removes every occurrence of rootPath, not only a leading one.
                permission.put("file", path.replace(rootPath, ""));
                permission.put("mode", String.format("%o", mode));

                permissions.put(permission);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (file.isDirectory()) {
            // listFiles gives null on an I/O error, and then nothing beneath this directory is
            // recorded.
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {

                    File f = files[i];

                    if (f != null && !isIgnoredPath(f.getAbsolutePath())) {

                        JSONArray p = listPermissions(f, rootPath);
                        for (int j = 0; j < p.length(); j++) {
                            permissions.put(p.optJSONObject(j));
                        }

                    }

                }
            }
        }

        return permissions;
    }


    /**
     * Plain substring test on the whole absolute path, so any path with a parent folder named e.g.
     * "cachedata" also matches.
     */
    public static boolean isIgnoredPath(String path) {
        return path.contains("realm") || path.contains("cache");
    }

    /**
     * Each entry's mode is parsed as octal and applied to base path + separator + recorded "file".
     * A failing entry is logged and the loop continues, so one bad record does not stop the rest.
     * A null array does nothing.
     */
    public static void applyPermissions(File file, JSONArray permissions) {

        if (permissions != null) {

            int len = permissions.length();

            for (int i = 0; i < len; i++) {

                JSONObject permission = permissions.optJSONObject(i);

                String path = file.getAbsolutePath() + File.separator + permission.optString("file");

                try {
                    // Radix 8 reverses the "%o" formatting of listPermissions; e.g. "755" parses
                    // to 493.
                    chmodCompat(path, Integer.parseInt(permission.optString("mode"), 8));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * A path that does not exist is logged and skipped rather than reported as an error, so stale
     * permission records are harmless.
     */
    private static void chmodCompat(String path, int mode) throws ErrnoException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {

        boolean exist = new File(path).exists();

        if (!exist) {
            Log.d("Utils", String.format("Utils/chmodCompatible:thread(%s) path(%s) exist(%s) ignore", Thread.currentThread().getName(), path, exist));
            return;
        }

        Log.d("Utils", String.format("Utils/chmodCompatible:thread(%s) path(%s) exist(%s)", Thread.currentThread().getName(), path, exist));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Os.chmod(path, mode);
        } else {
            // Before API 21 the platform Os instance is only reachable through libcore via reflection
            Class clazz = Class.forName("libcore.io.Libcore");
            Field field = clazz.getDeclaredField("os");
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }

            // The field is static, hence get(null).
            Object os = field.get(null);

            // The platform's chmod takes (String, int), so the lookup asks for the primitive type.
            Method chmod = os.getClass().getMethod("chmod", String.class, int.class);
            chmod.invoke(os, path, mode);
        }
    }

    /**
     * Returns the raw st_mode including file-type bits; listPermissions masks it with 07777.
     */
    private static int getFileMode(String path) throws ErrnoException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            return Os.stat(path).st_mode;

        } else {
            Class clazz = Class.forName("libcore.io.Libcore");
            Field field = clazz.getDeclaredField("os");
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }

            Object os = field.get(null);

            // The stat result's st_mode is read as a field by reflection, made accessible when
            // needed.
            Object stat = os.getClass().getMethod("stat", String.class).invoke(os, path);

            Field mode = stat.getClass().getDeclaredField("st_mode");

            if (!mode.isAccessible()) {
                mode.setAccessible(true);
            }

            return mode.getInt(stat);
        }
    }

    /**
     * Any exception, including a failed parent mkdirs or createNewFile, is logged and yields
     * false.
     */
    public static boolean writeText(String path, String config) {

        // Writes to a ".tem" sibling first and renames it over the target, so a reader never sees
        // a half-written file. True only once the target was replaced.
        String temPath = path + ".tem";

        File file = new File(temPath);
        try {

            // Parent directories are only created when no stale ".tem" exists; an existing one is
            // deleted so the new content starts from an empty file.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            } else {
                file.delete();
            }

            file.createNewFile();

            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {

                BufferedWriter bufferedWriter = new BufferedWriter(writer);
                bufferedWriter.write(config);
                // Closing the BufferedWriter pushes its buffered characters to disk before the
                // rename; the try-with-resources close that follows is then redundant but
                // harmless.
                bufferedWriter.close();
            }

            // If renameTo fails it returns false and the ".tem" file stays behind, to be deleted
            // by the next call.
            return new File(temPath).renameTo(new File(path));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lines are joined without their separators, so a file holding "a\nb" reads as "ab". A missing
     * or empty file gives null, never "". Read errors propagate as IOException.
     */
    public static String readText(String path) throws IOException {

        String result = "";

        File file = new File(path);
        if (file.exists()) {

            try (InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {

                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
            }
        }

        return result.length() == 0 ? null : result;

    }

    /**
     * A single file becomes one entry named after it. For a directory, its children become
     * top-level entries, so the folder's own name does not appear in the archive. dest is created
     * or overwritten, and the stream is closed even on failure.
     */
    public static void zipPath(String src, String dest) throws IOException {

        Log.d("Utils", String.format("Utils/zip:thread(%s) src(%s)", Thread.currentThread().getName(), src));

        ZipOutputStream out = null;

        try {

            File zipFile = new File(dest);

            File srcFile = new File(src);

            out = new ZipOutputStream(new FileOutputStream(zipFile));

            if (srcFile.isFile()) {
                addToZip(out, srcFile, "");
            } else {

                File[] files = srcFile.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        addToZip(out, files[i], "");
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Wrapping keeps the IOException type for callers while adding this method's stack to
            // the cause.
            throw new IOException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * path is the entry-name prefix, growing by the directory name plus "/" at each level; e.g.
     * zipping src containing a/b.txt yields entry "a/b.txt". Only files get entries, so empty
     * directories are not stored. Ignored paths are skipped with everything below them.
     */
    private static void addToZip(ZipOutputStream zipOutputStream, File fileOrDirectory, String path) throws IOException {

        if (FileUtils.isIgnoredPath(fileOrDirectory.getAbsolutePath())) {
            Log.d("Utils", String.format("Utils/zipFileOrDirectory:thread(%s) fileOrDirectory(%s) ignore", Thread.currentThread().getName(), fileOrDirectory.getAbsolutePath()));
            return;
        } else {
            Log.d("Utils", String.format("Utils/zipFileOrDirectory:thread(%s) fileOrDirectory(%s)", Thread.currentThread().getName(), fileOrDirectory.getAbsolutePath()));
        }

        FileInputStream fileInputStream = null;

        try {

            if (!fileOrDirectory.isDirectory()) {

                final int BUFFER = 4096;

                byte[] data = new byte[BUFFER];

                int count;

                fileInputStream = new FileInputStream(fileOrDirectory);

                ZipEntry zipEntry = new ZipEntry(path + fileOrDirectory.getName());

                zipOutputStream.putNextEntry(zipEntry);

                // Copies the file into the current entry in 4 KB chunks; closeEntry must follow
                // before the next putNextEntry.
                while ((count = fileInputStream.read(data)) != -1) {
                    zipOutputStream.write(data, 0, count);
                }
                zipOutputStream.closeEntry();
            } else {
                File[] files = fileOrDirectory.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {

                        addToZip(zipOutputStream, files[i], path + fileOrDirectory.getName() + "/");
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates outputDir, then writes each entry under it after resolveEntryFile checks the target.
     * The first I/O failure aborts the whole extraction, and files already written stay in place.
     * Existing files with the same names are overwritten.
     */
    public static void unzipArchive(String archive, String outputDir) throws IOException {

        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(archive);

            Enumeration e = zipfile.entries();
            new File(outputDir).mkdirs();

            for (; e.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) e.nextElement();

                String entryName = entry.getName();

                Log.d("Utils", String.format("Utils/unzipOld:thread(%s) entryName(%s)", Thread.currentThread().getName(), entryName));

                InputStream in = null;
                OutputStream out = null;
                try {

                    if (entry.isDirectory()) {
                        String name = entry.getName();
                        // Directory entry names end in "/", which is dropped before the directory
                        // is created.
                        name = name.substring(0, name.length() - 1);
                        File f = resolveEntryFile(outputDir, name);
                        f.mkdirs();
                    } else {
                        // Parent folders are created for both "\" and "/" separators, so archives
                        // written with either style unpack into subdirectories.
                        int index = entryName.lastIndexOf("\\");
                        if (index != -1) {
                            File df = resolveEntryFile(outputDir, entryName.substring(0, index));
                            df.mkdirs();
                        }
                        index = entryName.lastIndexOf("/");
                        if (index != -1) {

                            File df = resolveEntryFile(outputDir, entryName.substring(0, index));
                            df.mkdirs();

                        }

                        // Every target, including directories and parents above, passes through
                        // resolveEntryFile, so no write happens outside outputDir.
                        File f = resolveEntryFile(outputDir, entry.getName());
                        Log.d("Utils", String.format("Utils/unzipOld:thread(%s) f(%s) exist(%s)", Thread.currentThread().getName(), f.getAbsolutePath(), f.exists()));


                        in = zipfile.getInputStream(entry);
                        out = new FileOutputStream(f);

                        int c;
                        byte[] by = new byte[1024];
                        while ((c = in.read(by)) != -1) {
                            out.write(by, 0, c);
                        }
                        out.flush();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    throw new IOException(ex);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {

                }
            }
        }
    }


    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. With outputDir "/d/out",
     * the name "../x" resolves to "/d/x", which fails the prefix test and throws. The separator in
     * the prefix stops "/d/outside" from passing as inside "/d/out".
     */
    private static File resolveEntryFile(String outputDir, String name) throws IOException {
        String basePath = new File(outputDir + File.separator).getCanonicalPath();
        File f = new File(outputDir + File.separator + name);
        String path = f.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!path.equals(basePath) && !path.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + name);
        }
        return f;
    }

    /**
     * Returns the parent of the app's external files directory while external storage is mounted,
     * otherwise null.
     */
    public static String getExternalRootDir(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return context.getExternalFilesDir(null).getParent();
        }
        return null;
    }

    /**
     * Version 0 omits the version level; e.g. version 0 gives <data>/gameplugins/pkg, while
     * version 3 gives <data>/gameplugins/3/pkg.
     */
    public static String getPluginDir(Context context, int version, String packageName) {
        String pluginDir = context.getFilesDir().getParent() + File.separator + "gameplugins" + File.separator;
        if (version == 0)
            pluginDir += packageName;
        else
            pluginDir += version + File.separator + packageName;

        return pluginDir;
    }

    /**
     * Streams the file in 1 KB reads into an MD5 digest and returns 32 lowercase hex characters.
     * An unavailable algorithm is rethrown as IOException.
     */
    public static String md5Hex(File file) throws IOException {

        byte[] buffer = new byte[1024];
        int numRead = 0;
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new IOException(e);
        }

        try (FileInputStream inputStream = new FileInputStream(file)) {

            while ((numRead = inputStream.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, numRead);
            }
        }

        byte[] array = digest.digest();
        StringBuffer hexString = new StringBuffer();
        for (int j = 0; j < array.length; ++j) {
            // Adding 0x100 forces three hex digits, and dropping the first keeps a leading zero;
            // e.g. byte 0x0A gives 266, "10a", then "0a".
            hexString.append(Integer.toString((array[j] & 0xFF)
                    + 0x100, 16).substring(1));
        }

        return hexString.toString();
    }


    /**
     * Unlike getPluginDir there is no special case for version 0; it gives <data>/apps/0/pkg.
     */
    public static String getAppDir(Context context, int version, String packageName) {

        String appDir = context.getFilesDir().getParent() + File.separator + "apps" + File.separator;

        appDir += version + File.separator + packageName;

        return appDir;
    }

    /**
     * Prefers an existing "base0" folder and otherwise uses "base1", creating it and the app
     * directory as needed.
     */
    public static String getBaseDir(Context context, int version, String packageName) {
        String appDir = getAppDir(context, version, packageName);
        File pluginBase = new File(appDir);
        pluginBase.mkdirs();
        File base = new File(pluginBase, "base0");
        if (!base.exists()) {
            base = new File(pluginBase, "base1");
        }
        base.mkdirs();
        // Execute for all users lets other processes traverse into the base directory.
        base.setExecutable(true, false);
        return base.getAbsolutePath();
    }

    /**
     * Makes the file readable by all users and marks each existing ancestor executable, so others
     * can traverse to it. The walk stops at the first missing parent or at a top-level system
     * directory.
     */
    public static void makeAccessible(File file) {

        file.setReadable(true, false);

        File parent = file.getParentFile();
        // The pattern matches exactly "/", "/data", "/data/data", "/data/app" and "/data/user", so
        // these directories are never changed.
        while (parent != null && parent.exists() && !parent.getAbsolutePath().matches("\\/(data(\\/data|\\/app|/user)?)?")) {
            parent.setExecutable(true, false);
            parent = parent.getParentFile();
        }
    }

    /**
     * Copies in 8 KB chunks and then closes both streams, so callers must not use either stream
     * afterwards. If a read or write throws, neither stream is closed here.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {

        byte[] chunk = new byte[8192];

        int readCount;

        while ((readCount = input.read(chunk)) != -1) {
            output.write(chunk, 0, readCount);
        }

        input.close();

        output.flush();

        output.close();
    }


}
