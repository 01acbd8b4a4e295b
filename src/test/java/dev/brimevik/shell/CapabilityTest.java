/*
 * Runs the embedded program's capability host in two ways. One is through MainActivity's page,
 * where presses and saved state must survive a simulated process restart. The other builds a host
 * directly and sends it JSON commands encoded as UTF-8 bytes. The direct tests keep one order of
 * calls: acquire a storage.local lease, invoke a localStorage operation with a fresh request id,
 * release the lease, and only then close the host. host() fills the owner field that caller()
 * reads, so host() must run before any lease or invoke.
 */
package dev.brimevik.shell;

import static dev.brimevik.shell.HostCommandTest.await;
import static dev.brimevik.shell.HostCommandTest.tap;
import static dev.brimevik.shell.HostCommandTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CapabilityTest {
  private final Context context = RuntimeEnvironment.getApplication();
  @Rule public final HostCommandTest.Page page = new HostCommandTest.Page();
  /**
   * Set on each call to host(); caller() reads its app id and page revision identity from it, so
   * it is null until a host has been built.
   */
  private CapabilityHost.OwnerMetadata owner;

  @Test
  public void pressesAndSavedStateSurviveARestartAndClearEmptiesTheStore() throws Exception {
    var activity = page.launch(new Intent());
    // Each tap targets the label showing the current count, so tapping "Presses: 0", then 1, then
    // 2 waits for every step in turn; three presses end at "Presses: 3".
    for (var presses = 0; presses < 3; presses += 1) tap(activity, "Presses: " + presses);
    await(() -> text(activity, "Presses: 3") != null && text(activity, "Items: 1") != null);
    tap(activity, "save state");
    await(() -> text(activity, "State: saved") != null);
    // The first activity is torn down fully, and its session must settle, before newProcess resets
    // static state.
    page.controller.pause().stop().destroy();
    await(activity::terminalSettled);
    // The generation counter and the host's initialized flag are reset, so the relaunch must load
    // the stored presses and state again as a fresh process would.
    HostCommandTest.newProcess();
    var restarted = page.launch(new Intent());
    await(() -> text(restarted, "Presses: 3") != null);
    // The counter is shown first; the restored continuation is then reported, and the page shows
    // "State: restored".
    assertTrue(restarted.continuationRestoredForInstrumentation());
    await(() -> text(restarted, "State: restored") != null);
    tap(restarted, "clear");
    await(() -> text(restarted, "Items: 0") != null && text(restarted, "Presses: 0") != null);
  }

  @Test
  public void invokeWithoutALeaseIsRefused() throws Exception {
    var host = host();
    // With no lease held, an invoke is refused with IllegalStateException instead of returning a
    // result.
    var refused = assertThrows(IllegalStateException.class,
        () -> invoke(host, UUID.randomUUID(), "length", null));
    assertEquals("OVXN capability permission lease is missing", refused.getMessage());
    var lease = lease(host);
    // Once a lease is held, the same kind of request succeeds and reports an empty store.
    assertEquals(0, ((JSONObject) invoke(host, UUID.randomUUID(), "length", null)).getInt("value"));
    release(host, lease);
    host.close();
  }

  @Test
  public void aRequestIdIsUsedOnce() throws Exception {
    var host = host();
    var id = UUID.randomUUID();
    var lease = lease(host);
    invoke(host, id, "length", null);
    release(host, lease);
    // The lease is new but the request id is reused, so the host remembers ids past the lease that
    // first used them.
    lease = lease(host);
    var replayed =
        assertThrows(IllegalStateException.class, () -> invoke(host, id, "length", null));
    assertEquals("OVXN capability request was replayed", replayed.getMessage());
    release(host, lease);
    host.close();
  }

  @Test
  public void aLeakedLeaseFailsClose() throws Exception {
    var host = host();
    lease(host);
    // The lease is never released, so close throws.
    var leaked = assertThrows(IllegalStateException.class, host::close);
    assertEquals("OVXN capability permission lease leaked", leaked.getMessage());
  }

  @Test
  public void storageKeysSurviveReopening() throws Exception {
    var first = host();
    // Key b is written before key a, each under its own lease and request id, with the key plus
    // "!" as its value.
    for (var key : new String[] {"b", "a"}) {
      var lease = lease(first);
      invoke(first, UUID.randomUUID(), "setItem",
          new JSONObject().put("key", key).put("value", key + "!"));
      release(first, lease);
    }
    first.close();
    // A second host over the same files must see both keys.
    var second = host();
    var lease = lease(second);
    // b was written before a, so index 1 returning "a" means keys keep their order of writing
    // across the reopen.
    assertEquals("a", ((JSONObject) invoke(second, UUID.randomUUID(), "key",
        new JSONObject().put("index", 1))).getString("value"));
    release(second, lease);
    lease = lease(second);
    assertEquals("b!", ((JSONObject) invoke(second, UUID.randomUUID(), "getItem",
        new JSONObject().put("key", "b"))).getString("value"));
    release(second, lease);
    second.close();
  }

  /** The embedded program's capability host, under an authority of its own admitted routes. */
  private CapabilityHost host() throws Exception {
    // The embedded program's owner metadata is read as UTF-8 JSON and verified; the verified
    // record is kept in owner for caller().
    var metadata = OwnerSession.ProgramInput.embedded(context).ownerMetadata;
    owner = CapabilityHost.verifyEmbeddedOwnerMetadata(
        new JSONObject(new String(metadata, StandardCharsets.UTF_8)));
    // The authority grants exactly the capability routes listed in the owner's admission plan.
    var authority = new JSONObject()
        .put("schemaVersion", "ovxn.android-capability-authority/1")
        .put("capabilities", owner.admissionPlan.getJSONObject("capabilityRoutes")
            .getJSONArray("routes"));
    // The identity is computed over the authority as built so far, so it is added after the other
    // fields.
    authority.put("identity", CapabilityHost.canonicalIdentity(authority));
    // The owner scope and generation 1 given here are the same ones caller() puts in every
    // request.
    return CapabilityHost.createEmbedded(context, owner, authority, "owner-scope:0000000000000001",
        1, new AndroidLiveResourceHost(context, new OwnerSession(),
            new Handler(Looper.getMainLooper()), () -> {}));
  }

  private JSONObject caller() throws Exception {
    // A fresh object is built on each call, so fields that lease or invoke add never carry over
    // into another request.
    return new JSONObject()
        .put("appId", owner.appId)
        .put("ownerScopeId", "owner-scope:0000000000000001")
        .put("ownerGeneration", 1)
        .put("pageRevisionIdentity", owner.pageRevisionIdentity);
  }

  private String lease(CapabilityHost host) throws Exception {
    // Asks for a storage.local lease and returns its token, which release hands back.
    return call(host, CapabilityHost.PERMISSION_ACQUIRE,
        caller().put("permission", "storage.local")).getString("token");
  }

  private void release(CapabilityHost host, String lease) throws Exception {
    call(host, CapabilityHost.PERMISSION_RELEASE, new JSONObject().put("token", lease));
  }

  private Object invoke(CapabilityHost host, UUID id, String operation, JSONObject input)
      throws Exception {
    var request = caller()
        .put("schemaVersion", "ovxn.capability-request/1")
        .put("requestId", id.toString())
        .put("capability", "localStorage")
        .put("operation", operation)
        .put("input", input == null ? JSONObject.NULL : input);
    // The logical identity is derived from every other field of the request, so it is set last.
    request.put("identity", CapabilityHost.logicalIdentity("capability-request", request));
    // The reply may be any JSON value, so it is parsed with JSONTokener.nextValue rather than as
    // an object; callers cast it.
    return new JSONTokener(new String(host.call(CapabilityHost.PROVIDER_INVOKE,
        request.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)).nextValue();
  }

  private static JSONObject call(CapabilityHost host, int command, JSONObject payload)
      throws Exception {
    // The payload is sent as UTF-8 bytes and the reply is parsed as a JSON object.
    return new JSONObject(new String(host.call(command,
        payload.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
  }
}
