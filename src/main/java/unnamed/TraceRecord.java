/*
 * Groups trace events under one request and project id with a start time in startNanos; the events
 * list starts empty and can be appended to.
 */
package unnamed;

import java.util.ArrayList;

public final class TraceRecord {
    public final long startNanos;
    public final String requestId;
    public final String projectId;
    public final ArrayList<TraceEvent> events = new ArrayList<>();

    public TraceRecord(long startNanos, String requestId, String projectId) {
        this.startNanos = startNanos;
        this.requestId = requestId;
        this.projectId = projectId;
    }
}
