/*
 * Releases a resource by its type: AutoCloseable values are closed, executors are shut down and
 * awaited, and TypedArray instances are recycled. Any other object is rejected with
 * IllegalArgumentException.
 */
package dev.brimevik.shell;

import android.content.res.TypedArray;

import java.util.concurrent.ExecutorService;

public final class ResourceCloser {
  public static void close(Object resource) throws Exception {
    if (resource instanceof AutoCloseable) {
      ((AutoCloseable) resource).close();
    } else if (resource instanceof ExecutorService executor) {
      ExecutorShutdown.shutdownAndAwait(executor);
    } else if (resource instanceof TypedArray) {
        ((TypedArray) resource).recycle();
    } else {
      IllegalArgumentThrow.fail(resource);
    }
  }
}
