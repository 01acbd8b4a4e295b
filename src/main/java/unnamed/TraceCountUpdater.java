/*
 * Sets the trace viewer button's label to the count: for 3 it reads "Trace Viewer · 3". It changes
 * a view, so it has to be run on the UI thread.
 */
package unnamed;

import dev.brimevik.shell.AssistantActivity;

public final class TraceCountUpdater implements Runnable {
    private final AssistantActivity activity;
    private final int count;

    public TraceCountUpdater(AssistantActivity activity, int count, int id) {
        this.activity = activity;
        this.count = count;
    }

    @Override public void run() {
        activity.traceViewerButton.setText("Trace Viewer · " + count);
    }
}
