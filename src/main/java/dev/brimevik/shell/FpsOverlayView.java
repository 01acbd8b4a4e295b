/*
 * A non-interactive text overlay that shows a VSYNC FPS readout, updated from Choreographer frame
 * callbacks and labelled with the renderer lane. start resets the cadence and registers a frame
 * callback that re-posts itself each frame. stop, which also runs on detaching from the window,
 * removes the callback and resets the cadence again.
 */
package dev.brimevik.shell;

import android.content.Context;
import android.graphics.Color;
import android.view.Choreographer;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

final class FpsOverlayView extends TextView implements Choreographer.FrameCallback {
  private final FrameCadence cadence = new FrameCadence();

  /**
   * Guards against registering twice; doFrame also checks it so a late callback after stop does
   * nothing.
   */
  private boolean started;
  private String lane = "--";

  FpsOverlayView(Context context) {
    super(context);
    setText("OVXN \u00b7 VSYNC -- FPS \u00b7 --");
    setTextSize(12);
    setTextColor(Color.WHITE);
    setGravity(Gravity.CENTER);
    setBackgroundColor(0xcc111827);
    int padding = Math.round(8 * getResources().getDisplayMetrics().density);
    setPadding(padding, padding / 2, padding, padding / 2);
    setClickable(false);
    setFocusable(false);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  void start() {
    if (started) return;
    started = true;
    cadence.reset();
    Choreographer.getInstance().postFrameCallback(this);
  }

  void stop() {
    if (!started) return;
    started = false;
    Choreographer.getInstance().removeFrameCallback(this);
    cadence.reset();
  }

  /**
   * Only native or impeller are accepted, shown upper-cased as NATIVE or IMPELLER.
   */
  void setRendererLane(String value) {
    if (!value.equals("native") && !value.equals("impeller")) {
      throw new IllegalArgumentException("OVXN FPS renderer lane is invalid");
    }
    lane = value.toUpperCase(Locale.ROOT);
  }

  @Override
  public void doFrame(long frameTimeNanos) {
    if (!started) return;
    // The text changes only when the cadence returns a value; null keeps the last readout.
    Integer fps = cadence.onFrame(frameTimeNanos);
    if (fps != null) {
      setText("OVXN \u00b7 VSYNC " + fps + " FPS \u00b7 " + lane);
    }
    // Choreographer callbacks fire once, so each frame re-posts to keep sampling.
    Choreographer.getInstance().postFrameCallback(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    stop();
    super.onDetachedFromWindow();
  }
}
