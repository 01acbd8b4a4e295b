package dev.brimevik.shell;

import android.content.Context;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owner program, driven on the owner thread: start verifies the program against its metadata
 * and starts it in the runtime behind its capability host. Plan calls, events and renderer
 * messages go to the runtime; the runtime's host calls come back to the capability host, the host
 * command sink and the live resource host.
 */
final class OwnerSession {
  private static final String ENGINE_VERSION = "17.8.0";
  /**
   * The Android capability authority: name, provider and the one lease permission each route
   * needs. Admitted routes must name the same provider, contract "1" and permission.
   */
  private static final String[][] AUTHORITY = {
    {"audioPlayback", "android.audio-track", "audio.playback"},
    {"checkpoint", "android.mmkv.checkpoint", "storage.checkpoint"},
    {"localStorage", "android.mmkv.local-storage", "storage.local"},
    {"microphone", "android.audio-record", "audio.capture"},
    {"network", "android.okhttp.websocket", "network.websocket"},
  };

  private volatile HostCommand.Sink hostCommandSink;
  private LiveResourceHost liveResourceHost;
  private CapabilityHost capabilityHost;
  private OwnerRuntime runtime;
  private StartReceipt receipt;
  /** The header of the attached static scene; null while nothing is attached. */
  private byte[] attachedHeader;
  private boolean closed;

  void bindHostCommandSink(HostCommand.Sink sink) {
    hostCommandSink = sink;
  }

  /** The session owns the adapter from here on and closes it in close. */
  void bindLiveResourceAdapter(LiveResourceHost host) {
    liveResourceHost = host;
  }

  StartReceipt start(Context context, int generation, ProgramInput input, AndroidTrace trace,
      boolean atomicCandidate) throws JSONException {
    require(runtime == null && !closed && generation > 0, "OVXN owner session cannot start");
    var ticket = trace == null ? 0L : trace.startSpan();
    var metadata = new JSONObject(decode(input.ownerMetadata));
    var remote = input.profile.equals("remote");
    var owner = remote
        ? CapabilityHost.verifyOwnerMetadata(metadata)
        : CapabilityHost.verifyEmbeddedOwnerMetadata(metadata);
    require(metadata.getString("profile").equals(input.profile),
        "OVXN owner metadata profile does not match its input");
    var execution = metadata.getJSONObject("execution");
    require(execution.getInt("size") == input.ownerProgram.length
            && execution.getString("contentHash").equals(sha256(input.ownerProgram)),
        "OVXN owner program does not match its metadata");
    // The scope depends on the app alone, so a checkpoint written by an earlier owner of the same
    // app can resume in a later one.
    var scope = CapabilityHost.logicalIdentity("owner-scope",
        new JSONObject().put("appId", owner.appId));
    var authority = capabilityAuthority();
    capabilityHost = remote
        ? CapabilityHost.create(context, owner, authority, scope, generation, liveResourceHost)
        : CapabilityHost.createEmbedded(context, owner, authority, scope, generation,
            liveResourceHost);
    var restore = capabilityHost.restoreState();
    var routePlanIdentity =
        owner.admissionPlan.getJSONObject("capabilityRoutes").getString("identity");
    var plan = new JSONObject()
        .put("schemaVersion", "ovxn.android-owner-launch/1")
        .put("appId", owner.appId)
        .put("profile", input.profile)
        .put("ownerScopeId", scope)
        .put("ownerGeneration", generation)
        .put("appArtifactIdentity", owner.appArtifactIdentity)
        .put("programArtifactIdentity", owner.programArtifactIdentity)
        .put("admissionIdentity", owner.admissionIdentity)
        .put("pageRevisionIdentity", owner.pageRevisionIdentity)
        .put("capabilityRoutePlanIdentity", routePlanIdentity)
        .put("capabilityAuthorityIdentity", authority.getString("identity"))
        .put("execution", execution)
        .put("restore", new JSONObject()
            .put("disposition", restore.disposition)
            .put("checkpointId",
                restore.checkpointId == null ? JSONObject.NULL : restore.checkpointId)
            .put("storageRevision", restore.storageRevision)
            .put("continuationReady", restore.continuationReady))
        .put("atomicCandidate", atomicCandidate);
    var launchPlanIdentity = CapabilityHost.canonicalIdentity(plan);
    plan.put("identity", launchPlanIdentity);
    runtime = new OwnerRuntime(new Host());
    JSONObject started;
    try {
      started = new JSONObject(decode(turn(
          launch -> runtime.start(input.ownerProgram, input.ownerMetadata, launch), encode(plan))));
    } catch (JSONException | RuntimeException failure) {
      // A continuation that fails to resume is withdrawn so the next launch starts fresh. A
      // provisional candidate leaves the shared checkpoint alone.
      if (restore.continuationReady && !atomicCandidate)
        capabilityHost.quarantineContinuationCheckpoint(restore.checkpointId);
      throw failure;
    }
    var restored = started.getBoolean("continuationRestored");
    require(started.length() == 4
            && started.getString("schemaVersion").equals("ovxn.android-owner-start/1")
            && started.getString("launchPlanIdentity").equals(launchPlanIdentity)
            && started.getString("engineVersion").equals(ENGINE_VERSION)
            && (!restored || restore.continuationReady),
        "OVXN owner runtime start result is invalid");
    receipt = new StartReceipt(scope, generation, owner.appArtifactIdentity,
        owner.programArtifactIdentity, owner.admissionIdentity, owner.pageRevisionIdentity,
        launchPlanIdentity, routePlanIdentity, restored, input.deliveryReceipt);
    if (trace != null) trace.endSpan("owner.start", ticket);
    return receipt;
  }

