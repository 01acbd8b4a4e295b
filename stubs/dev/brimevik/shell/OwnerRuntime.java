/*
 * Stand-in for the native owner runtime: the JavaScript engine with the owner program linked into
 * it, and the Impeller renderer. It does not execute the program bytes. It plays one small
 * built-in page (a heading with the program's appId, a button that counts its presses, a surface
 * slot with a turning scene) and computes every plan from what it is given: the launch plan, the
 * device facts, the measurements and the events. Its renderer part checks each wire message and
 * logs it.
 */
package dev.brimevik.shell;

import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OwnerRuntime {
  /**
   * Event kinds: a UI event envelope, a live resource event or binary, the host ref tokens, a host
   * command result.
   */
  static final int EVENT = 1;
  static final int RESOURCE_EVENT = 2;
  static final int RESOURCE_BINARY = 3;
  static final int HOST_REF_TOKENS = 4;
  static final int HOST_COMMAND_RESULT = 5;

  /** The shell's side: synchronous calls made during a runtime turn. */
  interface Host {
    /** 0 acquire, 1 release, 2 invoke a capability; 3 a host command. */
    byte[] hostCall(int command, byte[] payload) throws JSONException;

    boolean resourceSendBinary(byte[] resource, byte[] bytes) throws JSONException;

    boolean resourceRelease(byte[] resource) throws JSONException;
  }

  private static final String TAG = "OVXN-RUNTIME";
  private static final String ENGINE_VERSION = "17.8.0";
  private static final byte[] MAGIC = {'O', 'V', 'X', 'N', 'I', 'P', '1', 0};
  private static final String ROOT = id("node", 1);
  private static final String HEADING = id("node", 2);
  private static final String BUTTON = id("node", 3);
  private static final String LABEL = id("node", 4);
  private static final String SLOT_NODE = id("node", 5);
  private static final String SLOT = id("slot", 1);

  private final Host host;
  private JSONObject launch;
  private String appId;
  private int presses;
  private int transactionRevision;
  private int planSequence;
  private int frameSequence;
  private JSONArray records = new JSONArray();
  private boolean overflow;
  /** The last ready projection and its surface size, which frames are planned for. */
  private JSONObject ready;
  private int readyWidth;
  private int readyHeight;
  private byte[] attached;
  private boolean closed;

  OwnerRuntime(Host host) {
    this.host = host;
  }

  byte[] start(byte[] program, byte[] metadata, byte[] launchPlan) throws JSONException {
    var started = System.nanoTime();
    launch = json(launchPlan);
    var execution = launch.getJSONObject("execution");
    require(execution.getString("engineVersion").equals(ENGINE_VERSION)
            && execution.getInt("size") == program.length,
        "OVXN runtime cannot load this program");
    appId = json(metadata).getString("appId");
    commit(started);
    record("owner.xs.initial-render", "renderer", started);
    return bytes(new JSONObject()
        .put("schemaVersion", "ovxn.android-owner-start/1")
        .put("launchPlanIdentity", launch.getString("identity"))
        .put("engineVersion", ENGINE_VERSION)
        // The page keeps no state that a checkpoint could resume.
        .put("continuationRestored", false));
  }

  /** 1 text measurement plan, 2 projection plan (pending or ready surface), 3 frame plan. */
  byte[] call(int op, byte[] input) throws JSONException {
    require(!closed, "OVXN runtime is closed");
    var started = System.nanoTime();
    var request = json(input);
    if (op == 1) {
      var plan = textPlan(request);
      record("renderer.text-plan", "renderer", started);
      return bytes(plan);
    }
    if (op == 2) {
      var projection = projection(request);
      record("renderer.projection-plan", "renderer", started);
      return bytes(projection);
    }
    return bytes(framePlan(request));
  }

  byte[] event(int kind, byte[] input, byte[] binary) throws JSONException {
    require(!closed, "OVXN runtime is closed");
    if (kind == EVENT) return bytes(dispatch(json(input)));
    // The page opens no live resources and issues no host commands yet.
    if (kind == RESOURCE_EVENT || kind == RESOURCE_BINARY)
      return bytes(new JSONObject().put("state", "ignored").put("transactionChanged", false));
    return null;
  }

  byte[] drainTrace() throws JSONException {
    var batch = new JSONObject()
        .put("schemaVersion", "ovxn.trace-batch/1")
        .put("overflow", overflow)
        .put("records", records);
    records = new JSONArray();
    overflow = false;
    return bytes(batch);
  }

  void attachStatic(byte[] scene, Surface surface) {
    var wire = wire(scene, 1);
    require(attached == null && scene.length >= 140 && surface.isValid(),
        "OVXN renderer cannot attach this scene");
    attached = scene;
    Log.i(TAG, "static scene " + ascii(scene, 108) + " " + wire.getInt(100) + "x"
        + wire.getInt(104) + " ops=" + wire.getInt(16));
  }

  void renderFrame(byte[] frame) {
    var wire = wire(frame, 2);
    require(attached != null && frame.length >= 180 && same(frame, attached, 20, 20, 80)
            && same(frame, attached, 148, 108, 32),
        "OVXN renderer frame does not match the attached scene");
    var rotation = 0d;
    for (var at = 180; at + 4 <= frame.length; at += 4 + (wire.getShort(at + 2) & 0xffff))
      if (frame[at] == 6) rotation = wire.getDouble(at + 4);
    Log.d(TAG, "frame " + ascii(frame, 116) + " on " + ascii(frame, 148) + " rotation="
        + rotation);
  }

  void detach(byte[] message) {
    wire(message, 3);
    require(attached != null && message.length == 100 && same(message, attached, 20, 20, 80),
        "OVXN renderer detach does not match the attachment");
    Log.i(TAG, "detached " + ascii(attached, 108));
    attached = null;
  }

  /** Program teardown. The page holds no leases or resources to give back. */
  void teardown() {
    require(!closed, "OVXN runtime is closed");
  }

  void close() {
    closed = true;
    attached = null;
  }

  private JSONObject textPlan(JSONObject facts) throws JSONException {
    var density = facts.getDouble("density");
    var viewport = facts.getJSONObject("viewportPx");
    var insets = facts.getJSONObject("insetsPx");
    var width = viewport.getInt("width") - insets.getInt("left") - insets.getInt("right")
        - 2 * px(16, density);
    var label = "Presses: " + presses;
    return new JSONObject()
        .put("schemaVersion", "ovxn.intrinsic-measurement-plan/1")
        .put("transactionIdentity", id("transaction", transactionRevision))
        .put("viewportPx", viewport)
        .put("insetsPx", insets)
        .put("density", facts.get("density"))
        .put("fontScale", facts.get("fontScale"))
        .put("typefaceIdentity", facts.get("typefaceIdentity"))
        .put("requests", new JSONArray()
            .put(textRequest(facts, HEADING, appId, 24, 700, width))
            .put(textRequest(facts, LABEL, label, 16, 500, width - 2 * px(16, density))))
        .put("identity", id("measurement-plan", ++planSequence));
  }

  private static JSONObject textRequest(JSONObject facts, String node, String text, int sizeDp,
      int weight, int maxWidth) throws JSONException {
    var size = (int) Math.round(sizeDp * facts.getDouble("density") * facts.getDouble("fontScale"));
    return new JSONObject()
        .put("schemaVersion", "ovxn.intrinsic-measurement-request/1")
        .put("kind", "text")
        .put("nodeIdentity", node)
        .put("text", text)
        .put("inlineTextRuns", new JSONArray())
        .put("maxWidthPx", Math.max(1, maxWidth))
        .put("font", new JSONObject()
            .put("sizePx", size)
            .put("lineHeightPx", Math.round(size * 1.25f))
            .put("weight", weight)
            .put("family", "sans-serif")
            .put("fontStyle", "normal")
            .put("letterSpacingPx", 0)
            .put("textAlign", "start"))
        .put("numberOfLines", 0)
        .put("ellipsizeMode", JSONObject.NULL)
        .put("typefaceIdentity", facts.get("typefaceIdentity"))
        .put("fontScale", facts.get("fontScale"))
        .put("identity", id("text-measure", Long.parseLong(node.substring(5), 16)));
  }

  /**
   * Lays the page out from the measurement plan and measurements in the input alone, so a ready
   * surface gets the same plan as its pending one.
   */
  private JSONObject projection(JSONObject input) throws JSONException {
    var density = input.getDouble("density");
    var viewport = input.getJSONObject("viewportPx");
    var insets = input.getJSONObject("insetsPx");
    var measurementPlan = input.getJSONObject("measurementPlan");
    var requests = measurementPlan.getJSONArray("requests");
    var measurements = input.getJSONArray("measurements");
    var texts = new HashMap<String, JSONObject[]>();
    for (var index = 0; index < requests.length(); index += 1) {
      var request = requests.getJSONObject(index);
      texts.put(request.getString("nodeIdentity"),
          new JSONObject[] {request, measurements.getJSONObject(index)});
    }
    var revision = input.getInt("projectionRevision");
    var transaction = measurementPlan.getString("transactionIdentity");
    var transactionRevision = Integer.parseInt(transaction.substring(12), 16);
    var layoutPlan = id("layout-plan", revision);
    var margin = px(16, density);
    var gap = px(12, density);
    var width = viewport.getInt("width");
    var height = viewport.getInt("height");
    var x = insets.getInt("left") + margin;
    var y = insets.getInt("top") + margin;

    var ops = new JSONArray();
    create(ops, "create-container", ROOT, null, 0, 0, 0, width, height);
    ops.put(op("set-background", ROOT).put("color", "#f8fafc"));
    var children = 0;
    var heading = text(ops, texts.get(HEADING), ROOT, children++, x, y, "#0f172a");
    y += heading.getInt("heightPx") + gap;
    var label = texts.get(LABEL)[1];
    var padX = px(16, density);
    var padY = px(10, density);
    var buttonWidth = label.getInt("widthPx") + 2 * padX;
    var buttonHeight = label.getInt("heightPx") + 2 * padY;
    create(ops, "create-pressable", BUTTON, ROOT, children++, x, y, buttonWidth, buttonHeight)
        .put("ripple", JSONObject.NULL)
        .put("activePaint", JSONObject.NULL);
    ops.put(op("set-background", BUTTON).put("color", "#2563eb"));
    ops.put(op("set-corner-radius", BUTTON).put("radiusPx", px(8, density)));
    ops.put(op("set-accessibility", BUTTON)
        .put("label", texts.get(LABEL)[0].getString("text"))
        .put("role", "button")
        .put("checked", JSONObject.NULL)
        .put("busy", false)
        .put("disabled", false)
        .put("expanded", JSONObject.NULL)
        .put("focusable", true)
        .put("selected", false));
    text(ops, texts.get(LABEL), BUTTON, 0, padX, padY, "#ffffff");
    var buttonX = x;
    var buttonY = y;
    y += buttonHeight + gap;
    var side = Math.max(1, Math.min(width - insets.getInt("right") - margin - x,
        height - insets.getInt("bottom") - margin - y));
    create(ops, "create-surface-slot", SLOT_NODE, ROOT, children++, x, y, side, side)
        .put("slotIdentity", SLOT);
    ops.put(new JSONObject().put("type", "publish-root-candidate"));

    var nodes = new JSONArray();
    nodes.put(interactionNode(nodes.length() + 1, ROOT, null, nodes.length(), 0, 0, width, height,
        density));
    nodes.put(interactionNode(nodes.length() + 1, BUTTON, ROOT, nodes.length(), buttonX, buttonY,
        buttonWidth, buttonHeight, density).put("handlerSlots", new JSONArray().put("press")));
    var interactionPlan = new JSONObject()
        .put("schemaVersion", "ovxn.resolved-interaction-plan/1")
        .put("ownerScopeId", launch.getString("ownerScopeId"))
        .put("ownerGeneration", launch.getInt("ownerGeneration"))
        .put("projectionRevision", revision)
        .put("transactionRevision", transactionRevision)
        .put("transactionIdentity", transaction)
        .put("layoutRevision", transactionRevision)
        .put("layoutPlanIdentity", layoutPlan)
        .put("nodes", nodes)
        .put("identity", id("interaction-plan", revision));
    var bindings = new JSONArray().put(new JSONObject()
        .put("nodeIdentity", BUTTON)
        .put("handlerSlots", new JSONArray().put("press"))
        .put("gestureHandlerSlots", new JSONArray())
        .put("disabled", false)
        .put("pressedOpacity", 0.8)
        .put("nativePaintRules", new JSONArray()));
    var impeller = new JSONObject();
    var surface = input.getJSONObject("surface");
    if (surface.getString("state").equals("ready")) {
      impeller.put("state", "ready")
          .put("slotIdentity", SLOT)
          .put("surfaceGeneration", surface.getInt("generation"))
          .put("staticSceneOps", sceneOps(surface.getInt("widthPx"), surface.getInt("heightPx")))
          .put("staticSceneIdentity", id("scene", revision))
          .put("animation", new JSONObject().put("rotationDegreesPerSecond", 90));
    } else {
      impeller.put("state", "pending-surface").put("slotIdentity", SLOT);
    }
    var projection = new JSONObject()
        .put("schemaVersion", "ovxn.android-projection-plan/4")
        .put("ownerScopeId", launch.getString("ownerScopeId"))
        .put("ownerGeneration", launch.getInt("ownerGeneration"))
        .put("projectionRevision", revision)
        .put("pageRevisionIdentity", launch.getString("pageRevisionIdentity"))
        .put("transactionRevision", transactionRevision)
        .put("transactionIdentity", transaction)
        .put("measurementPlanIdentity", measurementPlan.getString("identity"))
        .put("reflowPlanIdentity", JSONObject.NULL)
        .put("layoutPlanIdentity", layoutPlan)
        .put("viewportPx", viewport)
        .put("insetsPx", insets)
        .put("density", input.get("density"))
        .put("fontScale", input.get("fontScale"))
        .put("motionPreference", input.getString("motionPreference"))
        .put("sceneIdentities", new JSONArray())
        .put("nativeOps", ops)
        .put("interactionPlan", interactionPlan)
        .put("interactionBindings", bindings)
        .put("impeller", impeller)
        .put("identity", id("projection", revision));
    if (impeller.getString("state").equals("ready")) {
      ready = projection;
      readyWidth = surface.getInt("widthPx");
      readyHeight = surface.getInt("heightPx");
    }
    return projection;
  }

  /** A dark square with a ring and a dot on it; frames turn it about the centre. */
  private static JSONArray sceneOps(int width, int height) throws JSONException {
    var side = Math.min(width, height);
    var ring = side * 0.8;
    var dot = side * 0.12;
    return new JSONArray()
        .put(new JSONObject().put("type", "draw-paint").put("color", "#0f172a"))
        .put(oval((width - ring) / 2, (height - ring) / 2, ring, new JSONObject()
            .put("color", "#38bdf8")
            .put("drawStyle", "stroke")
            .put("strokeWidth", Math.max(1, side * 0.03))))
        .put(oval((width - dot) / 2, (height - ring - dot) / 2, dot, new JSONObject()
            .put("color", "#f472b6")
            .put("drawStyle", "fill")));
  }

  private static JSONObject oval(double x, double y, double side, JSONObject paint)
      throws JSONException {
    return new JSONObject()
        .put("type", "draw-oval")
        .put("bounds", new JSONObject().put("x", x).put("y", y).put("width", side)
            .put("height", side))
        .put("paint", paint);
  }

  /** The scene turns 90 degrees a second from the first frame after the surface became ready. */
  private JSONObject framePlan(JSONObject input) throws JSONException {
    require(ready != null
            && ready.getString("identity").equals(input.getString("projectionIdentity"))
            && ready.getJSONObject("impeller").getInt("surfaceGeneration")
                == input.getInt("surfaceGeneration"),
        "OVXN frame is not for the ready surface");
    var impeller = ready.getJSONObject("impeller");
    var elapsed = Long.parseLong(input.getString("frameTimeNanos"))
        - Long.parseLong(input.getString("acceptedEpochNanos"));
    var rotation = elapsed / 1e9 * 90 % 360;
    var scene = impeller.getString("staticSceneIdentity");
    return new JSONObject()
        .put("schemaVersion", "ovxn.android-impeller-frame-plan/1")
        .put("ownerScopeId", ready.getString("ownerScopeId"))
        .put("ownerGeneration", ready.getInt("ownerGeneration"))
        .put("pageRevisionIdentity", ready.getString("pageRevisionIdentity"))
        .put("transactionRevision", ready.getInt("transactionRevision"))
        .put("transactionIdentity", ready.getString("transactionIdentity"))
        .put("projectionIdentity", ready.getString("identity"))
        .put("slotIdentity", SLOT)
        .put("surfaceGeneration", impeller.getInt("surfaceGeneration"))
        .put("staticSceneIdentity", scene)
        .put("acceptedEpochNanos", input.getString("acceptedEpochNanos"))
        .put("frameTimeNanos", input.getString("frameTimeNanos"))
        .put("rotationDegrees", rotation)
        .put("needsNextFrame", true)
        .put("ops", new JSONArray()
            .put(new JSONObject().put("type", "save"))
            .put(new JSONObject().put("type", "translate").put("x", readyWidth / 2d)
                .put("y", readyHeight / 2d))
            .put(new JSONObject().put("type", "rotate").put("degrees", rotation))
            .put(new JSONObject().put("type", "translate").put("x", -readyWidth / 2d)
                .put("y", -readyHeight / 2d))
            .put(new JSONObject().put("type", "draw-display-list")
                .put("staticSceneIdentity", scene))
            .put(new JSONObject().put("type", "restore")))
        .put("identity", id("frame", ++frameSequence));
  }

  /** Only a press on the button changes the page; it commits a new transaction. */
  private JSONObject dispatch(JSONObject envelope) throws JSONException {
    var started = System.nanoTime();
    var pressed = envelope.getString("type").equals("press")
        && envelope.getString("nodeIdentity").equals(BUTTON);
    if (pressed) {
      presses += 1;
      commit(started);
      record("reconciler.event.handler", "reconciler", started);
    }
    return new JSONObject()
        .put("schemaVersion", "ovxn.android-dispatch-result/3")
        .put("ownerScopeId", launch.getString("ownerScopeId"))
        .put("ownerGeneration", launch.getInt("ownerGeneration"))
        .put("pageRevisionIdentity", launch.getString("pageRevisionIdentity"))
        .put("launchPlanIdentity", launch.getString("identity"))
        .put("programArtifactIdentity", launch.getString("programArtifactIdentity"))
        .put("projectionIdentity", envelope.getString("projectionIdentity"))
        .put("layoutPlanIdentity", envelope.getString("layoutPlanIdentity"))
        .put("interactionPlanIdentity", envelope.getString("interactionPlanIdentity"))
        .put("eventPlanIdentity", id("event-plan", envelope.getLong("eventOrdinal")))
        .put("receipt", pressed
            ? new JSONObject().put("status", "handled")
            : new JSONObject().put("status", "ignored").put("reason", "missing-handler"))
        .put("transaction", new JSONObject()
            .put("schemaVersion", "ovxn.canonical-transaction/2")
            .put("revision", transactionRevision)
            .put("identity", id("transaction", transactionRevision))
            .put("children", new JSONArray()))
        .put("patch", JSONObject.NULL);
  }

  private void commit(long started) throws JSONException {
    transactionRevision += 1;
    record("reconciler.commit.normalize", "reconciler", new JSONObject()
        .put("durationMicros", (System.nanoTime() - started) / 1000)
        .put("revision", transactionRevision)
        .put("transactionIdentity", id("transaction", transactionRevision)));
  }

  private void record(String name, String source, long started) throws JSONException {
    record(name, source,
        new JSONObject().put("durationMicros", (System.nanoTime() - started) / 1000));
  }

  private void record(String name, String source, JSONObject fields) throws JSONException {
    if (records.length() == 80) {
      overflow = true;
      return;
    }
    records.put(new JSONObject()
        .put("schemaVersion", "ovxn.trace/1")
        .put("name", name)
        .put("source", source)
        .put("fields", fields));
  }

  /** A measured text node whose frame is its measured size. */
  private static JSONObject text(JSONArray ops, JSONObject[] text, String parent, int index, int x,
      int y, String color) throws JSONException {
    var request = text[0];
    var measurement = text[1];
    var node = request.getString("nodeIdentity");
    create(ops, "create-text", node, parent, index, x, y, measurement.getInt("widthPx"),
        measurement.getInt("heightPx"))
        .put("text", request.getString("text"))
        .put("runs", new JSONArray());
    ops.put(op("set-text-style", node)
        .put("color", color)
        .put("font", request.getJSONObject("font"))
        .put("strikethrough", false)
        .put("underline", false)
        .put("ellipsizeMode", JSONObject.NULL)
        .put("numberOfLines", 0)
        .put("selectable", false)
        .put("textAlign", "start"));
    return measurement;
  }

  /** Adds the create op with its frame, zero padding and plain geometry; returns the create op. */
  private static JSONObject create(JSONArray ops, String type, String node, String parent,
      int index, int x, int y, int width, int height) throws JSONException {
    var create = op(type, node)
        .put("parentIdentity", parent == null ? JSONObject.NULL : parent)
        .put("index", index);
    ops.put(create);
    ops.put(op("set-frame", node).put("framePx", rect(x, y, width, height)));
    ops.put(op("set-padding", node).put("paddingPx",
        new JSONObject().put("top", 0).put("right", 0).put("bottom", 0).put("left", 0)));
    ops.put(op("set-geometry", node)
        .put("clipChildren", false)
        .put("localTransformPx", new JSONArray().put(1).put(0).put(0).put(1).put(0).put(0))
        .put("zOrder", 0));
    return create;
  }

  private static JSONObject interactionNode(int descriptor, String node, String parent, int zOrder,
      int x, int y, int width, int height, double density) throws JSONException {
    return new JSONObject()
        .put("descriptorIdentity", id("descriptor", descriptor))
        .put("nodeIdentity", node)
        .put("parentIdentity", parent == null ? JSONObject.NULL : parent)
        .put("zOrder", zOrder)
        .put("frame", new JSONObject().put("x", 0).put("y", 0).put("width", width / density)
            .put("height", height / density))
        .put("clip", JSONObject.NULL)
        .put("localToRootTransform",
            new JSONArray().put(1).put(0).put(0).put(1).put(x / density).put(y / density))
        .put("pointerEvents", "auto")
        .put("hitSlop", JSONObject.NULL)
        .put("pressRetentionOffset", JSONObject.NULL)
        .put("delayLongPressMs", 500)
        .put("handlerSlots", new JSONArray())
        .put("gestures", new JSONArray());
  }

  private static JSONObject op(String type, String node) throws JSONException {
    return new JSONObject().put("type", type).put("nodeIdentity", node);
  }

  private static JSONObject rect(int x, int y, int width, int height) throws JSONException {
    return new JSONObject().put("x", x).put("y", y).put("width", width).put("height", height);
  }

  private static int px(int dp, double density) {
    return (int) Math.round(dp * density);
  }

  private static String id(String prefix, long value) {
    return prefix + ":" + String.format(Locale.ROOT, "%016x", value);
  }

  /** Checks the header every wire message shares: magic, version 1, kind and total length. */
  private static ByteBuffer wire(byte[] message, int kind) {
    var wire = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
    require(message.length >= 100
            && Arrays.equals(Arrays.copyOf(message, 8), MAGIC)
            && wire.getShort(8) == 1
            && wire.getShort(10) == kind
            && wire.getInt(12) == message.length,
        "OVXN renderer message header is invalid");
    return wire;
  }

  private static boolean same(byte[] left, byte[] right, int leftAt, int rightAt, int length) {
    return Arrays.equals(left, leftAt, leftAt + length, right, rightAt, rightAt + length);
  }

  /** A zero-padded 32-byte wire identity as text. */
  private static String ascii(byte[] message, int at) {
    var end = at;
    while (end < at + 32 && message[end] != 0) end += 1;
    return new String(message, at, end - at, StandardCharsets.US_ASCII);
  }

  private static JSONObject json(byte[] bytes) throws JSONException {
    return new JSONObject(OwnerSession.decode(bytes));
  }

  private static byte[] bytes(JSONObject value) {
    return value.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static void require(boolean condition, String message) {
    if (!condition) throw new IllegalStateException(message);
  }
}
