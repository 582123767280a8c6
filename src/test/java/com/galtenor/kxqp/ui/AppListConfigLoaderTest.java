package com.galtenor.kxqp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galtenor.kxqp.info.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListConfigLoaderTest {

    private static File touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void keepsEntriesByTypeSavePathAndTheTypeOneDuplicateRule() throws Exception {
        AppListConfigLoader loader = AppListConfigLoader.getInstance(RuntimeEnvironment.getApplication());
        File config = new File(loader.getConfigPath());
        File jarDir = new File(config.getParentFile().getParentFile(), "jar");
        // Four levels above the config folder, outside the jar folder, to check that savepath may
        // point anywhere.
        File outside = touch(new File(config.getParentFile().getParentFile().getParentFile().getParentFile(), "outside.jar"));
        touch(new File(jarDir, "com.typed.jar"));
        touch(new File(jarDir, "com.untyped.jar"));
        touch(config);
        // Jars exist for com.typed and com.untyped only. Of the three gtype 1 entries for com.a,
        // only gid 5000 is expected to survive.
        Files.write(config.toPath(), ("<apps>"
                + "<glist gid=\"20000\" gname=\"A&B\" glib=\"com.a\" gtype=\"1\" savepath=\"" + outside + "\"/>"
                + "<glist gid=\"2\" glib=\"com.typed\" gtype=\"2\"/>"
                + "<glist gid=\"3\" glib=\"com.untyped\"/>"
                + "<glist gid=\"4\" glib=\"com.missing\"/>"
                + "<glist gid=\"5000\" glib=\"com.a\" gtype=\"1\" savepath=\"" + outside + "\"/>"
                + "<glist gid=\"200000\" glib=\"com.a\" gtype=\"1\" savepath=\"" + outside + "\"/>"
                + "</apps>").getBytes("UTF-8"));

        List<String> kept = new ArrayList<>();
        for (AppInfo info : loader.loadAppList()) {
            kept.add(info.getAppPackageName() + "/" + info.getGameId());
        }
        // Kept entries appear in file order; com.typed (gtype 2) and com.missing (no jar) are
        // dropped.
        assertEquals("[com.untyped/3, com.a/5000]", kept.toString());

        // The glist tag is never closed; an unparsable config yields an empty list and is deleted.
        Files.write(config.toPath(), "<apps><glist gid=\"1\" glib=\"x\"</apps>".getBytes("UTF-8"));
        assertEquals(0, loader.loadAppList().size());
        assertFalse(config.exists());
    }
}
