/*
 * Moves a file or directory from this app to another app through a content provider, and restores
 * it on the receiving side. On the sending side, backupData checks the source path. A plain file
 * is opened read-only and its MD5 is stored on the request. A directory is zipped next to a JSON
 * permission listing, and both paths are stored on the request. The request is then sent as a
 * Bundle to the destination package's provider through the "method.recovery.data" call. On the
 * receiving side, recoveryData picks directory or file restore by migrationType, and every outcome
 * is a Bundle from createResultBundle.
 */
package com.mibelor.migration;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;

class DataMigrationImpl {

    /**
     * Used for the external root directory, the content resolver and the package manager on both
     * the sending and receiving sides.
     */
    private Context context;

    public DataMigrationImpl(Context context) {
        this.context = context;
    }

    /**
     * The result is either a failure Bundle with code 0 for an empty or missing path, or whatever
     * the destination provider returns for the backed-up request.
     */
    public Bundle backupData(MigrationData.MigrationRequest request) throws RemoteException, IOException {
        Log.d("DataMigrationImpl", String.format("DataMigrationImpl/backupData:thread(%s) migrationInfo(%s)", Thread.currentThread().getName(), request.toString()));
        String srcPath = request.srcPath;
        if (TextUtils.isEmpty(srcPath)) {
            // Code 0 marks failure here and in the restore methods, 1 marks success and 2 marks an
            // unreachable provider.
            return createResultBundle(0, "srcPath can not be null", null);
        }
        File file = new File(srcPath);
        if (file.exists()) {
            if (file.isDirectory()) {
                // backupDir fills backupDataPath and backupPermissionPath on the request before it
                // is sent, so the call order here matters.
                backupDir(file, request);
                return requestRecoveryDir(request);
            } else {
                // backupFile attaches the open descriptor and the hash to the request, which the
                // receiver later reads and checks.
                backupFile(file, request);
                return requestRecoveryData(request);
            }
        } else {
            return createResultBundle(0, String.format("srcPath(%s) is not exist", file.getAbsolutePath()), null);

        }

    }

    private void backupFile(File file, MigrationData.MigrationRequest request) throws IOException {
        // The descriptor, not a path, carries the file content, so the receiver can read a file it
        // could not open by name.
        ParcelFileDescriptor pFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        String md5 = FileUtils.md5Hex(file);
        Log.d("DataMigrationImpl", String.format("DataMigrationImpl/backupFile:thread(%s) srcFile length(%s)", Thread.currentThread().getName(), file.length()));
        request.parcelFileDescriptor = pFileDescriptor;
        request.fileMd5 = md5;
    }

    /**
     * Sends the request Bundle to the destination provider and always releases the client
     * afterwards, even when the call throws. Below API 17 no call is made and null is returned.
     */
    private Bundle requestRecoveryData(MigrationData.MigrationRequest request) throws RemoteException {
        Log.d("DataMigrationImpl", String.format("DataMigrationImpl/requestRecoveryData:thread(%s) migrationInfo(%s)", Thread.currentThread().getName(), request.toString()));
        Bundle bundle = request.toBundle();
        Bundle resultBundle = null;
        ContentProviderClient client = getDataMigrationProviderClient(context, request.destPackageName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (client != null) {
                try {
                    resultBundle = client.call("method.recovery.data", null, bundle);
                } finally {
                    client.release();
                }
            } else {
                resultBundle = createResultBundle(2,
                        String.format("%s provider is null", request.destPackageName), null);
            }
        }
        return resultBundle;
    }

