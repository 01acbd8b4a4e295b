/*
 * Robolectric tests that drive AssistantActivity against a local server started before each test
 * and stopped after it. The helpers build on each other: start() creates the activity and waits
 * until it is ready, connect() also saves the base URL, and prompt() also submits a prompt and
 * returns the intent that was launched for the page. Favourite actions go through the
 * ResultReceiver placed in that intent. The request-cache validators are called directly, and
 * assertRejected compares their exact messages. A paused Choreographer and explicit waits keep
 * each step in order.
 */
package dev.brimevik.shell;

import static dev.brimevik.shell.HostCommandTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import unnamed.FavoriteItem;

@RunWith(RobolectricTestRunner.class)
public class AssistantActivityTest {
  /**
   * Published to the server before every test; connect() expects it as the title and as an entry
   * in the example list.
   */
  private static final String APP_ID = "dev.brimevik.standin.remote";

  private StandInServer server;
  private String base;
  private ActivityController<AssistantActivity> controller;
  private AssistantActivity activity;

  @Before
  public void startServer() throws Exception {
    // With Robolectric's default Choreographer every frame is due at once, so RemoteActivity's FPS overlay,
    // which reposts its frame callback, would keep the main looper busy forever; frames follow the clock instead.
    ShadowChoreographer.setPaused(true);
    // The port comes from the "standin.port" system property, or 0 when it is unset.
    server = StandInServer.start(Integer.getInteger("standin.port", 0));
    server.publish(APP_ID, null);
    base = "http://127.0.0.1:" + server.port();
  }

