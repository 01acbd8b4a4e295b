/*
 * Drives MainActivity's page through touches, typing, scrolling and configuration changes. It also
 * tests lower-level pieces directly: ProjectionHost planning and patching, list window requests,
 * GestureHost timing and ProjectionSession event order. Tests that call start() keep an activity
 * in controller and activity. Tests that call startSession() keep an OwnerSession with its receipt
 * and device facts instead, and have no activity. destroy() tears down whichever of the two was
 * made. Because start() pauses the Choreographer, frames advance only through await and idle.
 */
package dev.brimevik.shell;

import static dev.brimevik.shell.HostCommandTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** Each node kind of the page and the events that change it, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class InteractionTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * Set only by startSession, and closed after the test.
   */
  private OwnerSession session;
  private OwnerSession.StartReceipt receipt;
  private ProjectionHost.DeviceFacts facts;

  @After
  public void destroy() throws Exception {
    // activity is always set together with controller, by start.
    if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    if (session != null) session.close();
  }

  @Test
  public void everyKindShowsAndTheImageLoadIsReported() throws Exception {
    start();
    for (var kind : List.of(EditText.class, Switch.class, ProgressBar.class, ImageView.class,
        ScrollView.class, SurfaceView.class))
      assertNotNull(kind.getSimpleName(), find(kind::isInstance));
    // The load reaches the page before its first frame, so its next plan shows it.
    var image = (ImageView) find(ImageView.class::isInstance);
    // Waits for both the drawable and the end of the pending semantic event, then asks for a new
    // projection so that the page can show the load.
    await(() -> image.getDrawable() != null && !activity.semanticEventPendingForInstrumentation());
    activity.requestProjectionForInstrumentation();
    await(() -> text("Image loaded 8x8") != null);
  }

  @Test
  public void typedTextIsEchoed() throws Exception {
    start();
    var field = (EditText) find(EditText.class::isInstance);
    field.requestFocus();
    // Appending to the field's text is enough to send the input; the page answers with an echo.
    field.getText().append("hello");
    await(() -> text("Echo: hello") != null);
    // The field is searched for again because a commit may rebuild the tree, and it must still
    // hold the typed text.
    assertEquals("hello", ((EditText) find(EditText.class::isInstance)).getText().toString());
  }

  @Test
  public void longPressHidesTheSurfaceSoTheSwitchRestylesTheBoxThroughAPatch() throws Exception {
    start();
    // Held for 800 ms in 16 ms frames before the finger lifts.
    press(text("Hold: hide surface"), 800);
    await(() -> text("Hold: show surface") != null
        && !activity.semanticEventPendingForInstrumentation());
    // The surface is gone, so the switch's change can be committed as a patch; a later test shows
    // a patch is refused while a surface is shown.
    assertNull(find(SurfaceView.class::isInstance));
    var toggle = (Switch) find(Switch.class::isInstance);
    toggle.performClick();
    // The switch shows the flip only once the page has it.
    assertFalse(toggle.isChecked());
    // Exactly one patch carries the switch's flip; only after it commits is the switch checked.
    await(() -> activity.committedPatchCountForInstrumentation() == 1);
    assertTrue(toggle.isChecked());
    var indicator = find(ProgressBar.class::isInstance);
    assertEquals(View.VISIBLE, indicator.getVisibility());
    // After the patch, the indicator's parent box carries the background colour #f97316.
    assertEquals(Color.parseColor("#f97316"), ((GradientDrawable) ((View) indicator.getParent())
        .getBackground()).getColor().getDefaultColor());
  }

  @Test
  public void aPatchThatRestoresTheProgramsInputValueSendsNoInputOfItsOwn() throws Exception {
    start();
    press(text("Hold: hide surface"), 800);
    await(() -> text("Hold: show surface") != null
        && !activity.semanticEventPendingForInstrumentation());
    ((Switch) find(Switch.class::isInstance)).performClick();
    // Typed while the switch's event runs, so its patch still holds the program's empty value.
    var field = (EditText) find(EditText.class::isInstance);
    field.getText().append("x");
    var looper = shadowOf(Looper.getMainLooper());
    // Runs main-looper tasks one at a time, without moving the clock, until the patch commits;
    // while the looper is idle it sleeps so the owner thread can work.
    while (activity.committedPatchCountForInstrumentation() == 0) {
      if (looper.isIdle()) Thread.sleep(5);
      else looper.runOneTask();
    }
    // Finishing composition ends the typing; the echo shows that x still reaches the program after
    // the patch restored its empty value.
    field.onCreateInputConnection(new EditorInfo()).finishComposingText();
    await(() -> !activity.semanticEventPendingForInstrumentation());
    assertNotNull(text("Echo: x"));
  }

  @Test
  public void scrollingTheListMovesItsWindow() throws Exception {
    start();
    // The first window observation must exist before the scroll.
    await(() -> activity.listWindowObservationForInstrumentation() != null);
    // scrollTo takes pixels.
    find(ScrollView.class::isInstance).scrollTo(0, 300);
    await(() -> text("Row 13") != null
        && activity.listWindowObservationForInstrumentation() != null);
    // text() matches exactly, so "Row 1" does not match "Row 13"; the first row has left the
    // window.
    assertNull(text("Row 1"));
    // The observation has moved on to window revision 2.
    assertEquals(2, activity.listWindowObservationForInstrumentation().windowRevision);
  }

  @Test
  public void panOnTheBoxShowsItsTranslation() throws Exception {
    start();
    var at = center(text("Drag me"));
    var down = SystemClock.uptimeMillis();
    // Every event in the pan shares this down time.
    touch(down, MotionEvent.ACTION_DOWN, at[0], at[1]);
    for (var step = 1; step <= 6; step += 1) {
      idle(16);
      // Six moves, one frame apart, each add 10 px across and 20/6 px down, ending at +60, +20.
      touch(down, MotionEvent.ACTION_MOVE, at[0] + 10 * step, at[1] + 20 * step / 6f);
    }
    idle(16);
    // The up event repeats the final point, so the pan ends at the same +60, +20 the page reports.
    touch(down, MotionEvent.ACTION_UP, at[0] + 60, at[1] + 20);
    await(() -> text("Pan +60, +20") != null);
  }

  @Test
  public void aChangedWindowSizeIsPlannedAgain() throws Exception {
    start();
    RuntimeEnvironment.setQualifiers("w500dp-h900dp");
    // The worked width: (500 − 2 × 16 − 12) / 2 = 228 for each of the two columns.
    controller.configurationChange();
    // Two columns in 500 dp less the 16 dp margins and the 12 dp gap between them.
    await(() -> find(EditText.class::isInstance).getWidth() == 228);
    // The owner keeps running through the configuration change.
    assertTrue(activity.ownerRunningForInstrumentation());
  }

  @Test
  public void aListRequestNoNewerThanTheWindowIsDropped() throws Exception {
    var first = startSession();
    var list = listNode(first);
    // A list window request with sequence 5 is dispatched against the first plan.
    ProjectionHost.dispatchEventResult(session, receipt, first, list, "listWindowRequest", null, 1,
        null, request(first, list, 5), null);
    // Plans revision 2, after the request at sequence 5.
    var moved = ProjectionHost.planPending(session, receipt, facts, 2, null);
    // The new plan refuses a request whose sequence is no newer than 5, and accepts 6.
    assertFalse(ProjectionHost.acceptsEvent(moved, request(moved, list, 5)));
    assertTrue(ProjectionHost.acceptsEvent(moved, request(moved, list, 6)));
  }

  @Test
  public void aPatchIsRefusedWhileASurfaceIsShown() throws Exception {
    var pending = startSession();
    // The first plan shows a SurfaceView, so the materialized result is a scene that applyPatch
    // refuses.
    var shown = ProjectionHost.materialize(RuntimeEnvironment.getApplication(), pending,
        (source, event) -> {});
    // The patch has the same plan as its source and target, and no ops.
    var patch = new ProjectionHost.Patch("patch:0000000000000002", pending, pending, List.of());
    assertEquals("OVXN stable patch source is not a native scene",
        assertThrows(IllegalStateException.class, () -> ProjectionHost.applyPatch(patch, shown))
            .getMessage());
  }

  @Test
  public void aReleaseStampedBeforeTheLongPressTimerEndsTheGesture() throws Exception {
    var states = new ArrayList<GestureHost.State>();
    var gestures = new GestureHost(event -> states.add(event.state), 8);
    // One long-press gesture on node box, which needs 500 ms held within 10 dp.
    gestures.publish(1, Map.of("box", GestureHost.Descriptor.parse(new JSONArray(
        "[{\"gestureId\":\"hold\",\"kind\":\"long-press\",\"enabled\":true,"
            + "\"handlerSlots\":[\"start\",\"end\"],\"simultaneousWith\":[],\"requireFailureOf\":[],"
            + "\"config\":{\"minDurationMs\":500,\"maxDistanceDp\":10}}]"))));
    var at = List.of(new GestureHost.Pointer(0, 10, 10));
    // begin is true: the down at 1000 ms on box is taken up by its gesture.
    assertTrue(gestures.begin(new GestureHost.Target("box", List.of("box")),
        new GestureHost.Sample(GestureHost.Action.DOWN, 0, 1_000, at)));
    // Advancing to 1600 passes 1500, 500 ms after the down, so the gesture begins; the up stamped
    // 1590, given after that advance, then ends it.
    gestures.advanceTo(1_600);
    gestures.consume(new GestureHost.Sample(GestureHost.Action.UP, 0, 1_590, at));
    assertEquals(List.of(GestureHost.State.BEGAN, GestureHost.State.ENDED), states);
  }

  @Test
  public void aQueuedEventIsNeverOvertaken() {
    var head = new ProjectionSession.Head(1, "projection:1", 1, "transaction:1");
    // Differs from head only in its projection identity, so it is stale.
    var stale = new ProjectionSession.Head(1, "projection:0", 1, "transaction:1");
    // A newer event rejected as stale settles nothing before it.
    var events = new ProjectionSession(8);
    events.requestProjection(1);
    events.publish(head);
    // The first press is admitted and started, so later events queue behind it.
    var first = events.admit(head, "node", "press", null).event;
    events.start(first);
    assertEquals(ProjectionSession.Decision.QUEUED, events.admit(head, "node", "press", null).decision);
    events.complete(first, 1, "transaction:1", "handled");
    assertEquals(ProjectionSession.Decision.REJECTED, events.admit(stale, "node", "press", null).decision);
    // The earlier queued press is still ahead, so a current event queues instead of running.
    assertEquals(ProjectionSession.Decision.QUEUED, events.admit(head, "node", "press", null).decision);
    // An event that coalesces its queued tail still follows a newer style-state event.
    events = new ProjectionSession(8);
    events.requestProjection(1);
    events.publish(head);
    first = events.admit(head, "node", "press", null).event;
    events.start(first);
    // A text change, then a style-state event, queue behind the running press.
    events.admit(head, "node", "changeText", null);
    events.admit(head, "node", "nativeStyleState:active", null);
    events.complete(first, 1, "transaction:1", "handled");
    // The second text change does not merge into the first, since a style-state event lies between
    // them.
    assertEquals(ProjectionSession.Decision.QUEUED,
        events.admit(head, "node", "changeText", null).decision);
  }

  @Test
  public void anInlineTextRunTakesOnlyThePressesInItsRect() {
    // Every check for this case runs inside ProjectionHost; the test supplies only a context.
    ProjectionHost.verifyInlineTextRunForTest(RuntimeEnvironment.getApplication());
  }

  private void start() throws InterruptedException {
    ShadowChoreographer.setPaused(true);
    controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
    activity = controller.get();
    // The page is ready once the box labelled "Drag me" shows.
    await(() -> text("Drag me") != null);
  }

  /** Starts the embedded program without an activity and plans its page once. */
  private ProjectionHost.Pending startSession() throws Exception {
    var context = RuntimeEnvironment.getApplication();
    session = new OwnerSession();
    // The resource adapter is bound before the session starts.
    session.bindLiveResourceAdapter(new AndroidLiveResourceHost(context, session,
        new Handler(Looper.getMainLooper()), () -> {}));
    receipt = session.start(context, 1, OwnerSession.ProgramInput.embedded(context), null, false);
    // The 411 and 891 match the class's w411dp-h891dp qualifiers.
    facts = new ProjectionHost.DeviceFacts(411, 891, 0, 0, 0, 0, 1, 1, "sans-serif");
    // Plans revision 1 of the page.
    return ProjectionHost.planPending(session, receipt, facts, 1, null);
  }

  private static String listNode(ProjectionHost.Pending pending) throws JSONException {
    var ops = pending.projection.getJSONArray("nativeOps");
    var index = 0;
    while (!ops.getJSONObject(index).getString("type").equals("create-scroll-container")) index++;
    return ops.getJSONObject(index).getString("nodeIdentity");
  }

  /** A request scrolled 300 dp down, past the first window's rows. */
  private static ListWindowHost.Event request(ProjectionHost.Pending pending, String list,
      long sequence) {
    // Every field but the sequence comes from the given plan, so the request matches its
    // revisions.
    return new ListWindowHost.Event("listWindowRequest", list, new ListWindowHost.Request(1,
        pending.interactionPlan.projectionRevision, pending.transactionRevision, list, sequence,
        300, 96, "forward", null), null);
  }

  private void press(View view, long holdMillis) throws InterruptedException {
    var at = center(view);
    var down = SystemClock.uptimeMillis();
    // Down, then the main looper runs for the hold time, then up at the same point with the same
    // down time.
    touch(down, MotionEvent.ACTION_DOWN, at[0], at[1]);
    idle(holdMillis);
    touch(down, MotionEvent.ACTION_UP, at[0], at[1]);
  }

  private static float[] center(View view) {
    var location = new int[2];
    view.getLocationInWindow(location);
    // Centre of the view in window coordinates, which the activity's dispatchTouchEvent takes.
    return new float[] {location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
  }

  private void touch(long down, int action, float x, float y) {
    // Each event is stamped with the current clock, which idle advances, so moves carry later
    // times than the down.
    var event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    activity.dispatchTouchEvent(event);
    event.recycle();
  }

  /** Runs the main looper frame by frame for the given time while the owner thread works. */
  private static void idle(long millis) throws InterruptedException {
    // Rounds up to whole 16 ms frames: 800 ms takes 50 frames, and 20 ms takes 2.
    for (var elapsed = 0; elapsed < millis; elapsed += 16) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      Thread.sleep(10);
    }
  }

  private TextView text(String text) {
    // Matches the whole text, unlike HostCommandTest.text, and includes EditTexts.
    return (TextView) find(
        view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
  }

  private View find(Predicate<View> match) {
    return HostCommandTest.find(activity.getWindow().getDecorView(), match);
  }

}
