/*
 * Tests AndroidLiveResourceHost, which handles the microphone, audioPlayback and network
 * capabilities, in two ways. One uses the page's record, play and connect buttons. The other sends
 * JSON invoke requests straight to a host built for each test. The direct tests call open to get a
 * resource reference and pass it back in later start, stop, close or release requests; the host is
 * closed after every test. Audio output is observed through ShadowAudioTrack listeners, which some
 * tests also use to block or slow writes.
 */
package dev.brimevik.shell;

import static dev.brimevik.shell.HostCommandTest.await;
import static dev.brimevik.shell.HostCommandTest.tap;
import static dev.brimevik.shell.HostCommandTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LiveResourceTest {
  /**
   * Built for the direct tests with its own OwnerSession; the page tests go through the activity
   * instead.
   */
  private final AndroidLiveResourceHost host = new AndroidLiveResourceHost(
      RuntimeEnvironment.getApplication(), new OwnerSession(),
      new Handler(Looper.getMainLooper()), () -> {});
  @Rule public final HostCommandTest.Page page = new HostCommandTest.Page();

  @After
  public void destroy() throws Exception {
    host.close();
  }

  @Test
  public void recordShowsMicrophoneFramesUntilStop() throws Exception {
    // RECORD_AUDIO is granted before launch, so the page's record button can open the microphone.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.RECORD_AUDIO);
    var activity = page.launch(new Intent());
    tap(activity, "record");
    // Waits until frames arrive: the started label shows and the count is no longer 0.
    await(() -> text(activity, "Mic: started") != null
        && text(activity, "frames received: 0") == null);
    tap(activity, "stop");
    await(() -> text(activity, "Mic: stopped") != null);
  }

  @Test
  public void playSendsAToneToTheAudioTrack() throws Exception {
    var written = new AtomicInteger();
    // Adds up every byte written to any shadow track.
    ShadowAudioTrack.OnAudioDataWrittenListener listener =
        (track, bytes, format) -> written.addAndGet(bytes.length);
    ShadowAudioTrack.addAudioDataListener(listener);
    var activity = page.launch(new Intent());
    tap(activity, "play");
    // Both the page's report and the bytes the track received must reach 12000.
    await(() -> text(activity, "Play: started, sent 12000 bytes") != null
        && written.get() == 12_000);
    ShadowAudioTrack.removeAudioDataListener(listener);
  }

  @Test
  public void connectShowsThePeersRepliesOrTheError() throws Exception {
    int closed;
    // Binds a loopback socket on a free port and closes it at once, leaving a port where
    // connecting is refused.
    try (var socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      closed = socket.getLocalPort();
    }
    var peer = StandInServer.start(0);
    try {
      var activity = page.launch(new Intent());
      // The page reads the WebSocket URL from this system property when connect is pressed.
      System.setProperty("ovxn.websocket", "ws://127.0.0.1:" + closed + "/ws");
      tap(activity, "connect");
      await(() -> text(activity, "Socket: disconnected 0 java.net.ConnectException") != null);
      System.setProperty("ovxn.websocket", "ws://127.0.0.1:" + peer.port() + "/ws");
      tap(activity, "connect");
      await(() -> text(activity, "\"type\":\"control-echo\"}, binary frame of 28 bytes") != null);
    } finally {
      // Cleared so that later tests do not inherit the URL.
      System.clearProperty("ovxn.websocket");
      peer.stop();
    }
  }

  @Test
  public void atMostSixteenResourcesAreOpen() throws Exception {
    JSONObject first = open("microphone", 16_000);
    // Together with the first, sixteen opens succeed; the seventeenth is refused.
    for (var count = 1; count < 16; count += 1) open("microphone", 16_000);
    var refused = assertThrows(IllegalStateException.class, () -> open("microphone", 16_000));
    assertEquals("OVXN live resource budget exhausted", refused.getMessage());
    // Releasing one reference frees a slot for another open.
    assertTrue(host.release(first));
    open("microphone", 16_000);
  }

  @Test
  public void aStaleReferenceIsRefused() throws Exception {
    var reference = open("microphone", 16_000);
    // The same reference with a different release token, which release refuses.
    var forged = new JSONObject(reference.toString()).put("releaseToken", "another");
    assertThrows(IllegalStateException.class, () -> host.release(forged));
    assertTrue(host.release(reference));
    // A reference already released cannot be released again.
    var stale = assertThrows(IllegalStateException.class, () -> host.release(reference));
    assertEquals("OVXN live resource is stale or has the wrong type", stale.getMessage());
  }

  @Test
  public void playbackRefusesMoreThanItsQueueHolds() throws Exception {
    var writing = new CountDownLatch(1);
    var held = new CountDownLatch(1);
    ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
      // The write of the first chunk signals, then blocks here until held is counted down.
      writing.countDown();
      try {
        held.await();
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
      }
    };
    ShadowAudioTrack.addAudioDataListener(listener);
    var playback = open("audioPlayback", 24_000);
    host.invoke(request("audioPlayback", "start", new JSONObject().put("resource", playback)
        .put("streamId", 1).put("generation", 1)));
    assertTrue(host.sendBinary(playback, new byte[480]));
    assertTrue(writing.await(60, TimeUnit.SECONDS));
    var sent = 0;
    while (sent < 20 && host.sendBinary(playback, new byte[480])) sent += 1;
    // Eight queued behind the chunk in the blocked write.
    assertEquals(8, sent);
    // Once eight chunks are queued, the next one is refused.
    assertFalse(host.sendBinary(playback, new byte[480]));
    // Lets the blocked write return so the host can close after the test.
    held.countDown();
    ShadowAudioTrack.removeAudioDataListener(listener);
  }

  @Test
  public void stopEndsAWriteThatBlocksUntilTheTrackPauses() throws Exception {
    var writing = new CountDownLatch(1);
    // As on a device, a blocking write returns once the track is paused.
    ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, bytes, format) -> {
      writing.countDown();
      // Waits up to 10 seconds for the track to pause.
      var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
      while (track.getPlayState() != AudioTrack.PLAYSTATE_PAUSED && System.nanoTime() < deadline)
        LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
    };
    ShadowAudioTrack.addAudioDataListener(listener);
    try {
      var playback = open("audioPlayback", 24_000);
      host.invoke(request("audioPlayback", "start", new JSONObject().put("resource", playback)
          .put("streamId", 1).put("generation", 1)));
      // 48000 bytes is one second of mono 16-bit audio at 24000 Hz, sent as one write.
      assertTrue(host.sendBinary(playback, new byte[48_000]));
      assertTrue(writing.await(60, TimeUnit.SECONDS));
      // Stop pauses the track, which lets the parked write return; the test passes if stop does
      // not hang.
      host.invoke(request("audioPlayback", "stop", new JSONObject().put("resource", playback)
          .put("reason", "done")));
    } finally {
      ShadowAudioTrack.removeAudioDataListener(listener);
    }
  }

  @Test
  public void aCloseReasonTooLongForACloseFrameStillCloses() throws Exception {
    var peer = StandInServer.start(0);
    try {
      var network = (JSONObject) host.invoke(request("network", "open", new JSONObject()
          .put("url", "ws://127.0.0.1:" + peer.port() + "/ws").put("protocol", "ovxn")));
      // 200 characters exceed the 123-byte reason a WebSocket close frame can carry, yet close
      // must still complete.
      host.invoke(request("network", "close", new JSONObject().put("resource", network)
          .put("reason", "r".repeat(200))));
    } finally {
      peer.stop();
    }
  }

  private JSONObject open(String capability, int sampleRate) throws Exception {
    // Every open asks for mono pcm16le at the given sample rate, and the reference comes back as a
    // JSON object.
    return (JSONObject) host.invoke(request(capability, "open", new JSONObject()
        .put("sampleRate", sampleRate).put("channels", 1).put("format", "pcm16le")));
  }

  private static JSONObject request(String capability, String operation, JSONObject input)
      throws Exception {
    // Unlike the capability requests in CapabilityTest, these carry no request id or identity.
    return new JSONObject()
        .put("capability", capability)
        .put("operation", operation)
        .put("input", input)
        .put("ownerScopeId", "owner-scope:0000000000000001")
        .put("ownerGeneration", 1);
  }
}
