package com.galtenor.kxqp.app.assist;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.galtenor.kxqp.app.LBApplication64;
import com.galtenor.kxqp.bridge.ApplicationBridge;

import java.util.ArrayList;
import java.util.List;

public class AssistantProvider extends ContentProvider {

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        return 0;
    }

    private void killOtherProcesses(Context context) {
        ActivityManager activityManager = null;
        if (context != null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        if (activityManager == null) {
            return;
        }
        List<ActivityManager.RunningAppProcessInfo> runningProcs = activityManager.getRunningAppProcesses();
        if (runningProcs == null || runningProcs.isEmpty()) {
            return;
        }
        int uid = android.os.Process.myUid();
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo runningProcInfo : runningProcs) {
            if (runningProcInfo.uid == uid) {
                if (runningProcInfo.pid != pid) {
                    android.os.Process.killProcess(runningProcInfo.pid);
                }
            }
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Object resultValue = null;
        if (method == null || extras == null) {
            return null;
        }
        if (TextUtils.equals(method, "assistant_call")) {
            int cmd = extras.getInt("extra.assistantcall.cmd");
            ArrayList argsList = (ArrayList) extras.getSerializable("extra.assistantcall.args");
            int argCount = argsList.size();
            Object[] args = new Object[argCount];
            for (int i = 0; i < argCount; i++) {
                args[i] = argsList.get(i);
            }
            Context context = getContext().getApplicationContext();
            switch (cmd) {
                case 0x70000000:
                    resultValue = true;
                    break;

                case 0x70000001:
                    killOtherProcesses(context);
                    System.exit(0);
                    break;

                case 0x70000002:
                    resultValue = LBApplication64.installPlugin(context, (ParcelFileDescriptor) args[0]);
                    break;

                default:
                    resultValue = ApplicationBridge.getInstance().callAssistant(context, cmd, args);
                    break;
            }
            ArrayList resultList = new ArrayList();
            resultList.add(resultValue);
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra.assistantcall.result", resultList);
            return bundle;
        }
        return null;
    }

}
