/*
 * Shows one trace event in the status text, and only while activity.activeRequestId still equals
 * this event's request id; events of a replaced request are dropped.
 */
package unnamed;

import java.util.Locale;

import dev.brimevik.shell.AssistantActivity;

/**
 * Shows a server trace event in the status card while its request is still the active one.
 */
public final class TraceRunnable implements Runnable {
    private final AssistantActivity activity;
    private final String requestId;
    private final String phase;
    private final double offsetMs;
    private final String detail;

    public TraceRunnable(AssistantActivity activity, String requestId, String phase, double offsetMs,
            String detail) {
        this.activity = activity;
        this.requestId = requestId;
        this.phase = phase;
        this.offsetMs = offsetMs;
        this.detail = detail;
    }

    @Override public void run() {
        if (!requestId.equals(activity.activeRequestId)) return;
        // Phase "server.candidate.build", detail "ok" and offset 12.345 give
        // "server.candidate.build · ok · 12.3ms"; Locale.ROOT keeps the decimal separator a dot.
        activity.statusText.setText(String.format(Locale.ROOT, "%s · %s · %.1fms", phase, detail, offsetMs));
    }
}
