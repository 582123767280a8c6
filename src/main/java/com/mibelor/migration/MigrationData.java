package com.mibelor.migration;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;

/**
 * What one app hands another's DataMigrationProvider to move a file or a folder across.
 */
public class MigrationData {

    /**
     * Sent as a Bundle through toBundle and read back with fromBundle.
     */
    public static class MigrationRequest {
        public String srcPath;
        public String destPath;
        public String destPackageName;
        /** 1 and 3 move a folder (3 with a base.apk in it), 2 an apk file, others a plain file. */
        public int migrationType;
        public String fileMd5;
        public ParcelFileDescriptor parcelFileDescriptor;
        public String backupDataPath;
        public String backupPermissionPath;

        /**
         * The keys must match fromBundle exactly, one for each field.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("srcPath", srcPath);
            bundle.putString("destPath", destPath);
            bundle.putString("destPackageName", destPackageName);
            bundle.putInt("migrationType", migrationType);
            bundle.putString("fileMd5", fileMd5);
            // Added as a Parcelable, so the Bundle carries the open file descriptor along with it.
            bundle.putParcelable("parcelFileDescriptor", parcelFileDescriptor);
            bundle.putString("backupDataPath", backupDataPath);
            bundle.putString("backupPermissionPath", backupPermissionPath);
            return bundle;
        }

        /**
         * A missing string or descriptor key reads as null.
         */
        public static MigrationRequest fromBundle(Bundle bundle) {
            MigrationRequest request = new MigrationRequest();
            request.srcPath = bundle.getString("srcPath");
            request.destPath = bundle.getString("destPath");
            request.destPackageName = bundle.getString("destPackageName");
            // A missing key reads as 0, which means a plain-file move.
            request.migrationType = bundle.getInt("migrationType");
            request.fileMd5 = bundle.getString("fileMd5");
            request.parcelFileDescriptor = bundle.getParcelable("parcelFileDescriptor");
            request.backupDataPath = bundle.getString("backupDataPath");
            request.backupPermissionPath = bundle.getString("backupPermissionPath");
            return request;
        }

        @Override
        public String toString() {
            // The descriptor is left out of the text.
            return "MigrationRequest{" +
                    "srcPath='" + srcPath + '\'' +
                    ", destPath='" + destPath + '\'' +
                    ", destPackageName='" + destPackageName + '\'' +
                    ", migrationType=" + migrationType +
                    ", fileMd5='" + fileMd5 + '\'' +
                    ", backupDataPath='" + backupDataPath + '\'' +
                    ", backupPermissionPath='" + backupPermissionPath + '\'' +
                    '}';
        }
    }
}
