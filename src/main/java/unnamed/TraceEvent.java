/*
 * Holds one trace entry as public final fields: an offset, a phase name and detail text.
 */
package unnamed;

public final class TraceEvent {
    public final double offset;
    public final String phase;
    public final String detail;

    public TraceEvent(double offset, String phase, String detail) {
        this.offset = offset;
        this.phase = phase;
        this.detail = detail;
    }
}
