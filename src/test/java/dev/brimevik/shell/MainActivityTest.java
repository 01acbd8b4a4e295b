package dev.brimevik.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String APP_ID = "dev.brimevik.home";

  private ActivityController<MainActivity> controller;

  /** Vsync follows the clock, which await advances; the FPS overlay would otherwise never idle. */
  @Before
  public void pauseVsync() throws Exception {
    ShadowChoreographer.setPaused(true);
    // Each test is a new process: its storage opens afresh in its own files folder.
    HostCommandTest.newProcess();
  }

  @After
  public void destroy() {
    if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
  }

  @Test
  public void startShowsTheEmbeddedPage() throws Exception {
    var activity = start(new Intent());
    assertNotNull(find(activity, SurfaceView.class::isInstance));
    assertNotNull(text(activity, "Presses: 0"));
    assertTrue(activity.ownerRunningForInstrumentation());
  }

  @Test
  public void pressesAreCountedOnThePage() throws Exception {
    var activity = start(new Intent());
    tap(activity, text(activity, "Presses: 0"));
    await(() -> text(activity, "Presses: 1") != null);
    tap(activity, text(activity, "Presses: 1"));
    await(() -> text(activity, "Presses: 2") != null);
  }

  @Test
  public void navigationTitleShowsAndBackFinishes() throws Exception {
    var activity = start(new Intent().putExtra(MainActivity.EXTRA_NAVIGATION_TITLE, "Home page"));
    assertNotNull(text(activity, "Home page"));
    find(activity, view -> "Navigate back".equals(String.valueOf(view.getContentDescription())))
        .performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void traceRequestReturnsTheStartupSample() throws Exception {
    var activity = start(new Intent().putExtra(MainActivity.EXTRA_TRACE_REQUEST_ID, "trace-1"));
    var slot = (SurfaceView) find(activity, SurfaceView.class::isInstance);
    var surface = new Surface(new SurfaceTexture(0));
    var holder = new ShadowSurfaceView.FakeSurfaceHolder() {
      @Override
      public Surface getSurface() {
        return surface;
      }
    };
    for (SurfaceHolder.Callback callback :
        ((ShadowSurfaceView) Shadow.extract(slot)).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
      callback.surfaceChanged(holder, PixelFormat.RGBA_8888, slot.getWidth(), slot.getHeight());
    }
    await(() -> shadowOf(activity).getResultIntent() != null);
    var result = shadowOf(activity).getResultIntent();
    assertEquals("trace-1", result.getStringExtra(MainActivity.EXTRA_TRACE_REQUEST_ID));
    var sample = new JSONObject(result.getStringExtra(MainActivity.EXTRA_TRACE_SAMPLE));
    assertEquals("startup", sample.getString("trigger"));
    assertEquals("impeller", sample.getJSONObject("frame").getString("lane"));
    assertTrue(sample.getJSONObject("frame").getString("frameIdentity").startsWith("frame:"));
  }

  @Test
  public void finishingClosesTheSession() throws Exception {
    var activity = start(new Intent());
    activity.finish();
    controller.pause().stop().destroy();
    await(activity::terminalSettled);
    assertTrue(activity.terminalDisposed());
    assertFalse(activity.ownerPoisonedForInstrumentation());
    assertNull(activity.terminalFailure());
  }

  private MainActivity start(Intent intent) throws InterruptedException {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    var activity = controller.get();
    await(() -> text(activity, APP_ID) != null);
    return activity;
  }

  /** A finger down and up at the view's centre, through the activity as the window delivers it. */
  private static void tap(MainActivity activity, View view) {
    var location = new int[2];
    view.getLocationInWindow(location);
    float x = location[0] + view.getWidth() / 2f;
    float y = location[1] + view.getHeight() / 2f;
    var time = SystemClock.uptimeMillis();
    for (var action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      var event = MotionEvent.obtain(time, time, action, x, y, 0);
      activity.dispatchTouchEvent(event);
      event.recycle();
    }
  }

  /** Runs the main looper frame by frame until the condition holds, while the owner thread works. */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (var attempt = 0; attempt < 500; attempt += 1) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      if (condition.getAsBoolean()) return;
      Thread.sleep(10);
    }
    throw new AssertionError("condition not reached");
  }

  private static TextView text(MainActivity activity, String text) {
    return (TextView) find(activity,
        view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
  }

  private static View find(MainActivity activity, Predicate<View> match) {
    return HostCommandTest.find(activity.getWindow().getDecorView(), match);
  }

}
