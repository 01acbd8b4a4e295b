/*
 * Measures frame rate from successive frame timestamps, returning the rounded rate in Hz roughly
 * once per second of elapsed time and null otherwise. Negative or non-advancing timestamps clear
 * all state through reset.
 */
package dev.brimevik.shell

internal class FrameCadence {
    private var windowStartNanos = -1L
    private var lastFrameNanos = -1L
    private var intervals = 0

    fun onFrame(frameTimeNanos: Long): Int? {
        val oneSecondNanos: Long = 1_000_000_000L
        if (frameTimeNanos < 0L) {
            reset()
            return null
        }
        // The first frame only anchors the window, so no interval is counted yet.
        if (windowStartNanos < 0L) {
            windowStartNanos = frameTimeNanos
            lastFrameNanos = frameTimeNanos
            return null
        }
        if (frameTimeNanos <= lastFrameNanos) {
            // A timestamp that does not advance opens a fresh window.
            reset()
            return null
        }

        intervals++
        lastFrameNanos = frameTimeNanos
        val elapsed = frameTimeNanos - windowStartNanos
        if (elapsed < oneSecondNanos) return null

        // Example: 61 intervals over 1.016e9 ns gives about 60.04, which rounds to 60.
        val hz: Int = java.lang.Math.round(intervals.toDouble() * oneSecondNanos.toDouble() / elapsed.toDouble()).toInt()
        windowStartNanos = frameTimeNanos
        intervals = 0
        return hz
    }

    fun reset() {
        windowStartNanos = -1L
        lastFrameNanos = -1L
        intervals = 0
    }
}
