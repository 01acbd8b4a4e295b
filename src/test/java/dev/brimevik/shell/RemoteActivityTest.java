/*
 * Robolectric tests of RemoteActivity against a local StandInServer that publishes candidates for
 * one app id. Each test publishes a candidate and starts the activity from its release extras or
 * its development extras. It then checks what reaches the screen, the delivery receipt, the
 * last-good pointer on disk or the broadcasts the app sent. The development tests also broadcast
 * overlay, reload and retire actions addressed by session and page id. Frames are paused and
 * surface views get no surface from Robolectric, so the test hands surfaces out itself before it
 * waits for the page-ready broadcast.
 */
package dev.brimevik.shell;

import static dev.brimevik.shell.HostCommandTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {
  private static final String APP_ID = "dev.brimevik.standin.remote";

  private StandInServer server;
  private ActivityController<RemoteActivity> controller;
  private final Set<SurfaceView> surfaces = new HashSet<>();

  @Before
  public void startServer() throws Exception {
    // Paused, the Choreographer delivers frames only as the looper's clock advances, as on a
    // device, rather than whenever one is requested.
    ShadowChoreographer.setPaused(true);
    var app = RuntimeEnvironment.getApplication();
    // The app's own LAUNCH_REMOTE permission is granted before any test builds the activity.
    shadowOf(app).grantPermissions(app.getPackageName() + ".permission.LAUNCH_REMOTE");
    // Port 0 takes any free port; the published extras then carry URLs with the port actually
    // bound.
    server = StandInServer.start(0);
  }

  @After
  public void stop() throws Exception {
    // A test may leave the held activity destroyed already, so teardown drives the lifecycle only
    // while it is alive; the server stops either way.
    if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    server.stop();
  }

  @Test
  public void candidateShowsItsPageAndTheSecondStartHitsTheCache() throws Exception {
    var extras = server.publish(APP_ID, null).getJSONObject("extras");
    // The first start finds no cached copy, so its receipt must say "downloaded"; the same extras
    // after a full destroy must give "cache-hit".
    var activity = start(extras);
    await(() -> text(activity, APP_ID) != null);
    assertEquals("downloaded", disposition(activity));
    // The first activity is destroyed before the second start, so the second activity gets the
    // candidate from the store's cache on disk.
    controller.pause().stop().destroy();
    var again = start(extras);
    await(() -> text(again, APP_ID) != null);
    assertEquals("cache-hit", disposition(again));
  }

  @Test
  public void alteredCandidateIsRefusedOnScreen() throws Exception {
    // The second publish argument names the entry that is altered, so its integrity check fails
    // and the two-line failure text replaces the page.
    var activity = start(server.publish(APP_ID, "artifact/bundle.js").getJSONObject("extras"));
    await(() -> text(activity, "OVXN owner-start failed\n"
        + "OVXN remote entry artifact/bundle.js integrity mismatch") != null);
  }

  @Test
  public void incompleteExtrasAreRefused() throws Exception {
    var extras = server.publish(APP_ID, null).getJSONObject("extras");
    // Removing only the manifest hash is enough for the remote-source step to refuse the extras.
    extras.remove(RemoteCandidateStore.EXTRA_MANIFEST_HASH);
    var activity = start(extras);
    await(() -> text(activity,
        "OVXN remote-source failed\nOVXN remote source extras are incomplete") != null);
  }

  @Test
  public void provisionalPageTurnsVisibleAfterItsFirstFrameAndBecomesLastGood() throws Exception {
    var dev = server.publish(APP_ID, null).getJSONObject("devExtras");
    var activity = start(dev);
    await(() -> text(activity, APP_ID) != null);
    var root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // A development page's root stays at alpha 0 until its first frame, even though its text is
    // already in the view tree.
    assertEquals(0f, root.getAlpha(), 0f);
    // Surface views may appear only after later layouts, so surfaces are handed out on each poll
    // until the page-ready broadcast shows up; giveSurfaces skips slots it already served.
    await(() -> {
      giveSurfaces(activity.getWindow().getDecorView());
      return sent(MainActivity.ACTION_DEV_PAGE_READY) != null;
    });
    assertEquals(1f, root.getAlpha(), 0f);
    // After the page is ready, last-good.json under the no-backup files must name this development
    // candidate's identity.
    var pointer = new File(activity.getNoBackupFilesDir(), "ovxn/remote/last-good.json");
    assertEquals(dev.getString(RemoteCandidateStore.EXTRA_CANDIDATE_IDENTITY),
        new JSONObject(Files.readString(pointer.toPath())).getString("candidateIdentity"));
  }

  @Test
  public void overlayBroadcastShowsItsMessage() throws Exception {
    var activity = startDevPage();
    broadcast(activity, MainActivity.ACTION_DEV_OVERLAY, "Rebuilding r2");
    await(() -> text(activity, "Rebuilding r2") != null);
  }

  @Test
  public void reloadBroadcastRecreatesTheActivity() throws Exception {
    var activity = startDevPage();
    broadcast(activity, MainActivity.ACTION_DEV_RELOAD, null);
    try {
      await(activity::isDestroyed);
    } catch (NullPointerException focusBeforeFirstTraversal) {
      // Robolectric's recreate ends by focusing the new window, whose first traversal waits for a
      // frame of the paused Choreographer; the new activity is resumed by then. One thrown while
      // the controller still holds this activity comes from the app.
      if (controller.get() == activity) throw focusBeforeFirstTraversal;
    }
    // Either way the wait ended, the old activity must be destroyed and the controller must now
    // hold a new instance that shows the page again.
    assertTrue(activity.isDestroyed());
    var recreated = controller.get();
    assertNotSame(activity, recreated);
    await(() -> text(recreated, APP_ID) != null);
  }

  @Test
  public void retireBroadcastFinishesTheActivity() throws Exception {
    var activity = startDevPage();
    broadcast(activity, MainActivity.ACTION_DEV_RETIRE, null);
    await(activity::isFinishing);
  }

  @Test
  public void failureSendsPageFailed() throws Exception {
    // The altered owner program makes a development start fail; the activity must broadcast
    // PAGE_FAILED with "owner-start: " before the message, and finish.
    var activity = start(server.publish(APP_ID, "owner/program.js").getJSONObject("devExtras"));
    await(() -> sent(MainActivity.ACTION_DEV_PAGE_FAILED) != null);
    assertEquals("owner-start: OVXN remote entry owner/program.js integrity mismatch",
        sent(MainActivity.ACTION_DEV_PAGE_FAILED).getStringExtra(MainActivity.EXTRA_DEV_MESSAGE));
    assertTrue(activity.isFinishing());
  }

  private RemoteActivity start(JSONObject extras) throws Exception {
    // The controller field is kept so that stop() tears down the activity started last; setup()
    // runs it through create, start and resume.
    controller = Robolectric.buildActivity(RemoteActivity.class,
        RemoteCandidateStoreTest.intent(extras)).setup();
    return controller.get();
  }

  private RemoteActivity startDevPage() throws Exception {
    // The test waits for the app id on screen so that broadcasts sent afterwards find the page
    // already loaded.
    var activity = start(server.publish(APP_ID, null).getJSONObject("devExtras"));
    await(() -> text(activity, APP_ID) != null);
    return activity;
  }

  /** A broadcast of the development server to the activity's session and page. */
  private static void broadcast(RemoteActivity activity, String action, String message) {
    var page = activity.getIntent();
    // The broadcast is limited to this package and carries the session and page ids copied from
    // the activity's launch intent; message is null for reload and retire.
    activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName())
        .putExtra(MainActivity.EXTRA_DEV_SESSION_ID,
            page.getStringExtra(MainActivity.EXTRA_DEV_SESSION_ID))
        .putExtra(MainActivity.EXTRA_DEV_PAGE_ID,
            page.getStringExtra(MainActivity.EXTRA_DEV_PAGE_ID))
        .putExtra(MainActivity.EXTRA_DEV_MESSAGE, message));
  }

  private static Intent sent(String action) {
    // Broadcasts are scanned in the order the application sent them; the first with the action
    // wins, and null means none yet, which the await conditions test for.
    for (var intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
      if (action.equals(intent.getAction())) return intent;
    return null;
  }

  private static String disposition(RemoteActivity activity) throws Exception {
    // The receipt is a JSON string; "downloaded" marks a fresh fetch and "cache-hit" a candidate
    // served from the store, as the first test expects.
    return new JSONObject(activity.deliveryReceiptForInstrumentation()).getString("disposition");
  }

  /** Each shown surface slot gets its surface, as the window gives it on a device. */
  private void giveSurfaces(View view) {
    // A slot qualifies once it is shown, has a width and has a holder callback; surfaces.add comes
    // last in the chain, so a slot is served once and only after it qualifies.
    if (view instanceof SurfaceView slot && slot.isShown() && slot.getWidth() > 0
        && !((ShadowSurfaceView) Shadow.extract(slot)).getFakeSurfaceHolder().getCallbacks().isEmpty()
        && surfaces.add(slot)) giveSurface(slot);
    if (view instanceof ViewGroup group)
      for (var index = 0; index < group.getChildCount(); index += 1)
        giveSurfaces(group.getChildAt(index));
  }

  /** The slot gets a surface of its size, created and changed. */
  static void giveSurface(SurfaceView slot) {
    // The same Surface and holder go to every callback of the slot, first as created, then as
    // changed to the slot's current size in RGBA_8888.
    var surface = new Surface(new SurfaceTexture(0));
    // Callbacks that read the surface from the holder get this one through the overridden
    // getSurface.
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
  }

  private static TextView text(RemoteActivity activity, String text) {
    // The search starts at the decor view, so text anywhere in the window matches, not only in the
    // content view; null if none matches.
    return (TextView) HostCommandTest.find(activity.getWindow().getDecorView(),
        view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
  }

}
