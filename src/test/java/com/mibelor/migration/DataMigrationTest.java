package com.mibelor.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import com.galtenor.testing.PosixModeShadow;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** This app's own DataMigrationProvider is the destination of each backup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PosixModeShadow.class)
public class DataMigrationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File base;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted external storage with an sdcard folder, set up anew for each test.
        ShadowEnvironment.addExternalDir("sdcard");
        base = app.getFilesDir();
    }

    /**
     * The destination package is this app, so the request lands in its own provider.
     */
    private MigrationData.MigrationRequest request(File src, File dest, int type) {
        MigrationData.MigrationRequest request = new MigrationData.MigrationRequest();
        request.srcPath = src.getPath();
        request.destPath = dest.getPath();
        request.destPackageName = app.getPackageName();
        request.migrationType = type;
        return request;
    }

    @Test
    public void fileComesBackWithTheSameMd5IntoANewFolder() throws Exception {
        File src = new File(base, "game.bin");
        Files.write(src.toPath(), "game data".getBytes("UTF-8"));
        // Its folder does not exist yet.
        File dest = new File(base, "moved/game.bin");

        // Type 0 copies one file and creates the missing parent folder; key_code 1 means success.
        Bundle result = new DataMigrationImpl(app).backupData(request(src, dest, 0));
        assertEquals(1, result.getInt("key_code"));
        assertEquals(FileUtils.md5Hex(src), FileUtils.md5Hex(dest));
    }

    @Test
    public void folderIsUnzippedWithItsPermissionBits() throws Exception {
        File src = new File(base, "save");
        File inner = new File(src, "slot/one.dat");
        inner.getParentFile().mkdirs();
        Files.write(inner.toPath(), "slot one".getBytes("UTF-8"));
        // Set through the shadow, so the bits really exist on disk and must survive the zip round
        // trip.
        Os.chmod(inner.getPath(), 0640);
        File dest = new File(base, "restored");
        File old = new File(dest, "old.dat");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old".getBytes("UTF-8"));

        // Multi-apk data without a base.apk fails, and the folder that was there stays as it was.
        Bundle result = new DataMigrationImpl(app).backupData(request(src, dest, 3));
        assertEquals(0, result.getInt("key_code"));
        assertTrue(old.exists());
        assertFalse(new File(dest, "slot").exists());
        // "restored.org" sits beside the destination; neither failure nor success may leave it
        // behind.
        assertFalse(new File(base, "restored.org").exists());

        // A recovery replaces the folder's old content.
        result = new DataMigrationImpl(app).backupData(request(src, dest, 1));
        assertEquals(1, result.getInt("key_code"));
        File restored = new File(dest, "slot/one.dat");
        assertEquals("slot one", new String(Files.readAllBytes(restored.toPath()), "UTF-8"));
        // 07777 keeps the permission and special bits and drops the file type.
        assertEquals(0640, Os.stat(restored.getPath()).st_mode & 07777);
        assertFalse(old.exists());
        assertFalse(new File(base, "restored.org").exists());
    }

    @Test
    public void wrongMd5AnswersCodeZero() throws Exception {
        File src = new File(base, "game.bin");
        Files.write(src.toPath(), "game data".getBytes("UTF-8"));
        MigrationData.MigrationRequest request = request(src, new File(base, "copy.bin"), 0);
        // With a fileMd5 that is not the source's, the received data fails its check.
        request.fileMd5 = "00000000000000000000000000000000";
        request.parcelFileDescriptor = ParcelFileDescriptor.open(src, ParcelFileDescriptor.MODE_READ_ONLY);

        // Goes through the ContentResolver to the authority package + ":DataMigrationProvider",
        // with the request as a bundle.
        Bundle result = app.getContentResolver().call(Uri.parse("content://" + app.getPackageName() + ":DataMigrationProvider"),
                "method.recovery.data", null, request.toBundle());
        assertEquals(0, result.getInt("key_code"));
        // The copy that failed its check is not left behind.
        assertEquals(0, base.list((dir, name) -> name.startsWith("migration_file")).length);
    }
}
