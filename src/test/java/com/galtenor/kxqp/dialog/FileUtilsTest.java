package com.galtenor.kxqp.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.system.Os;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import com.galtenor.testing.PosixModeShadow;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The shadow makes chmod and stat act on the real file modes, which the mode checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PosixModeShadow.class)
public class FileUtilsTest {

    @Test
    public void fileModesAreReadAndAppliedBack() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "modes");
        File file = new File(root, "sub/a.txt");
        file.getParentFile().mkdirs();
        file.createNewFile();
        Os.chmod(file.getPath(), 0604);
        new File(root, "sub/b.dat").createNewFile();
        // Snapshot taken while a.txt is 0604; it is applied back after the chmod to 0777.
        JSONArray modes = FileUtils.getFileModes(root);
        // Files with the suffix are gathered from the whole tree.
        JSONArray txt = FileUtils.getFileModesWithSuffix(root, ".txt");
        assertEquals(1, txt.length());
        // Paths are relative to root with a leading slash. Modes are octal strings without the
        // leading zero: 0604 gives "604".
        assertEquals("/sub/a.txt", txt.getJSONObject(0).getString("file"));
        assertEquals("604", txt.getJSONObject(0).getString("mode"));

        Os.chmod(file.getPath(), 0777);
        FileUtils.applyFileModes(root, modes);
        // 0xfff drops the file-type bits from st_mode.
        assertEquals(0604, Os.stat(file.getPath()).st_mode & 0xfff);
    }

    @Test
    public void textIsWrittenAndReadBack() {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "text/note.txt").getPath();
        // A missing file reads as null.
        assertNull(FileUtils.readFileText(path));
        FileUtils.writeFileText(path, "line one\nline two");
        // Newlines are dropped on reading: "line one\nline two" comes back as "line oneline two".
        assertEquals("line oneline two", FileUtils.readFileText(path));
    }
}
