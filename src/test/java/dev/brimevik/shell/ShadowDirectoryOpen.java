package dev.brimevik.shell;

import android.system.ErrnoException;
import java.io.File;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Robolectric's Linux.open opens only files; RemoteCandidateStore also opens directories to fsync
 * them, which the host does not do for real.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowDirectoryOpen extends ShadowLinux {
  @Implementation
  @Override
  protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
    return new File(path).isDirectory() ? new FileDescriptor() : super.open(path, flags, mode);
  }
}
