/*
 * Robolectric tests of MainActivity, each launched through the shared page rule from an intent
 * whose extras pick the behaviour under test: none for the plain counter page, a navigation title
 * for the back bar, or a trace request id for the startup trace sample. After the launch the tests
 * inspect the view tree, the result intent or the teardown state. The local text helper narrows
 * the HostCommandTest lookups to TextViews whose text equals a given string.
 */
package dev.brimevik.shell;

import static dev.brimevik.shell.HostCommandTest.await;
import static dev.brimevik.shell.HostCommandTest.find;
import static dev.brimevik.shell.HostCommandTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * JUnit applies only public rule fields; its controller is also used directly in
   * finishingClosesTheSession to drive the lifecycle.
   */
  @Rule public final HostCommandTest.Page page = new HostCommandTest.Page();

  @Test
  public void startShowsTheEmbeddedPage() throws Exception {
    var activity = page.launch(new Intent());
    assertNotNull(find(activity, SurfaceView.class::isInstance));
    assertNotNull(text(activity, "Presses: 0"));
    assertTrue(activity.ownerRunningForInstrumentation());
  }

  @Test
  public void pressesAreCountedOnThePage() throws Exception {
    var activity = page.launch(new Intent());
    tap(activity, "Presses: 0");
    // The second tap looks the view up by its new label, so it can only run once the page shows
    // "Presses: 1".
    await(() -> text(activity, "Presses: 1") != null);
    tap(activity, "Presses: 1");
    await(() -> text(activity, "Presses: 2") != null);
  }

  @Test
  public void navigationTitleShowsAndBackFinishes() throws Exception {
    var activity =
        page.launch(new Intent().putExtra(MainActivity.EXTRA_NAVIGATION_TITLE, "Home page"));
    assertNotNull(text(activity, "Home page"));
    find(activity, view -> "Navigate back".equals(String.valueOf(view.getContentDescription())))
        .performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void traceRequestReturnsTheStartupSample() throws Exception {
    var activity =
        page.launch(new Intent().putExtra(MainActivity.EXTRA_TRACE_REQUEST_ID, "trace-1"));
    // Robolectric gives a SurfaceView no surface by itself, so the test hands it one before
    // waiting for the result intent.
    RemoteActivityTest.giveSurface((SurfaceView) find(activity, SurfaceView.class::isInstance));
    await(() -> shadowOf(activity).getResultIntent() != null);
    var result = shadowOf(activity).getResultIntent();
    assertEquals("trace-1", result.getStringExtra(MainActivity.EXTRA_TRACE_REQUEST_ID));
    var sample = new JSONObject(result.getStringExtra(MainActivity.EXTRA_TRACE_SAMPLE));
    assertEquals("startup", sample.getString("trigger"));
    assertEquals("impeller", sample.getJSONObject("frame").getString("lane"));
    // Only the "frame:" prefix is checked, so the rest of the identity may take any value.
    assertTrue(sample.getJSONObject("frame").getString("frameIdentity").startsWith("frame:"));
  }

  @Test
  public void finishingClosesTheSession() throws Exception {
    var activity = page.launch(new Intent());
    activity.finish();
    // Under Robolectric finish() alone does not destroy the activity, so the controller walks it
    // through pause, stop and destroy before the session's teardown is awaited.
    page.controller.pause().stop().destroy();
    await(activity::terminalSettled);
    assertTrue(activity.terminalDisposed());
    assertFalse(activity.ownerPoisonedForInstrumentation());
    assertNull(activity.terminalFailure());
  }

  /**
   * contentEquals needs the whole text to match, so "Presses: 1" does not match "Presses: 10";
   * null means no such view, which the await conditions test for.
   */
  private static TextView text(MainActivity activity, String text) {
    return (TextView) find(activity,
        view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
  }

}
