package com.galtenor.kxqp.logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Runs the logcat stand-in of stubs/bin, which pom.xml puts on PATH with LOGCAT_SOURCE. */
@RunWith(RobolectricTestRunner.class)
public class LogcatHelperTest {

    @Test
    public void dayLogReceivesLinesAndIsRenamedOnClose() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        logAndClose(app, new File(Environment.getExternalStorageDirectory(), "log"));
        // Without external storage the log is kept in the app's files, and renamed there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        logAndClose(app, new File(app.getFilesDir(), "log"));
    }

    private void logAndClose(Application app, File logDir) throws Exception {
        String lines = "12-13 02:00:00.000 100 100 I tag: first line\n12-13 02:00:00.001 100 100 I tag: second line\n";
        // The stub logcat prints this file, so it must be written before the logger opens.
        Files.write(new File(System.getenv("LOGCAT_SOURCE")).toPath(), lines.getBytes("UTF-8"));
        SharedPreferences prefs = app.getSharedPreferences("extractInfo", 0);
        // Name of the log while open: "Log-", the current date, the package name, ".log".
        File dayLog = new File(logDir, "Log-" + LogcatHelper.currentDate() + app.getPackageName() + ".log");

        LogcatHelper helper = LogcatHelper.getInstance(app);
        helper.openLogger(app);
        // Default false, so a missing key fails too.
        assertTrue(prefs.getBoolean("sp_extractInfo_log_enable", false));
        // Lines arrive on another thread; wait up to 100 x 100 ms = 10 s until both are in.
        for (int i = 0; i < 100 && dayLog.length() < lines.length(); i++) {
            Thread.sleep(100);
        }
        helper.closeLogger(app);

        // Default true, so only an explicit false passes.
        assertFalse(prefs.getBoolean("sp_extractInfo_log_enable", true));
        assertFalse(dayLog.exists());
        // On close the day log gets a timestamp name, Log-yyyy-MM-dd-HH-mm-ss.log; exactly one
        // such file must exist in this directory.
        File[] renamed = logDir.listFiles((dir, name) -> name.matches("Log-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.log"));
        assertEquals(1, renamed.length);
        assertEquals(lines, new String(Files.readAllBytes(renamed[0].toPath()), "UTF-8"));
    }
}