  @After
  public void stop() throws Exception {
    // Tests that restart the activity have already destroyed the earlier one; this tears down only
    // a live activity.
    if (activity != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    server.stop();
  }

  @Test
  public void enteringTheBaseUrlListsTheExperiences() throws Exception {
    connect();
    assertNotNull(text(activity.exampleList, APP_ID));
    assertEquals(APP_ID, activity.title.getText().toString());
    assertTrue(activity.submitButton.isEnabled());
  }

  @Test
  public void promptOpensThePageAndTheTraceViewerShowsItsEvents() throws Exception {
    var started = prompt("a page of notes");
    assertEquals(RemoteActivity.class.getName(), started.getComponent().getClassName());
    var remote = open(started);
    remote.finish();
    // Passes the remote page's result back as an activity result, so the drawer's trace viewer
    // label then reads "Trace Viewer · 1".
    shadowOf(activity).receiveResult(started, shadowOf(remote).getResultCode(), shadowOf(remote).getResultIntent());
    click(text(activity.drawer, "Trace Viewer · 1"));
    var requestId = started.getStringExtra("dev.brimevik.shell.traceRequestId");
    // A trace list entry starts with the experience label, " · ", then the shortened request id.
    click(text(dialog(), "dev-brimevik-standin-remote · " + AssistantActivity.shorten(requestId)));
    // The shown trace must include the client phase, the server phases and the Server-Timing
    // total.
    for (var phase : new String[] {"client.request", "server.request.received", "server.candidate.build",
        "server-timing.total"}) {
      assertNotNull(phase, shown(phase));
    }
  }

  @Test
  public void addActionPinsThePageWhichSurvivesARestartAndOpens() throws Exception {
    var started = prompt("a pinned page");
    // The input "Notes" becomes the favourite's label on the bar, which is what is clicked after
    // the restart.
    var reply = favoriteAction(started, "favorite.add", "Notes");
    assertTrue(reply.getString("message"), reply.getBoolean("accepted"));
    var identity = started.getStringExtra("dev.brimevik.shell.remoteCandidateIdentity");
    // A successful pin leaves candidate.json in the candidate's directory under the no-backup
    // files dir.
    assertTrue(new File(activity.getNoBackupFilesDir(), "ovxn/remote/candidates/" + identity + "/candidate.json")
        .isFile());
    // Destroying and recreating the activity shows the favourite was stored, not only held in
    // memory.
    controller.pause().stop().destroy();
    start();
    click(text(activity.favoriteBar, "Notes"));
    var opened = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(identity, opened.getStringExtra("dev.brimevik.shell.remoteCandidateIdentity"));
    // Opening from the favourite bar sets remoteRequireCache to true.
    assertTrue(opened.getBooleanExtra("dev.brimevik.shell.remoteRequireCache", false));
    open(opened);
  }

  @Test
  public void deletingAFavoriteInSettingsRemovesItAndItsPage() throws Exception {
    var started = prompt("a page to delete");
    favoriteAction(started, "favorite.add", "");
    var page = new File(activity.getNoBackupFilesDir(), "ovxn/remote/candidates/"
        + started.getStringExtra("dev.brimevik.shell.remoteCandidateIdentity"));
    assertTrue(page.isDirectory());
    click(text(activity.drawer, "设置"));
    click(text(dialog(), "删除常用与本地页面"));
    // Waits on both conditions, because the files are deleted on a worker thread and the list is
    // updated after that.
    await(() -> activity.favorites.isEmpty() && !page.exists());
    // An empty favourite list hides the bar.
    assertEquals(View.GONE, activity.favoriteBar.getVisibility());
    controller.pause().stop().destroy();
    start();
    assertTrue(activity.favorites.isEmpty());
  }

  @Test
  public void requestCacheListsShowsAndClearsTheRequest() throws Exception {
    var requestId = prompt("a cached page").getStringExtra("dev.brimevik.shell.traceRequestId");
    click(text(activity.drawer, "设置"));
    click(text(dialog(), "管理 Request Cache"));
    // The label prefix is the shortened id, " · ", the experience id, a newline and the "miss"
    // disposition.
    click(shown(AssistantActivity.shorten(requestId) + " · dev-brimevik-standin-remote\nmiss"));
    assertNotNull(shown("zstdSize"));
    assertNotNull(text(dialog(), requestId));
    // The negative button is clear; after the delete the reopened list shows the empty
    // placeholder.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    assertNotNull(shown("尚无 requestId。"));
  }

  @Test
  public void bothPageListModesOpenPublishedPages() throws Exception {
    prompt("a published page");
    // Each row holds a drawer label, the expected ovxnPageListMode extra and the text of the page
    // to tap; the published page is listed under the prompt text used above.
    for (var mode : new String[][] {{"示例页", "examples", APP_ID}, {"已发布 SDUI 页面", "published", "a published page"}}) {
      click(text(activity.drawer, mode[0]));
      var started = shadowOf(activity).getNextStartedActivity();
      assertEquals(mode[1], started.getStringExtra("ovxnPageListMode"));
      var pages = Robolectric.buildActivity(PublishedPagesActivity.class, started).setup().get();
      var root = pages.getWindow().getDecorView();
      await(() -> text(root, mode[2]) != null);
      click(text(root, mode[2]));
      var page = shadowOf(pages).getNextStartedActivity();
      assertEquals(RemoteActivity.class.getName(), page.getComponent().getClassName());
      // parse must accept the intent that the page list launched.
      RemoteCandidateStore.parse(page);
    }
  }

  @Test
  public void malformedBaseUrlAndUnreachableServerShowTheirErrors() throws Exception {
    start();
    // A URL with a path is refused before any network call, so the status is set synchronously.
    activity.baseUrlInput.setText(base + "/api");
    click(text(activity.drawer, "保存地址并刷新"));
    assertEquals("请输入 HTTP 或 HTTPS 根地址。", activity.statusText.getText().toString());
    // With the server stopped the save fails on the network; the error text becomes the status and
    // submit is enabled again.
    server.stop();
    activity.baseUrlInput.setText(base);
    click(text(activity.drawer, "保存地址并刷新"));
    await(activity.submitButton::isEnabled);
    assertEquals("Connection refused", activity.statusText.getText().toString());
  }

  @Test
  public void aCandidateThatFailsVerificationIsNotPinned() throws Exception {
    // The extras returned by publish describe the candidate that is expected to fail verification.
    var extras = server.publish(APP_ID, "owner/program.js").getJSONObject("extras");
    start();
    var reply = new JSONObject[1];
    activity.pinFavorite(new FavoriteItem("Broken", "x", "r", base,
        extras.getString("dev.brimevik.shell.remoteManifestUrl"),
        extras.getString("dev.brimevik.shell.remoteCandidateIdentity"),
        extras.getString("dev.brimevik.shell.remoteManifestContentHash"),
        extras.getInt("dev.brimevik.shell.remoteManifestSize"), true), "favorite.add", receiver(reply));
    // pinFavorite adds the favourite right away; only the failure reply removes it again.
    assertEquals(1, activity.favorites.size());
    await(() -> reply[0] != null);
    assertFalse(reply[0].getBoolean("accepted"));
    assertTrue(activity.favorites.isEmpty());
  }

  @Test
  public void requestCacheDetailMustMatchItsRules() throws Exception {
    // This candidate and the detail below pass as they are; each rejected case changes one field
    // of a copy.
    var candidate = new JSONObject().put("schemaVersion", "ovxn.remote-rendering-inspection/1")
        .put("candidateIdentity", "a".repeat(64)).put("manifestSize", 10).put("entryCount", 1)
        .put("decodedSize", 20).put("zstdSize", 15).put("sourceBundleSize", 0).put("ownerProgramSize", 0)
        .put("entries", new JSONArray().put(1).put(2));
    var detail = new JSONObject().put("schemaVersion", "ovxn.request-cache-detail/1").put("requestId", "r-1")
        .put("experienceId", "notes").put("disposition", "hit").put("observedAt", "2025-01-02T03:04:05Z")
        .put("ovxnArtifactIdentity", "b".repeat(64)).put("delivery", new JSONObject()).put("candidate", candidate);
    AssistantActivity.validateRequestCacheDetail("r-1", detail);
    // A JSON null candidate is valid.
    AssistantActivity.validateRequestCacheDetail("r-1", new JSONObject(detail.toString()).put("candidate", JSONObject.NULL));
    // The same detail checked under another request id fails with the shape message.
    assertRejected("Request cache detail shape is invalid", () -> AssistantActivity.validateRequestCacheDetail("r-2", detail));
    assertRejected("Request cache disposition is invalid", () -> AssistantActivity.validateRequestCacheDetail("r-1",
        new JSONObject(detail.toString()).put("disposition", "stale")));
    // A fractional size is rejected, and the message names the key.
    assertRejected("Request cache candidate inspection scalar is invalid: zstdSize", () -> AssistantActivity
        .validateRequestCacheDetail("r-1", new JSONObject(detail.toString()).put("candidate",
            new JSONObject(candidate.toString()).put("zstdSize", 2.5))));
    assertRejected("Request cache candidate inspection values are invalid", () -> AssistantActivity
        .validateRequestCacheDetail("r-1", new JSONObject(detail.toString()).put("candidate",
            new JSONObject(candidate.toString()).put("entries", new JSONArray().put(1)))));
  }

  @Test
  public void requestCacheIndexItemMustMatchItsRules() throws Exception {
    // The item passes as it is; an extra key, an id starting with a dash, a space-separated
    // timestamp and uppercase hex are each rejected.
    var item = new JSONObject().put("requestId", "r-1").put("experienceId", "notes").put("disposition", "miss")
        .put("observedAt", "2025-01-02T03:04:05.123Z").put("ovxnArtifactIdentity", "c".repeat(64));
    AssistantActivity.validateRequestCacheIndexItem(item);
    assertRejected("Request cache index item shape is invalid", () -> AssistantActivity
        .validateRequestCacheIndexItem(new JSONObject(item.toString()).put("extra", 1)));
    assertRejected("Request cache experience identity is invalid", () -> AssistantActivity
        .validateRequestCacheIndexItem(new JSONObject(item.toString()).put("experienceId", "-notes")));
    assertRejected("Request cache timestamp is invalid", () -> AssistantActivity
        .validateRequestCacheIndexItem(new JSONObject(item.toString()).put("observedAt", "2025-01-02 03:04Z")));
    assertRejected("Request cache artifact identity is invalid", () -> AssistantActivity
        .validateRequestCacheIndexItem(new JSONObject(item.toString()).put("ovxnArtifactIdentity", "C".repeat(64))));
  }

  @Test
  public void serviceErrorsCarryTheServerMessage() {
    // An error reply from the service surfaces as an exception whose message is the server's text.
    assertRejected("no such resource: GET /api/nothing", () -> AssistantActivity.getJson(base + "/api/nothing"));
  }

  private void start() throws InterruptedException {
    controller = Robolectric.buildActivity(AssistantActivity.class).setup();
    activity = controller.get();
    // Robolectric's window has no valid surface, so the first frame's draw callbacks are dispatched here.
    activity.root.getViewTreeObserver().dispatchOnDraw();
    // Ready means the store is loaded and the blocker view has been removed from the layout.
    await(() -> activity.store != null && activity.blocker.getParent() == null);
  }

  private void connect() throws InterruptedException {
    start();
    // The trailing slash is accepted as a root address.
    activity.baseUrlInput.setText(base + "/");
    click(text(activity.drawer, "保存地址并刷新"));
    await(() -> activity.currentProject != null && activity.submitButton.isEnabled());
  }

  private Intent prompt(String prompt) throws InterruptedException {
    connect();
    activity.promptInput.setText(prompt);
    click(activity.submitButton);
    // peek waits without consuming; get then removes the entry so a later check sees the next
    // launch.
    await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    return shadowOf(activity).getNextStartedActivityForResult().intent;
  }

  /** Runs RemoteActivity with the intent until it shows the page. */
  private static RemoteActivity open(Intent intent) throws InterruptedException {
    var remote = Robolectric.buildActivity(RemoteActivity.class, intent).setup().get();
    await(() -> text(remote.getWindow().getDecorView(), APP_ID) != null);
    return remote;
  }

  /** Sends a favourite action to the receiver the remote page was given, as the page would. */
  private JSONObject favoriteAction(Intent started, String action, String input) throws Exception {
    ResultReceiver target = started.getParcelableExtra("dev.brimevik.shell.navigationActionReceiver");
    var reply = new JSONObject[1];
    var data = new Bundle();
    data.putString("action", action);
    data.putString("input", input);
    data.putParcelable("receiver", receiver(reply));
    // The Bundle carries action, input and the reply receiver; the result code is 0.
    target.send(0, data);
    await(() -> reply[0] != null);
    return reply[0];
  }

  private static ResultReceiver receiver(JSONObject[] reply) {
    // Results are delivered on the main looper, and only accepted and message are kept, with
    // message defaulting to empty.
    return new ResultReceiver(new Handler(Looper.getMainLooper())) {
      @Override
      protected void onReceiveResult(int code, Bundle data) {
        try {
          reply[0] = new JSONObject().put("accepted", data.getBoolean("accepted"))
              .put("message", data.getString("message", ""));
        } catch (Exception error) {
          // Rethrown unchecked so a broken reply fails the test instead of being lost.
          throw new IllegalStateException(error);
        }
      }
    };
  }

  private interface Call {
    void run() throws Exception;
  }

  private static void assertRejected(String message, Call call) {
    // The exception type is not checked; only the message must match exactly.
    assertEquals(message, assertThrows(Exception.class, call::run).getMessage());
  }

  private static View dialog() {
    return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
  }

  private static void click(View view) {
    // A missing view fails here with a clear assertion instead of a NullPointerException.
    assertNotNull(view);
    view.performClick();
  }

  /** Waits for the text to show in the latest dialog. */
  private static TextView shown(String text) throws InterruptedException {
    // Looks the view up again after the wait, because the latest dialog may have changed.
    await(() -> text(dialog(), text) != null);
    return text(dialog(), text);
  }

  /** The first text view whose text starts with the given text. */
  private static TextView text(View root, String text) {
    // Prefix match, so "Trace Viewer · 1" also matches a label that goes on after it; the first
    // match in traversal order wins.
    return (TextView) HostCommandTest.find(root, view -> view instanceof TextView && ((TextView) view).getText().toString().startsWith(text));
  }

}
