package com.galtenor.testing;

import android.system.ErrnoException;
import android.system.StructStat;

import android.system.Os;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * Test helper: Robolectric's Os leaves chmod undone and stat's mode made up; this shadow lets both
 * reach the real file system, so permission bits can be checked.
 */
@Implements(Os.class)
public class PosixModeShadow {
    /**
     * BITS[i] is the permission for mode bit i. Example: 0604 has bits 8, 7 and 2 set, giving
     * owner read, owner write and others read.
     */
    private static final PosixFilePermission[] BITS = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ};

    @Implementation
    protected static void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        // Only the low nine bits count; setuid, setgid and sticky bits are dropped.
        for (int i = 0; i < BITS.length; i++) {
            if ((mode & (1 << i)) != 0) {
                permissions.add(BITS[i]);
            }
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException e) {
            // Any IOException is reported as errno 2 (ENOENT).
            throw new ErrnoException("chmod", 2);
        }
    }

    @Implementation
    protected static StructStat stat(String path) throws ErrnoException {
        try {
            // "unix:mode" holds the whole st_mode, file-type bits included, and needs a file
            // system that offers the unix attribute view.
            int mode = (Integer) Files.getAttribute(Paths.get(path), "unix:mode");
            long size = Files.size(Paths.get(path));
            // Blocks are 512-byte units rounded up, so 1000 bytes gives 2; the block size is 4096
            // and the other fields are 0.
            return new StructStat(0, 0, mode, 1, 0, 0, 0, size, 0, 0, 0, 4096, (size + 511) / 512);
        } catch (IOException e) {
            throw new ErrnoException("stat", 2);
        }
    }
}
