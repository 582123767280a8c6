package com.galtenor.kxqp.demo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmsPermissionCheckerTest {

    /** Stands in for the system's SMS provider, holding one message. */
    public static class SmsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The row below has two values, so the checker's projection must have two columns;
            // MatrixCursor.addRow throws on any other width.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{1, "10086"});
            return cursor;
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void readsOnlyWithPermissionAndARow() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        // The provider already holds a row, so false here comes from the missing READ_SMS alone.
        assertFalse(SmsPermissionChecker.canReadSms(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        assertTrue(SmsPermissionChecker.canReadSms(app));
        // The message's sender is private: it never reaches the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Passing the log text as the message shows which line held the sender.
            assertFalse(item.msg, item.msg.contains("10086"));
        }
    }
}
