/*
 * Tests RemoteCandidateStore.resolve, which turns intent extras into an OwnerSession.ProgramInput
 * and keeps candidates under ovxn/remote in the no-backup files. StandInServer publishes real
 * candidates. In each refusal test, a MockWebServer serves one hand-edited candidate.json whose
 * identity, hash and size extras are recomputed, so that only the edited field can be refused.
 * Other tests check that a cached entry changed on disk is fetched again and that pruning keeps
 * the last-good candidate.
 */
package dev.brimevik.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteCandidateStoreTest {
  private static final String APP_ID = "dev.brimevik.standin.remote";

  private StandInServer server;
  /** Serves one hand-made candidate.json. */
  private final MockWebServer crafted = new MockWebServer();
  private final File remote =
      new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "ovxn/remote");

  @Before
  public void startServers() throws Exception {
    server = StandInServer.start(0);
    crafted.start(InetAddress.getByName("127.0.0.1"), 0);
  }

  @After
  public void stopServers() throws Exception {
    crafted.shutdown();
    server.stop();
  }

  @Test
  public void declaredSizesAboveTheTotalLimitFailBeforeAnyEntryIsFetched() throws Exception {
    var manifest = manifest(server.publish(APP_ID, null));
    var entries = manifest.getJSONArray("entries");
    // Declaring 2 MiB (2,097,152 bytes) for each of the first four entries makes the declared
    // total at least 8 MiB, which must fail from the manifest alone.
    for (var index = 0; index < 4; index++)
      entries.getJSONObject(index).put("size", 2 * 1024 * 1024);
    assertRefused("OVXN remote candidate exceeds its byte limit", manifest);
    // The single request is the manifest itself, so no entry was fetched before the size check.
    assertEquals(1, crafted.getRequestCount());
  }

  @Test
  public void moreThan64EntriesAreRefused() throws Exception {
    var manifest = manifest(server.publish(APP_ID, null));
    var entries = new JSONArray();
    // Five real entries plus 60 fillers make 65, one more than 64.
    for (var index = 0; index < 5; index++)
      entries.put(manifest.getJSONArray("entries").getJSONObject(index));
    // %064x pads the index to 64 hex digits, e.g. 5 becomes 63 zeros then 5, so each filler has a
    // distinct, well-formed path and hash; size 1 keeps the total small so only the count can
    // fail.
    for (var index = 0; index < 60; index++)
      entries.put(new JSONObject().put("role", "vector-scene")
          .put("path", String.format("artifact/assets/%064x.json", index))
          .put("contentHash", String.format("%064x", index)).put("size", 1));
    assertRefused("OVXN remote candidate entry count is invalid",
        manifest.put("entries", entries));
  }

  @Test
  public void entryPathEscapingTheCandidateRootIsRefused() throws Exception {
    var manifest = manifest(server.publish(APP_ID, null));
    // The leading .. points outside the candidate directory; the path check must refuse it
    // although identity and hash fit the edited manifest.
    manifest.getJSONArray("entries").getJSONObject(0).put("path", "../artifact/bundle.js");
    assertRefused("OVXN remote path is invalid", manifest);
  }

  @Test
  public void cachedCandidateThatNoLongerMatchesIsDownloadedAgain() throws Exception {
    var extras = server.publish(APP_ID, null).getJSONObject("extras");
    resolve(extras);
    // A cached entry lies under candidates/<identity>/ at its manifest path, so this is the served
    // bundle on disk.
    var bundle = new File(remote, "candidates/"
        + extras.getString(RemoteCandidateStore.EXTRA_CANDIDATE_IDENTITY) + "/artifact/bundle.js");
    var served = Files.readAllBytes(bundle.toPath());
    // The cached file is overwritten, so the next resolve must fetch again and restore the served
    // bytes rather than report a cache hit.
    Files.writeString(bundle.toPath(), "// changed on the device\n");
    var receipt = resolve(extras).deliveryReceipt;
    assertEquals("downloaded", receipt.getString("disposition"));
    assertArrayEquals(served, Files.readAllBytes(bundle.toPath()));
  }

  @Test
  public void lastGoodCandidateSurvivesPruning() throws Exception {
    var good = server.publish(APP_ID, null).getJSONObject("extras");
    resolve(good);
    // The release candidate resolved first stays in last-good.json. Of the two development
    // candidates after it, the older one is pruned and the newer one is kept.
    var first = server.publish(APP_ID, null).getJSONObject("devExtras");
    resolve(first);
    var second = server.publish(APP_ID, null).getJSONObject("devExtras");
    resolve(second);
    var candidates = new File(remote, "candidates");
    assertTrue(new File(candidates, identity(good)).isDirectory());
    assertFalse(new File(candidates, identity(first)).exists());
    assertTrue(new File(candidates, identity(second)).isDirectory());
    assertEquals(identity(good), new JSONObject(Files.readString(
        new File(remote, "last-good.json").toPath())).getString("candidateIdentity"));
  }

  /** The candidate.json the stand-in server serves for a published candidate. */
  private static JSONObject manifest(JSONObject published) throws Exception {
    var url = published.getJSONObject("extras").getString(RemoteCandidateStore.EXTRA_MANIFEST_URL);
    try (var input = new URL(url).openStream()) {
      return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /** Serves the manifest with its identity recomputed and checks that loading it fails. */
  private void assertRefused(String message, JSONObject manifest) throws Exception {
    // The old identity is removed first, so the new one is computed over the manifest without it
    // and then put back.
    manifest.remove("identity");
    var identity = CapabilityHost.canonicalIdentity(manifest);
    var bytes = manifest.put("identity", identity).toString().getBytes(StandardCharsets.UTF_8);
    crafted.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));
    // Hash and size are taken over the exact bytes served, so these extras match the response and
    // resolve reaches the edited field.
    var extras = new JSONObject()
        .put(RemoteCandidateStore.EXTRA_MANIFEST_URL,
            "http://127.0.0.1:" + crafted.getPort() + "/c/candidate.json")
        .put(RemoteCandidateStore.EXTRA_CANDIDATE_IDENTITY, identity)
        .put(RemoteCandidateStore.EXTRA_MANIFEST_HASH,
            HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))
        .put(RemoteCandidateStore.EXTRA_MANIFEST_SIZE, bytes.length);
    // Only the message is compared, so each test pins down which check refused.
    assertEquals(message, assertThrows(IllegalStateException.class, () -> resolve(extras))
        .getMessage());
  }

  private static OwnerSession.ProgramInput resolve(JSONObject extras) throws Exception {
    // Each call parses a fresh intent and passes a new Cancellation that is never triggered.
    return RemoteCandidateStore.resolve(RuntimeEnvironment.getApplication(),
        RemoteCandidateStore.parse(intent(extras)), new RemoteCandidateStore.Cancellation());
  }

  /** An intent with the extras, each of its JSON type. */
  static Intent intent(JSONObject extras) throws Exception {
    var intent = new Intent();
    for (var keys = extras.keys(); keys.hasNext(); ) {
      var key = keys.next();
      var value = extras.get(key);
      // JSON integers become int extras and booleans boolean extras; any other value is cast to
      // String, so the extras used here must hold only these three types.
      if (value instanceof Integer number) intent.putExtra(key, (int) number);
      else if (value instanceof Boolean flag) intent.putExtra(key, (boolean) flag);
      else intent.putExtra(key, (String) value);
    }
    return intent;
  }

  private static String identity(JSONObject extras) throws Exception {
    return extras.getString(RemoteCandidateStore.EXTRA_CANDIDATE_IDENTITY);
  }
}