  JSONObject call(int op, JSONObject input) throws JSONException {
    return callTimed(op, input).value;
  }

  /** Ops: 1 text measurement plan, 2 projection plan, 3 Impeller frame plan. */
  TimedJson callTimed(int op, JSONObject input) throws JSONException {
    require(op >= 1 && op <= 3, "OVXN owner call op is invalid");
    return timed(input, bytes -> runtime.call(op, bytes));
  }

  TimedJson dispatchEventTimed(JSONObject envelope) throws JSONException {
    return timed(envelope, bytes -> runtime.event(OwnerRuntime.EVENT, bytes, null));
  }

  JSONObject deliverLiveResourceEvent(JSONObject event) throws JSONException {
    return new JSONObject(decode(turn(
        bytes -> runtime.event(OwnerRuntime.RESOURCE_EVENT, bytes, null), encode(event))));
  }

  JSONObject deliverLiveResourceBinary(JSONObject resource, int sequence, byte[] bytes)
      throws JSONException {
    var input = new JSONObject().put("resource", resource).put("sequence", sequence);
    return new JSONObject(decode(turn(
        encoded -> runtime.event(OwnerRuntime.RESOURCE_BINARY, encoded, bytes), encode(input))));
  }

  void publishHostRefTokens(List<HostCommand.Token> tokens) throws JSONException {
    var array = new JSONArray();
    for (var token : tokens) array.put(token.toJson());
    turn(bytes -> runtime.event(OwnerRuntime.HOST_REF_TOKENS, bytes, null), encode(array));
  }

  void settleHostCommand(HostCommand.Result result) throws JSONException {
    turn(bytes -> runtime.event(OwnerRuntime.HOST_COMMAND_RESULT, bytes, null),
        encode(result.toJson()));
  }

  /** The runtime's trace records since the last drain, as an ovxn.trace-batch/1. */
  JSONObject drainTraceRecords() throws JSONException {
    return new JSONObject(decode(runtime.drainTrace()));
  }

  void attachStatic(byte[] scene, Surface surface) throws JSONException {
    runtime.attachStatic(scene, surface);
    attachedHeader = Arrays.copyOf(scene, 100);
  }

  void renderFrame(byte[] wire, JSONObject frame) throws JSONException {
    // The wire carries no owner scope or page revision, so the frame plan's are checked here.
    require(frame.getString("ownerScopeId").equals(receipt.ownerScopeId)
            && frame.getInt("ownerGeneration") == receipt.ownerGeneration
            && frame.getString("pageRevisionIdentity").equals(receipt.pageRevisionIdentity),
        "OVXN frame plan belongs to another owner");
    runtime.renderFrame(wire);
  }

  void detach(byte[] wire) throws JSONException {
    runtime.detach(wire);
    attachedHeader = null;
  }

