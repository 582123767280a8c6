package com.galtenor.kxqp.ui;

import android.content.Context;

import com.galtenor.kxqp.dialog.FileUtils;

import java.io.File;

/**
 * Knows the flag file that marks a data sync still to be done; while it exists the app data is kept.
 */
public class DataSyncHelper {

    private final Context appContext;

    /**
     * Keeps only the application context.
     */
    private DataSyncHelper(Context context) {
        appContext = context.getApplicationContext();
    }

    public static DataSyncHelper getInstance(Context context) {
        return new DataSyncHelper(context);
    }

    public String getSyncFlagPath() {
        // A hidden dot-file directly inside the app's data folder.
        return new File(FileUtils.getDataDirPath(appContext), ".sync_data_flag").getPath();
    }
}
