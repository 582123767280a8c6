package com.galtenor.kxqp.app.assist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.galtenor.kxqp.app.LBApplication64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AssistantProviderTest {
    private static final Uri AUTHORITY = Uri.parse("content://com.mibelor.gspace.b32.assistant");
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Packs cmd and args under the extras keys the provider reads. A null bundle, meaning the
     * method went unanswered, becomes "no bundle" so it differs from a null result; otherwise the
     * first result element is returned.
     */
    private Object call(String method, int cmd, Object... args) {
        Bundle extras = new Bundle();
        extras.putInt("extra.assistantcall.cmd", cmd);
        extras.putSerializable("extra.assistantcall.args", new ArrayList<>(Arrays.asList(args)));
        Bundle result = app.getContentResolver().call(AUTHORITY, method, null, extras);
        return result == null ? "no bundle" : ((ArrayList<?>) result.getSerializable("extra.assistantcall.result")).get(0);
    }

    @Test
    public void answersPingInstallsPlatformAndPassesOthersToTheBridge() throws Exception {
        assertEquals(true, call("assistant_call", 0x70000000));

        File source = new File(app.getCacheDir(), "platform.jar");
        byte[] bytes = "platform runtime bytes".getBytes("UTF-8");
        Files.write(source.toPath(), bytes);
        // This command copies the read-only descriptor's bytes to the platform cache path; the
        // next line compares them byte for byte.
        assertEquals(true, call("assistant_call", 0x70000002,
                ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY)));
        assertArrayEquals(bytes, Files.readAllBytes(new File(LBApplication64.getPlatformCachePath(app)).toPath()));

        // A command outside the provider's own set comes back as null.
        assertNull(call("assistant_call", 0x12345));
        // Only the method "assistant_call" is answered.
        assertEquals("no bundle", call("other_call", 0x70000000));
    }
}