  /**
   * Program teardown first, while host calls still work, then the renderer, live resources, the
   * capability host and the runtime. Every step runs; the first failure is thrown.
   */
  void close() throws Exception {
    if (closed) return;
    closed = true;
    Exception failure = null;
    if (runtime != null) failure = attempt(failure, runtime::teardown);
    if (attachedHeader != null) {
      var detach = Arrays.copyOf(attachedHeader, 100);
      ByteBuffer.wrap(detach).order(ByteOrder.LITTLE_ENDIAN)
          .putShort(10, (short) 3).putInt(12, 100).putInt(16, 0);
      failure = attempt(failure, () -> detach(detach));
    }
    if (liveResourceHost != null) failure = attempt(failure, liveResourceHost::close);
    if (capabilityHost != null) failure = attempt(failure, capabilityHost::close);
    if (runtime != null) failure = attempt(failure, runtime::close);
    if (failure != null) throw failure;
  }

  /**
   * Strict UTF-8, except that a supplementary character may also come as a CESU-8 surrogate pair,
   * as the engine's metered profile writes it. Anything else malformed throws.
   */
  static String decode(byte[] bytes) {
    var text = new StringBuilder(bytes.length);
    var index = 0;
    while (index < bytes.length) {
      int lead = bytes[index++] & 0xff;
      int length = lead < 0x80 ? 0 : lead < 0xc2 ? -1 : lead < 0xe0 ? 1 : lead < 0xf0 ? 2
          : lead < 0xf5 ? 3 : -1;
      require(length >= 0 && index + length <= bytes.length, "OVXN UTF-8 input is malformed");
      int point = length == 0 ? lead : lead & (0x3f >> length);
      for (var count = 0; count < length; count += 1) {
        int next = bytes[index++] & 0xff;
        require((next & 0xc0) == 0x80, "OVXN UTF-8 input is malformed");
        point = point << 6 | next & 0x3f;
      }
      require(point >= (length == 1 ? 0x80 : length == 2 ? 0x800 : length == 3 ? 0x10000 : 0)
              && point <= 0x10ffff,
          "OVXN UTF-8 input is malformed");
      var previous = text.length() == 0 ? 0 : text.charAt(text.length() - 1);
      var pending = Character.isHighSurrogate(previous);
      var low = point >= 0xdc00 && point <= 0xdfff;
      // A high surrogate must be followed at once by a low one; a low one only follows a high one.
      require(pending == low, "OVXN UTF-8 input has a lone surrogate");
      text.appendCodePoint(point);
    }
    require(text.length() == 0 || !Character.isHighSurrogate(text.charAt(text.length() - 1)),
        "OVXN UTF-8 input has a lone surrogate");
    return text.toString();
  }

  private TimedJson timed(JSONObject input, RuntimeCall call) throws JSONException {
    var started = System.nanoTime();
    var bytes = encode(input);
    var encoded = System.nanoTime();
    var output = turn(call, bytes);
    var returned = System.nanoTime();
    var value = new JSONObject(decode(output));
    var finished = System.nanoTime();
    return new TimedJson(value, (encoded - started) / 1000, (returned - encoded) / 1000,
        (finished - returned) / 1000, (finished - started) / 1000);
  }

  /**
   * Runs one runtime turn, then the continuation handshake: a checkpoint the program created
   * during the turn is marked ready when the turn completed, and abandoned when it failed.
   */
  private byte[] turn(RuntimeCall call, byte[] input) throws JSONException {
    var completed = false;
    try {
      var output = call.run(input);
      completed = true;
      return output;
    } finally {
      var checkpoint = capabilityHost.takeContinuationCheckpoint();
      if (checkpoint != null && completed)
        capabilityHost.markContinuationReady(checkpoint.checkpointId);
      else if (checkpoint != null)
        capabilityHost.abandonContinuationCheckpoint(checkpoint.checkpointId);
    }
  }

  private static byte[] encode(Object value) throws JSONException {
    return CapabilityHost.canonical(value, false).getBytes(StandardCharsets.UTF_8);
  }

  private static JSONObject capabilityAuthority() throws JSONException {
    var capabilities = new JSONArray();
    for (var route : AUTHORITY) {
      capabilities.put(new JSONObject()
          .put("name", route[0])
          .put("contractVersion", "1")
          .put("providerId", route[1])
          .put("requiredPermissions", new JSONArray().put(route[2]))
          .put("isolation", "app-id"));
    }
    var authority = new JSONObject()
        .put("schemaVersion", "ovxn.android-capability-authority/1")
        .put("capabilities", capabilities);
    return authority.put("identity", CapabilityHost.canonicalIdentity(authority));
  }

