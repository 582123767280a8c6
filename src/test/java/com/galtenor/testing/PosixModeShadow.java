package com.galtenor.testing;

import android.system.ErrnoException;
import android.system.StructStat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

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
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class PosixModeShadow extends ShadowLinux {
    private static final PosixFilePermission[] BITS = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ};

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < BITS.length; i++) {
            if ((mode & (1 << i)) != 0) {
                permissions.add(BITS[i]);
            }
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException e) {
            throw new ErrnoException("chmod", 2);
        }
    }

    @Implementation
    @Override
    public StructStat stat(String path) throws ErrnoException {
        StructStat fake = super.stat(path);
        try {
            int mode = (Integer) Files.getAttribute(Paths.get(path), "unix:mode");
            return new StructStat(fake.st_dev, fake.st_ino, mode, fake.st_nlink, fake.st_uid, fake.st_gid,
                    fake.st_rdev, fake.st_size, fake.st_atime, fake.st_mtime, fake.st_ctime, fake.st_blksize, fake.st_blocks);
        } catch (IOException e) {
            throw new ErrnoException("stat", 2);
        }
    }
}
