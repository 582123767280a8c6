package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HandleServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File dataDir;
    private File gameDir;
    private File dotDir;
    private File plainFile;
    private File externalParent;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dataDir = app.getFilesDir().getParentFile();
        gameDir = new File(dataDir, "games/one");
        dotDir = new File(dataDir, ".platformcache");
        plainFile = new File(dataDir, "plain.txt");
        // All three must be new: mkdirs and createNewFile return false when the path already
        // exists.
        assertTrue(gameDir.mkdirs() && dotDir.mkdirs() && plainFile.createNewFile());
        // The parent of the external cache, which a full removal deletes entirely.
        externalParent = app.getExternalCacheDir().getParentFile();
    }

    private void handle(String action, boolean all) {
        // onHandleIntent is called directly, so the work is done before this method returns.
        HandleServer server = Robolectric.buildService(HandleServer.class).create().get();
        server.onHandleIntent(new Intent(action).putExtra("all", all));
    }

    @Test
    public void removeAllDeletesPlainFoldersAndExternalCache() {
        Intent remove = new Intent("com.mibelor.gspace.b32.action.remove").setPackage(app.getPackageName());
        // The remove action, scoped to this package, must resolve to HandleServer.
        assertEquals(HandleServer.class.getName(), app.getPackageManager().resolveService(remove, 0).serviceInfo.name);
        handle("com.mibelor.gspace.b32.action.remove", true);
        assertFalse(new File(dataDir, "games").exists());
        assertFalse(externalParent.exists());
        // Dot-prefixed folders and plain files in the data folder are kept.
        assertTrue(dotDir.exists());
        assertTrue(plainFile.exists());
    }

    @Test
    public void keepsEverythingWhileSyncIsPendingOrWithoutAll() throws Exception {
        // Without "all" nothing is removed.
        handle("com.mibelor.gspace.b32.action.remove", false);
        assertTrue(gameDir.exists());
        assertTrue(externalParent.exists());

        // While this sync flag file exists, even a removal with "all" keeps everything.
        File flag = new File(DataSyncHelper.getInstance(app).getSyncFlagPath());
        assertTrue(flag.createNewFile());
        handle("com.mibelor.gspace.b32.action.remove", true);
        assertEquals(true, gameDir.exists() && externalParent.exists());
    }
}