  private static Exception attempt(Exception failure, Step step) {
    try {
      step.run();
    } catch (Exception error) {
      if (failure == null) return error;
      failure.addSuppressed(error);
    }
    return failure;
  }

  private static String sha256(byte[] bytes) {
    try {
      var hash = MessageDigest.getInstance("SHA-256").digest(bytes);
      var text = new StringBuilder();
      for (var value : hash) text.append(String.format("%02x", value));
      return text.toString();
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException("OVXN SHA-256 is unavailable", error);
    }
  }

  private static void require(boolean condition, String message) {
    if (!condition) throw new IllegalStateException(message);
  }

  private interface RuntimeCall {
    byte[] run(byte[] input) throws JSONException;
  }

  private interface Step {
    void run() throws Exception;
  }

  /** The runtime's calls back into the shell, on the owner thread, inside a runtime turn. */
  private final class Host implements OwnerRuntime.Host {
    @Override
    public byte[] hostCall(int command, byte[] payload) throws JSONException {
      if (command != HostCommand.HOST_CALL) return capabilityHost.call(command, payload);
      // The outcome comes back later through settleHostCommand.
      hostCommandSink.submit(HostCommand.parse(payload));
      return encode(new JSONObject().put("submitted", true));
    }

    @Override
    public boolean resourceSendBinary(byte[] resource, byte[] bytes) throws JSONException {
      return liveResourceHost.sendBinary(new JSONObject(decode(resource)), bytes);
    }

    @Override
    public boolean resourceRelease(byte[] resource) throws JSONException {
      return liveResourceHost.release(new JSONObject(decode(resource)));
    }
  }

  static final class ProgramInput {
    final String profile;
    final byte[] ownerMetadata;
    final byte[] ownerProgram;
    /** The remote cache receipt; null for the embedded program. */
    final JSONObject deliveryReceipt;

    ProgramInput(String profile, byte[] ownerMetadata, byte[] ownerProgram,
        JSONObject deliveryReceipt) {
      this.profile = profile;
      this.ownerMetadata = ownerMetadata;
      this.ownerProgram = ownerProgram;
      this.deliveryReceipt = deliveryReceipt;
    }

    /** The program shipped in the app's assets; start verifies it. */
    static ProgramInput embedded(Context context) throws IOException {
      return new ProgramInput("embedded", asset(context, "owner/program-artifact.json"),
          asset(context, "owner/program.xsb"), null);
    }

    private static byte[] asset(Context context, String path) throws IOException {
      try (var input = context.getAssets().open(path)) {
        return input.readAllBytes();
      }
    }
  }

  static final class StartReceipt {
    final String ownerScopeId;
    final int ownerGeneration;
    final String appArtifactIdentity;
    final String programArtifactIdentity;
    final String admissionIdentity;
    final String pageRevisionIdentity;
    final String launchPlanIdentity;
    final String capabilityRoutePlanIdentity;
    final boolean continuationRestored;
    final JSONObject deliveryReceipt;

    StartReceipt(String ownerScopeId, int ownerGeneration, String appArtifactIdentity,
        String programArtifactIdentity, String admissionIdentity, String pageRevisionIdentity,
        String launchPlanIdentity, String capabilityRoutePlanIdentity,
        boolean continuationRestored, JSONObject deliveryReceipt) {
      this.ownerScopeId = ownerScopeId;
      this.ownerGeneration = ownerGeneration;
      this.appArtifactIdentity = appArtifactIdentity;
      this.programArtifactIdentity = programArtifactIdentity;
      this.admissionIdentity = admissionIdentity;
      this.pageRevisionIdentity = pageRevisionIdentity;
      this.launchPlanIdentity = launchPlanIdentity;
      this.capabilityRoutePlanIdentity = capabilityRoutePlanIdentity;
      this.continuationRestored = continuationRestored;
      this.deliveryReceipt = deliveryReceipt;
    }
  }

  static final class TimedJson {
    final JSONObject value;
    final long encodeMicros;
    final long nativeMicros;
    final long decodeMicros;
    final long durationMicros;

    TimedJson(JSONObject value, long encodeMicros, long nativeMicros, long decodeMicros,
        long durationMicros) {
      this.value = value;
      this.encodeMicros = encodeMicros;
      this.nativeMicros = nativeMicros;
      this.decodeMicros = decodeMicros;
      this.durationMicros = durationMicros;
    }
  }
}
