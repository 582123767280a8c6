/*
 * Decides whether the app can actually read the SMS content provider. canReadSms combines the
 * runtime READ_SMS permission state, which is checked only on API 23 and later, with a real query
 * made through hasSms. It returns true only when that query finds at least one message. If the
 * first query throws, one more hasSms call is made and its outcome becomes the result.
 */
package com.galtenor.kxqp.demo;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class SmsPermissionChecker {

    public static boolean canReadSms(Context context) {
        boolean result = true;
        // Below API 23 there is no runtime check, so result stays true and only the query decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("SmsPermissionUtil", "isGranted: " + true);
            boolean needPermission = context.checkSelfPermission(Manifest.permission.READ_SMS) !=
                    PackageManager.PERMISSION_GRANTED;
            if (needPermission) {
                result = false;
            }
        }
        boolean canRead;
        try {
            // Short-circuit: when the permission is missing, hasSms is never called and canRead is
            // false.
            canRead = result && hasSms(context);
        } catch (Exception e) {
            Log.d("SmsPermissionUtil", "isGranted: ");
            canRead = false;
            // retry once after a failed read
            try {
                // This second attempt does not consult result; if it throws as well, canRead stays
                // false.
                canRead = hasSms(context);
            } catch (Exception ignored) {
            }
        }

        return canRead;
    }

    private static boolean hasSms(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri smsUri = Uri.parse("content://sms/");
        //从数据库里查看第一条短信的Id
        Cursor cursor = contentResolver.query(smsUri, new String[]{"_id", "address"}, null, null, null);
        boolean result = false;
        if (cursor != null) {
            // A successful query on an empty inbox also yields false, so callers cannot tell "no
            // messages" from "not readable".
            if (cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    cursor.getInt(0);
                    cursor.getString(1);
                    Log.d("SmsPermissionUtil", "readSms: found a message");
                }
                result = true;
            }
            cursor.close();
        }
        return result;
    }
}
