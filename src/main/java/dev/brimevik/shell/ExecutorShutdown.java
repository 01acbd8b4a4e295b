/*
 * Shuts down an executor and blocks until it terminates, skipping the common ForkJoinPool. It
 * waits in one-day slices until termination is reported.
 */
package dev.brimevik.shell;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ExecutorShutdown {
  public static void shutdownAndAwait(ExecutorService executor) {
    if (executor == ForkJoinPool.commonPool()) {
      return;
    }
    boolean terminated = executor.isTerminated();
    if (!terminated) {
      executor.shutdown();
      boolean interrupted = false;
      while (!terminated) {
        try {
          terminated = executor.awaitTermination(1, TimeUnit.DAYS);
        } catch (InterruptedException exception) {
          // On the first interrupt, running tasks are cancelled with shutdownNow. Waiting
          // continues, and the interrupt flag is restored at the end.
          if (!interrupted) {
            executor.shutdownNow();
            interrupted = true;
          }
        }
      }
      if (interrupted) {
          Thread.currentThread().interrupt();
      }
    }
  }
}
