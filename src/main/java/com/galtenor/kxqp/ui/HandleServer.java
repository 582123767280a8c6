/*
 * Runs requests one at a time on the IntentService worker thread. The remove action, with the
 * extra "all" set, deletes the app's data subfolders and its external folder. The kill action ends
 * the app's other processes and then this one. Both actions are refused while the sync flag file
 * exists. Action names are built from this app's package name, which onCreate stores.
 */
package com.galtenor.kxqp.ui;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.dialog.FileUtils;

import java.io.File;
import java.util.List;

public class HandleServer extends IntentService {
    private String packageName;
    public Context appContext;

    public HandleServer() {
        super("HandleServer");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Context and package name are set here because onHandleIntent later builds the action
        // names from them.
        appContext = this;
        packageName = appContext.getPackageName();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        // a pending data sync is marked by this file; nothing is cleared while it exists
        File file = new File(DataSyncHelper.getInstance(appContext).getSyncFlagPath());
        Log.d("HandleServer", "onHandleIntent: " + action);
        // The flag is checked before the action is dispatched, so neither removal nor kill runs
        // while a sync is pending.
        if (file.exists() && file.isFile()) {
            Log.e("HandleServer", "onHandleIntent: exist need syn data!!!,don't clear");
        } else if (TextUtils.equals(action, packageName + ".action.remove")) {
            //重置缓存
            boolean removeAll = intent.getBooleanExtra("all", false);
            // Without "all" set to true, the remove action does nothing.
            if (removeAll) {
                try {
                    File cacheDirFile = FileUtils.getCacheParentDir(appContext);
                    File[] fileList = cacheDirFile.listFiles();
                    if (fileList != null) {
                        for (File child : fileList) {
                            String name = child.getName();
                            // Only non-hidden directories of the data directory are deleted;
                            // top-level files and folders whose names start with a dot are kept.
                            if (child.isDirectory() && !name.startsWith(".")) {
                                FileUtils.deleteRecursively(child);
                                Log.d("HandleServer", "onHandleIntent: " + child.getAbsolutePath());
                            }
                        }
                    }
                    File externalFile = appContext.getExternalCacheDir();
                    String externalParent = externalFile.getParent();
                    // Deletes the parent of the external cache folder, which is the app's whole
                    // folder on external storage, including files and cache.
                    FileUtils.deleteRecursively(new File(externalParent));
                    Log.d("HandleServer", "onHandleIntent: " + cacheDirFile + "\t" + externalParent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (TextUtils.equals(action, packageName + ".action.kill")) {
            killOtherProcesses(appContext);
            // Exits this process only after the others have been signalled; exiting first would
            // skip the kill loop.
            System.exit(0);
        }
    }

    private void killOtherProcesses(Context context) {
        ActivityManager activityManager = null;
        if (context != null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        if (activityManager == null) {
            return;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null || processes.isEmpty()) {
            return;
        }
        int curUid = Process.myUid();
        int curPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only processes that share this uid but have a different pid are killed, so this
            // process is never killed by this loop.
            if (process.uid == curUid && process.pid != curPid) {
                Log.d("HandleServer", "killOtherProcessExceptMe: " + process.pid);
                Process.killProcess(process.pid);
            }
        }

    }
}
