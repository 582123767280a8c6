package com.galtenor.kxqp.logcat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.galtenor.kxqp.dialog.IoUtils;
import com.galtenor.kxqp.dialog.PrefsHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogcatHelper {

    private static LogcatHelper INSTANCE = null;

    private static boolean enabled;

    private static boolean threadDisabled;

    private LogDumper mLogDumper = null;

    private long mTimeoutMillis = 10 * 60 * 1000;

    private static long lastRunTime;

    private static String logDir = null;

    private Context appContext;

    private String logFilePath = null;

    private static String packageName = null;

    private int pid;

    public static LogcatHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LogcatHelper(context);
            LogcatHelper.packageName = context.getPackageName();
        }
        return INSTANCE;
    }

    private LogcatHelper(Context context) {
        this.appContext = context;
        pid = android.os.Process.myPid();
    }

    public void initLogDir(Context context) {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            logDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "log";
        } else {
            logDir = context.getFilesDir().getAbsolutePath() + File.separator + "log";
        }
        File f = new File(logDir);
        if (!f.exists() || !f.isDirectory()) {
            f.mkdirs();
        }
    }

    public void start() {
        if (enabled)
            return;
        enabled = true;
        if (mLogDumper == null)
            mLogDumper = new LogDumper(String.valueOf(pid), logDir);
        mLogDumper.initFiles(null, logDir);
        if (!threadDisabled)
            mLogDumper.start();
    }

    public void stop() {
        if (mLogDumper != null) {
            if (!threadDisabled) {
                mLogDumper.stopDump();
                mLogDumper = null;
            }
            enabled = false;
        }
    }

    private class LogDumper extends Thread {

        private Process logcatProc;
        private BufferedInputStream mReader = null;
        private volatile boolean mRunning = true;
        String cmds = null;
        private String mPID;
        private FileOutputStream out = null;
        private FileOutputStream debugOut = null;

        LogDumper(String pid, String dir) {
            mPID = pid;
            if (enabled) {
                cmds = "logcat -v threadtime";
            } else {
                cmds = "logcat";
            }
            Log.d("LogcatHelper","LogDumper cmds: " + cmds);
        }

        void initFiles(String dirLog, String dirDebug) {
            if (dirLog != null && out == null) {
                logFilePath = dirLog + File.separator + buildLogFileName(appContext);
                try {
                    out = new FileOutputStream(new File(logFilePath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (dirDebug != null && debugOut == null) {
                try {
                    Log.d("LogcatHelper","initFile dirDebug: " + dirDebug + "/" + currentDate());
                    debugOut = new FileOutputStream(new File(dirDebug,
                            "Log-" + currentDate() + appContext.getPackageName() + ".log"), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        void stopDump() {
            mRunning = false;
        }
        
        @Override
        public void run() {
            try {
                logcatProc = Runtime.getRuntime().exec(cmds);
                mReader = new BufferedInputStream(logcatProc.getInputStream(), 4096);
                byte[] buf = new byte[4096];
                long curRunTime = System.currentTimeMillis();
                lastRunTime = curRunTime;
                int i;
                while (mRunning && (((i = mReader.read(buf)) != -1 && curRunTime - lastRunTime < mTimeoutMillis)|| enabled)) {
                    if (!mRunning) {
                        break;
                    }
                    if (i != -1 && i != 0) {
                        try {
                            if (out != null) {
                                out.write(buf, 0, i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (enabled && debugOut != null) {
                                debugOut.write(buf, 0, i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        curRunTime = System.currentTimeMillis();
                    } else if (i == -1 && enabled){
                        // logcat output ended while logging is on: restart the logcat process
                        try {
                            IoUtils.closeQuietly(mReader);
                            if (logcatProc != null) {
                                logcatProc.destroy();
                            }
                        } catch (Exception e) {

                        }
                        logcatProc = Runtime.getRuntime().exec(cmds);
                        mReader = new BufferedInputStream(logcatProc.getInputStream(), 4096);
                    }
                }
                if (out != null) {
                    out.write(("\n\n=================================================================== e n d ===========================================\n\n").getBytes());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (logcatProc != null) {
                    logcatProc.destroy();
                    logcatProc = null;
                }
                IoUtils.closeQuietly(mReader);
                IoUtils.closeQuietly(out);
                IoUtils.closeQuietly(debugOut);
            }

        }
    }

    private String buildLogFileName(Context context) {
        String defaultName = "";
        try {
            String pkgName = context.getPackageName();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            Bundle bd = info.metaData;
            int mainChId = bd.getInt("MainChId");
            int subChId = bd.getInt("SubChId");
            defaultName = mainChId + "_" + subChId + "_GMS_" + getVersionCode(context) + "_";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultName + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date(System.currentTimeMillis())) + ".txt";
    }

    public static String currentDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
    }

    /* 获取版本号 */
    public static int getVersionCode(Context ctx) {
        try {
            final PackageManager pm = ctx.getPackageManager();
            final PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception ignored) {
        }
        return 0;
    }

    public void closeLogger(Context context) {
        Log.d("LogcatHelper",String.format("LogcatHelper/closeLogger:thread(%s)",Thread.currentThread().getName()));
        LogSwitch.setEnabled(false);
        stop();
        PrefsHelper.getInstance(context, "extractInfo").putBoolean("sp_extractInfo_log_enable", false);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String from = logDir + File.separator + "Log-";
        String fromName = from + formatter.format(new Date(System.currentTimeMillis())) + packageName + ".log";
        String toName = from + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(System.currentTimeMillis())) + ".log";
        if (new File(toName).exists()) {
            new File(toName).delete();
        }
        new File(fromName).renameTo(new File(toName));
    }

    public void openLogger(Context context) {
        Log.d("LogcatHelper",String.format("LogcatHelper/openLogger:thread(%s) ",Thread.currentThread().getName()));
        LogSwitch.setEnabled(true);
        PrefsHelper.getInstance(context, "extractInfo").putBoolean("sp_extractInfo_log_enable", true);
        initLogDir(context.getApplicationContext());
        start();
    }

}