    /**
     * The zip and JSON names come from the hash of the source's absolute path. For example, a
     * source whose path hashes to 12345 gives data_12345.zip and permission_12345.json, so backing
     * up the same directory again reuses the same two names.
     */
    private void backupDir(File file, MigrationData.MigrationRequest request) throws IOException {
        Log.d("DataMigrationImpl", String.format("DataMigrationImpl/backupDir:thread(%s) migrationInfo(%s)", Thread.currentThread().getName(), request.toString()));
        File externalDataDirFile = new File(FileUtils.getExternalRootDir(context));
        Log.d("DataMigrationImpl", String.format("DataMigrationImpl/backupDir:thread(%s) externalDataDirFile(%s)", Thread.currentThread().getName(), externalDataDirFile.getAbsolutePath()));
        File dataFile = new File(externalDataDirFile.getAbsolutePath(), "data_" + file.getAbsolutePath().hashCode() + ".zip");
        File permissionFile = new File(externalDataDirFile.getAbsolutePath(), "permission_" + file.getAbsolutePath().hashCode() + ".json");
        // Old outputs with the same names are deleted first so the new zip and listing never mix
        // with a previous run.
        if (externalDataDirFile.exists()) {
            if (dataFile.exists()) {
                dataFile.delete();
            }
            if (permissionFile.exists()) {
                permissionFile.delete();
            }
        } else {
            // When the external directory is missing, no stale outputs can exist, so only
            // directory creation is attempted.
            File parentFile = externalDataDirFile.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
        }
        // The listing is taken with the source root as the base path, so entries can later be
        // applied under a different root on the receiving side.
        JSONArray permissionArray = FileUtils.listPermissions(file, file.getAbsolutePath());
        FileUtils.writeText(permissionFile.getAbsolutePath(), permissionArray.toString());
        FileUtils.zipPath(file.getAbsolutePath(), dataFile.getAbsolutePath());
        // Passing ownerOnly false makes both files readable by every user, so the destination app,
        // running under another UID, can open them by the paths sent in the request.
        dataFile.setReadable(true, false);
        permissionFile.setReadable(true, false);
        request.backupDataPath = dataFile.getAbsolutePath();
        request.backupPermissionPath = permissionFile.getAbsolutePath();
        Log.d("DataMigrationImpl", String.format("DataMigrationImpl/backupDir:thread(%s) finish", Thread.currentThread().getName()));
    }

    /**
     * Behaves exactly like requestRecoveryData, including the null result below API 17 and code 2
     * when no provider is found.
     */
    public Bundle requestRecoveryDir(MigrationData.MigrationRequest request) throws RemoteException {
        Log.d("DataMigrationImpl", String.format("DataMigrationImpl/requestRecoveryDir:thread(%s) migrationInfo(%s)", Thread.currentThread().getName(), request.toString()));
        Bundle bundle = request.toBundle();
        Bundle resultBundle = null;
        ContentProviderClient client = getDataMigrationProviderClient(context, request.destPackageName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (client != null) {
                try {
                    resultBundle = client.call("method.recovery.data", null, bundle);
                } finally {
                    client.release();
                }
            } else {
                resultBundle = createResultBundle(2,
                        String.format("%s provider is null", request.destPackageName), null);
            }
        }
        return resultBundle;
    }

