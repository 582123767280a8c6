package com.galtenor.kxqp.app;

import android.app.Application;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.kxqp.bridge.ApplicationBridge;
import com.galtenor.kxqp.dialog.FileUtils;
import com.galtenor.kxqp.dialog.PluginLoader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class LBApplication64 extends Application {
    private static final String TAG = "LBApplication64";

    private String processName = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,String.format("LBApplication64/onCreate:thread(%s)",Thread.currentThread().getName()));
        String processName = getProcessName(this);
        if (isTargetProcess(processName) && !processName.endsWith(":lbassist")) {
            ApplicationBridge.getInstance().onCreate(this);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.d(TAG,String.format("LBApplication64/attachBaseContext:thread(%s)",Thread.currentThread().getName()));
        String processName = getProcessName(base);
        if (isTargetProcess(processName)) {
            loadPlugin(base);
            if (!processName.endsWith(":lbassist")) {
                ApplicationBridge.getInstance().attachBaseContext(this, base);
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG,String.format("LBApplication64/onTrimMemory:thread(%s) mProcessName(%s) level(%s)",Thread.currentThread().getName(),processName,level));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG,String.format("LBApplication64/onLowMemory:thread(%s) mProcessName(%s)",Thread.currentThread().getName(),processName));
    }

    private boolean isTargetProcess(String processName) {
        if (TextUtils.isEmpty(processName))
            return false;

        return processName.endsWith(":lbcore") || processName.endsWith(":lbassist") || processName.contains(":platform.gameplugin");
    }

    private String getProcessName(Context base) {
        synchronized (this) {
            if (this.processName == null) {
                this.processName = FileUtils.getProcessName(base, android.os.Process.myPid());
            }
            return this.processName;
        }
    }

    private void loadPlugin(Context base) {
        File fileJar = new File(getPlatformCachePath(base));
        if (fileJar.exists()) {
            String libraryDir = new File(fileJar.getParentFile(), "/lib").getPath();
            PluginLoader.load(fileJar.getPath(), fileJar.getParent(), libraryDir, getClassLoader(), false, false);
        } else {
            fileJar.getParentFile().mkdirs();
        }
    }

    public static String getPlatformCachePath(Context context) {
        return new File(context.getFilesDir().getParentFile(), "/.platformcache/lbvmrt.jar").getPath();
    }

    public static boolean installPlugin(Context context, ParcelFileDescriptor fd) {
        try {
            File fileJar = new File(getPlatformCachePath(context));
            fileJar.getParentFile().mkdirs();
            File fileTmp = File.createTempFile(fileJar.getName(), ".tmp", fileJar.getParentFile());
            FileUtils.copyStream(new ParcelFileDescriptor.AutoCloseInputStream(fd), new BufferedOutputStream(new FileOutputStream(fileTmp)));
            fileJar.delete();
            return fileTmp.renameTo(fileJar);
        } catch (Exception e) {
            Log.e(TAG, "install failed !", e);
            return false;
        }
    }

}
