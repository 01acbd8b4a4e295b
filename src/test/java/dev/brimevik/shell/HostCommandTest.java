/*
 * Tests host commands such as focus, blur, measure and scroll-to in two ways. End to end, they run
 * on MainActivity's page; directly, they run on a hand-built HostCommand.Visible, which must
 * refuse stale tokens, past deadlines and targets of the wrong kind. The file also holds helpers
 * that the other test classes import: the Page rule, newProcess, tap, await, text and find. Page
 * pauses the Choreographer, so frames come only when await advances the main looper, and it resets
 * static state before and after each test.
 */
package dev.brimevik.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HostCommandTest {
  @Rule public final Page page = new Page();

  @Test
  public void pageFocusesBlursMeasuresAndScrolls() throws Exception {
    var activity = page.launch(new Intent());
    tap(activity, "focus");
    // find returns the first EditText, in depth-first order.
    await(() -> find(activity, EditText.class::isInstance).hasFocus());
    tap(activity, "blur");
    await(() -> !find(activity, EditText.class::isInstance).hasFocus());
    tap(activity, "measure");
    // Storage that an earlier test's closing session still holds may carry another count.
    var button = (View) text(activity, "Presses: ").getParent();
    // The expected text is the button's size in dp, rounded to whole numbers; at density 2, a 200
    // by 96 pixel button reads "100x48".
    var density = activity.getResources().getDisplayMetrics().density;
    var size = String.format(Locale.ROOT, "%.0fx%.0f", button.getWidth() / density,
        button.getHeight() / density);
    await(() -> text(activity, "Command: measure completed " + size) != null);
    tap(activity, "scroll to end");
    // Only checks that the scroll left the top; the exact end position is not compared.
    await(() -> find(activity, ScrollView.class::isInstance).getScrollY() > 0);
    tap(activity, "scroll to top");
    // Each commit builds a new tree, whose ScrollView reads 0 until its first layout restores the
    // saved position; a list window re-plan may land before the press is handled.
    await(() -> text(activity, "Command: scroll-to completed") != null
        && !find(activity, ScrollView.class::isInstance).isLayoutRequested());
    assertEquals(0, find(activity, ScrollView.class::isInstance).getScrollY());
    // Five commands completed: focus, blur, measure, scroll to end and scroll to top.
    assertEquals(5, activity.completedHostCommandCountForInstrumentation());
  }

  @Test
  public void staleOrLateCommandsAreNotRun() {
    // The page is at projection revision 2, and its single token is current for it.
    var visible = visible(2, new EditText(context()), "input");
    var token = visible.tokens().get(0);
    // A copy of the current token that changes only the third field, setting it to 1, below the
    // visible revision 2.
    var older = new HostCommand.Token(token.ownerScope, token.ownerGeneration, 1,
        token.projectionIdentity, token.layoutRevision, token.layoutIdentity,
        token.mountIdentity, token.nodeIdentity);
    var stale = visible.execute(context(), command(older, "focus", soon()));
    assertEquals("stale projection", stale.status + " " + stale.reason);
    // A deadline of 0 is already past, so even the current token's command is cancelled rather
    // than run.
    var late = visible.execute(context(), command(token, "focus", 0));
    assertEquals("cancelled deadline", late.status + " " + late.reason);
  }

  @Test
  public void commandsATargetCannotServeAreRejected() {
    var text = visible(1, new TextView(context()), "text");
    // A plain TextView target cannot be focused; below, a bare View of kind surface cannot be
    // measured, and both give the same reason.
    var focus = text.execute(context(), command(text.tokens().get(0), "focus", soon()));
    assertEquals("rejected unsupported-command", focus.status + " " + focus.reason);
    var slot = visible(1, new View(context()), "surface");
    var measure = slot.execute(context(), command(slot.tokens().get(0), "measure", soon()));
    assertEquals("rejected unsupported-command", measure.status + " " + measure.reason);
  }

  /** One node of the given kind on screen, at the given projection revision. */
  private static HostCommand.Visible visible(int revision, View view, String kind) {
    var node = "node:0000000000000001";
    // Fields that the command checks do not read are left null or filled with placeholders.
    var receipt = new OwnerSession.StartReceipt("owner-scope:0000000000000001", 1, "a", "p",
        "ad", "pr", "l", "r", false, null);
    // The plan holds one target of the given kind at 0,0, 100 wide and 40 high, and the
    // materialized map ties the same node to the view.
    var pending = new ProjectionHost.Pending(null, null, null, null, "projection:0000000000000002",
        "layout-plan:0000000000000002", 1, "transaction:0000000000000001", null, 0, 0, 2.0, null,
        Map.of(node, new HostCommand.Target(node, kind, 0, 0, 100, 40)), null);
    var materialized = new ProjectionHost.Materialized(null, null, Map.of(node, view), null,
        List.of(), null);
    return new HostCommand.Visible(receipt, revision, pending, materialized);
  }

  private static HostCommand.Request command(HostCommand.Token token, String type,
      double deadline) {
    // Only the token, type and deadline vary between these tests; the other fields stay fixed.
    return new HostCommand.Request(token, 1, deadline, type, 0, 0, false);
  }

  private static double soon() {
    // Deadlines are in milliseconds on the System.nanoTime clock; this one is 60 seconds ahead.
    return System.nanoTime() / 1e6 + 60_000;
  }

  private static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * Each test as in a new process, with vsync following the clock, which await advances; after
   * it, the activity it launched is destroyed and its session closed, so that no storage stays
   * open into the next test.
   */
  static class Page extends ExternalResource {
    /**
     * Set by launch and read by after; it stays null when a test never launches an activity.
     */
    ActivityController<MainActivity> controller;

    @Override
    protected void before() throws Exception {
      // While paused, the Choreographer gives a frame only when the looper clock moves, so frames
      // follow await.
      ShadowChoreographer.setPaused(true);
      newProcess();
    }

    @Override
    protected void after() {
      try {
        if (controller != null) {
          // A test may already have destroyed the activity itself, so destroy is called only if
          // needed.
          if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
          // Waits for the session's shutdown to finish, so no storage is still open when static
          // state is reset.
          await(controller.get()::terminalSettled);
        }
        newProcess();
      } catch (Exception error) {
        // A failure during teardown fails the test instead of being dropped.
        throw new AssertionError(error);
      }
    }

    /** Launches MainActivity and waits for its page. */
    MainActivity launch(Intent intent) throws InterruptedException {
      // setup() takes the activity through create, start, resume and visible before the page is
      // awaited.
      controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
      var activity = controller.get();
      // Matches by substring, so the page counts as ready whatever the press count is.
      await(() -> text(activity, "Presses: ") != null);
      return activity;
    }
  }

  /**
   * As in a new process: owner generations count from 1 again, and storage opens anew, in this
   * test's files.
   */
  static void newProcess() throws Exception {
    // The counter is set to 0 through reflection, so the next owner started gets generation 1.
    var generation = MainActivity.class.getDeclaredField("NEXT_GENERATION");
    generation.setAccessible(true);
    ((AtomicInteger) generation.get(null)).set(0);
    // Clearing the flag makes CapabilityHost open its storage again on next use.
    var initialized = CapabilityHost.class.getDeclaredField("initialized");
    initialized.setAccessible(true);
    initialized.set(null, false);
  }

  /** A finger down and up at the middle of the view showing the label. */
  static void tap(MainActivity activity, String label) throws InterruptedException {
    // The whole label must match, unlike text(), and EditTexts are skipped so that typed input
    // cannot match.
    Predicate<View> labelled = view -> view instanceof TextView && !(view instanceof EditText)
        && label.contentEquals(((TextView) view).getText());
    await(() -> find(activity, labelled) != null);
    // The view is searched again because await keeps no result; this assumes the page does not
    // change between the two searches.
    View view = find(activity, labelled);
    var location = new int[2];
    view.getLocationInWindow(location);
    float x = location[0] + view.getWidth() / 2f;
    float y = location[1] + view.getHeight() / 2f;
    // Down and up share one timestamp, so the tap carries no hold time.
    var time = SystemClock.uptimeMillis();
    for (var action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      var event = MotionEvent.obtain(time, time, action, x, y, 0);
      activity.dispatchTouchEvent(event);
      event.recycle();
    }
  }

  /** Runs the main looper frame by frame until the condition holds, while other threads work. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // Gives up after 60 seconds of wall time; each turn advances the looper one 16 ms frame,
    // checks the condition, then sleeps 10 ms so other threads can run.
    for (var end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      if (condition.getAsBoolean()) return;
      Thread.sleep(10);
    }
    throw new AssertionError("condition not reached");
  }

  /** The text view whose text contains the given text. */
  static TextView text(MainActivity activity, String text) {
    // Substring match; returns null when no view matches.
    return find(activity, view -> view instanceof TextView && !(view instanceof EditText)
        && ((TextView) view).getText().toString().contains(text));
  }

  @SuppressWarnings("unchecked")
  static <T extends View> T find(MainActivity activity, Predicate<View> match) {
    // The cast is unchecked, so a caller that expects a type its predicate does not guarantee gets
    // a ClassCastException where it uses the result.
    return (T) find(activity.getWindow().getDecorView(), match);
  }

  static View find(View view, Predicate<View> match) {
    // Depth-first, parent before children; the first match wins, and null means none.
    if (match.test(view)) return view;
    if (view instanceof ViewGroup group) {
      for (var index = 0; index < group.getChildCount(); index += 1) {
        var found = find(group.getChildAt(index), match);
        if (found != null) return found;
      }
    }
    return null;
  }
}