    private ContentProviderClient getDataMigrationProviderClient(Context context, String destPkgName) {
        // The authority is the destination package name plus a fixed suffix; for package a.b it
        // becomes a.b:DataMigrationProvider.
        String authority = destPkgName + ":DataMigrationProvider";
        Log.d("DataMigrationImpl", String.format("DataMigrationImpl/getDataMigrationProviderClient:thread(%s) authority(%s)", Thread.currentThread().getName(), authority));
        ContentProviderClient providerClient;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // An unstable client keeps this process from being killed if the provider's process
            // dies during the call.
            providerClient = context.getContentResolver().acquireUnstableContentProviderClient(authority);
        } else {
            providerClient = context.getContentResolver().acquireContentProviderClient(authority);
        }
        return providerClient;
    }

    /**
     * Types 1 and 3 restore a zipped directory; any other type restores a single file from the
     * descriptor.
     */
    public Bundle recoveryData(MigrationData.MigrationRequest request) {
        Log.d("DataMigrationImpl", String.format("DataMigrationImpl/recoveryData:thread(%s) migrationInfo(%s)", Thread.currentThread().getName(), request.toString()));
        if (request.migrationType == 1
                || request.migrationType == 3) {
            return recoveryDir(request);
        } else {
            return recoveryFile(request);
        }
    }

    /**
     * Copies the descriptor's content into a temp file, checks its MD5 against the sender's, and
     * only then replaces the destination.
     */
    private Bundle recoveryFile(MigrationData.MigrationRequest request) {
        Log.d("DataMigrationImpl", String.format("DataMigrationImpl/recoveryFile:thread(%s) migrationInfo(%s)", Thread.currentThread().getName(), request.toString()));
        File destApkFile = new File(request.destPath);
        String targetMd5 = request.fileMd5;
        try {
            // If the destination already holds a file with the expected hash, the copy is skipped
            // and success is returned at once. An empty expected hash always forces a copy.
            if (destApkFile.exists() && destApkFile.isFile() && !TextUtils.isEmpty(targetMd5)) {
                if (TextUtils.equals(FileUtils.md5Hex(destApkFile), targetMd5)) {
                    Log.d("DataMigrationImpl", String.format("DataMigrationImpl/recoveryFile:thread(%s) destApkFile(%s) length(%s)", Thread.currentThread().getName(), destApkFile.getAbsolutePath(), destApkFile.length()));
                    return createResultBundle(1, destApkFile.getAbsolutePath() + " is already exist and match md5", destApkFile.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return createResultBundle(0, destApkFile.getAbsolutePath() + " can not get md5", null);
        }

        if (!destApkFile.getParentFile().exists()) {
            try {
                org.apache.commons.io.FileUtils.forceMkdirParent(destApkFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        File tmpPackageFile = null;
        try {
            // The temp file sits in the destination's directory so the rename below stays within
            // one filesystem.
            tmpPackageFile = File.createTempFile("migration_file", ".tmp", destApkFile.getParentFile());
            // AutoCloseInputStream closes the received descriptor when the stream is closed.
            FileUtils.copyStream(new ParcelFileDescriptor.AutoCloseInputStream(request.parcelFileDescriptor),
                    new BufferedOutputStream(new FileOutputStream(tmpPackageFile)));
        } catch (IOException e) {
            e.printStackTrace();
            return createResultBundle(0, "io error when write temp file", null);
        }
        String tempMd5 = null;
        try {
            tempMd5 = FileUtils.md5Hex(tmpPackageFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A mismatch means the transfer was incomplete or altered, so the temp file is removed and
        // the destination is left untouched.
        if (!tempMd5.equals(targetMd5)) {
            Log.d("DataMigrationImpl", String.format("DataMigrationImpl/recoveryFile:thread(%s) tempMd5(%s)(%s) md5(%s)",
                    Thread.currentThread().getName(), tempMd5, tmpPackageFile.length(), targetMd5));
            tmpPackageFile.delete();
            return createResultBundle(0, " can not match md5", null);
        }
        // For type 2 the file must also parse as an Android package archive, because
        // getPackageArchiveInfo returns null when it cannot.
        if (request.migrationType == 2) {
            PackageManager packageManager = context.getPackageManager();
            Log.d("DataMigrationImpl", String.format("DataMigrationImpl/recoveryFile:thread(%s) tmpPackageFile(%s)",
                    Thread.currentThread().getName(), tmpPackageFile.getAbsolutePath(), tmpPackageFile.length()));
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(tmpPackageFile.getAbsolutePath(), 0);
            Log.d("DataMigrationImpl", String.format("DataMigrationImpl/recoveryFile:thread(%s)", Thread.currentThread().getName()));
            if (packageInfo == null) {
                return createResultBundle(0, "packageInfo = null", null);
            }
        }
        Log.d("DataMigrationImpl", String.format("DataMigrationImpl/recoveryFile:thread(%s) dataDirFile(%s) exist(%s)",
                Thread.currentThread().getName(), destApkFile.getAbsolutePath(), destApkFile.exists()));
        // The old destination is deleted before the rename, so the new file takes its name.
        if (destApkFile.exists()) {
            destApkFile.delete();
        }
        tmpPackageFile.renameTo(destApkFile);
        FileUtils.makeAccessible(destApkFile);
        return createResultBundle(1, null, destApkFile.getAbsolutePath());
    }

    /**
     * 解压移动文件权限
     *
     * @return destPath
     */
    private Bundle recoveryDir(MigrationData.MigrationRequest request) {
        // Rolls back on failure: an existing destination directory is first renamed to destPath +
        // ".org" and is put back if unzipping, applying permissions or the base.apk check fails.
        Log.d("DataMigrationImpl", String.format("DataMigrationImpl/recoveryDir:thread(%s) migrationInfo(%s)",
                Thread.currentThread().getName(), request.toString()));
        String destPath = request.destPath;
        File dataDirFile = new File(destPath);
        boolean alreadyExist = dataDirFile.exists() && dataDirFile.isDirectory();
        Log.d("DataMigrationImpl", String.format("DataMigrationImpl/recoveryDir:thread(%s) already(%s)", Thread.currentThread().getName(), alreadyExist));
        File backupDataDirFile = new File(destPath + ".org");
        if (alreadyExist) {
            dataDirFile.renameTo(backupDataDirFile);
        }
        // Makes sure the parent exists so the archive can be unzipped into a fresh directory at
        // destPath.
        File dataParentDirFile = dataDirFile.getParentFile();
        if (!dataParentDirFile.exists() || !dataParentDirFile.isDirectory()) {
            dataParentDirFile.mkdirs();
        }
        Log.d("DataMigrationImpl", String.format("DataMigrationImpl/recoveryDir:thread(%s) dataDirFile(%s) exist(%s)",
                Thread.currentThread().getName(), dataDirFile, dataDirFile.exists()));
        try {
            String backupDataPath = request.backupDataPath;
            String permissionJsonPath = request.backupPermissionPath;
            FileUtils.unzipArchive(backupDataPath, dataDirFile.getAbsolutePath());
            String permissionJson = FileUtils.readText(permissionJsonPath);
            // Logs the permissions as they are after unzipping, before the sender's listing
            // overwrites them.
            Log.d("DataMigrationImpl", "handleCopyAppData: orgin " + FileUtils.listPermissions(dataDirFile, dataDirFile.getAbsolutePath()));
            FileUtils.applyPermissions(dataDirFile, new JSONArray(permissionJson));
            // For type 3, the restored directory must contain a base.apk that parses as a package
            // archive; otherwise the restore is undone.
            if (request.migrationType == 3) {
                String baseApkPath = destPath + File.separator + "base.apk";

                Log.d("DataMigrationImpl", String.format("DataMigrationImpl/recoveryDir:thread(%s) TYPE_MULTI_APK dataResult(%s)",
                        Thread.currentThread().getName(), baseApkPath));
                PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(baseApkPath, 0);
                if (packageInfo == null) {
                    org.apache.commons.io.FileUtils.deleteQuietly(dataDirFile);
                    if (alreadyExist) {
                        backupDataDirFile.renameTo(dataDirFile);
                    }
                    deleteBackupFile(request);
                    return createResultBundle(0, "packageInfo is null", null);
                }
            }
            // The ".org" copy is dropped only after every step has succeeded.
            if (alreadyExist) {
                org.apache.commons.io.FileUtils.deleteQuietly(backupDataDirFile);
            }
            Log.d("DataMigrationImpl", "handleCopyAppData: " + backupDataPath + "\t" + permissionJsonPath);
        } catch (Exception ex) {
            org.apache.commons.io.FileUtils.deleteQuietly(dataDirFile);
            if (alreadyExist) {
                backupDataDirFile.renameTo(dataDirFile);
            }
            Log.e("DataMigrationImpl", "DataMigrationImpl/recoveryDir:" + ex.toString());
            deleteBackupFile(request);
            return createResultBundle(0, ex.toString(), null);
        }
        // The sender's zip and permission file are removed on every exit path of recoveryDir,
        // whether it succeeds or fails.
        deleteBackupFile(request);
        return createResultBundle(1, "success", destPath);
    }

    /**
     * Deletes the two files written by backupDir on the sending side, using the paths carried in
     * the request.
     */
    private void deleteBackupFile(MigrationData.MigrationRequest request) {
        Log.d("DataMigrationImpl", String.format("DataMigrationImpl/deleteBackupFile:thread(%s) migrationInfo(%s)", Thread.currentThread().getName(), request.toString()));
        new File(request.backupDataPath).delete();
        new File(request.backupPermissionPath).delete();
    }

    /**
     * Builds the reply read by the caller: key_code holds the status, key_msg a text that may be
     * null, and key_data the restored path, or null on failure.
     */
    public static Bundle createResultBundle(int code,
                                             String msg, String destPath) {
        Bundle resultBundle = new Bundle();
        resultBundle.putInt("key_code", code);
        resultBundle.putString("key_msg", msg);
        resultBundle.putString("key_data", destPath);
        return resultBundle;
    }

}
