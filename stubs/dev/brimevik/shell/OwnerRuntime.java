/*
 * Stand-in for the native owner runtime: the JavaScript engine with the owner program linked into
 * it, and the Impeller renderer. It does not execute the program bytes. It plays one small
 * built-in page (a heading with the program's appId, a button that counts its presses in local
 * storage, action buttons that issue host commands and use a checkpoint and live resources, a
 * section with every other node kind, a surface slot with a turning scene) and computes every plan
 * from what it is given: the launch plan, the device facts, the measurements, the events and the
 * replies to its host calls. Its renderer part checks each wire message and logs it.
 */
package dev.brimevik.shell;

import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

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
    load(json(metadata));
    commit(started);
    record("owner.xs.initial-render", "renderer", started);
    return bytes(new JSONObject()
        .put("schemaVersion", "ovxn.android-owner-start/1")
        .put("launchPlanIdentity", launch.getString("identity"))
        .put("engineVersion", ENGINE_VERSION)
        .put("continuationRestored", state.equals("restored")));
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
    if (kind == RESOURCE_EVENT || kind == RESOURCE_BINARY)
      return bytes(resource(kind, json(input), binary));
    if (kind == HOST_REF_TOKENS) tokens(new JSONArray(OwnerSession.decode(input)));
    if (kind == HOST_COMMAND_RESULT) settled(json(input));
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

  /** Program teardown, while host calls still work: the page gives back its live resources. */
  void teardown() throws JSONException {
    require(!closed, "OVXN runtime is closed");
    releaseResources();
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
    var requests = new JSONArray()
        .put(textRequest(facts, HEADING, appId, 24, 700, width))
        .put(textRequest(facts, LABEL, label, 16, 500, width - 2 * px(16, density)));
    actionTexts(requests, facts, width);
    interactionRequests(requests, facts, width);
    return new JSONObject()
        .put("schemaVersion", "ovxn.intrinsic-measurement-plan/1")
        .put("transactionIdentity", id("transaction", transactionRevision))
        .put("viewportPx", viewport)
        .put("insetsPx", insets)
        .put("density", facts.get("density"))
        .put("fontScale", facts.get("fontScale"))
        .put("typefaceIdentity", facts.get("typefaceIdentity"))
        .put("requests", requests)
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
    // The root clips its children, so a scrolled list's rows stay inside the list.
    ops.getJSONObject(ops.length() - 1).put("clipChildren", true);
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
    accessibility(ops, BUTTON,
        accessibility(texts.get(LABEL)[0].getString("text"), "button", JSONObject.NULL, true));
    text(ops, texts.get(LABEL), BUTTON, 0, padX, padY, "#ffffff");
    var buttonX = x;
    var buttonY = y;
    y += buttonHeight + gap;
    y += actionOps(ops, texts, children++, x, y, width - insets.getInt("right") - margin - x,
        density) + gap;
    var page = interactions.getOrDefault(transactionRevision, interaction);
    var section = new JSONArray();
    var after = interactionOps(ops, texts, page, section, children, x, y,
        width - insets.getInt("right") - margin - x, density);
    children = after[0];
    y = after[1];
    var side = Math.max(1, Math.min(width - insets.getInt("right") - margin - x,
        height - insets.getInt("bottom") - margin - y));
    if (!page.surfaceHidden)
      create(ops, "create-surface-slot", SLOT_NODE, ROOT, children++, x, y, side, side)
          .put("slotIdentity", SLOT);
    ops.put(new JSONObject().put("type", "publish-root-candidate"));

    var nodes = new JSONArray();
    nodes.put(interactionNode(nodes.length() + 1, ROOT, null, nodes.length(), 0, 0, width, height,
        density));
    nodes.put(interactionNode(nodes.length() + 1, BUTTON, ROOT, nodes.length(), buttonX, buttonY,
        buttonWidth, buttonHeight, density).put("handlerSlots", new JSONArray().put("press")));
    actionNodes(nodes, density);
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
    var bindings = new JSONArray().put(binding(BUTTON, new JSONArray().put("press"),
        new JSONArray(), 0.8, new JSONArray()));
    actionBindings(bindings);
    interactionPlan(nodes, bindings, section);
    var impeller = new JSONObject();
    var surface = input.getJSONObject("surface");
    if (surface.getString("state").equals("ready")) {
      impeller.put("state", "ready")
          .put("slotIdentity", SLOT)
          .put("surfaceGeneration", surface.getInt("generation"))
          .put("staticSceneOps", sceneOps(surface.getInt("widthPx"), surface.getInt("heightPx")))
          .put("staticSceneIdentity", id("scene", revision))
          .put("animation", new JSONObject().put("rotationDegreesPerSecond", 90));
    } else if (page.surfaceHidden) {
      impeller.put("state", "none");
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
    projections.put(projection.getString("identity"), projection);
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

  /** A press on a button changes the page; it commits a new transaction. */
  private JSONObject dispatch(JSONObject envelope) throws JSONException {
    var started = System.nanoTime();
    var pressed = envelope.getString("type").equals("press")
        && envelope.getString("nodeIdentity").equals(BUTTON);
    if (pressed) {
      presses += 1;
      storePresses();
      commit(started);
      record("reconciler.event.handler", "reconciler", started);
    }
    pressed = pressed || action(envelope, started);
    var patch = interactionEvent(envelope, started);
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
        .put("receipt", pressed || patch != null
            ? new JSONObject().put("status", "handled")
            : new JSONObject().put("status", "ignored").put("reason", "missing-handler"))
        .put("transaction", new JSONObject()
            .put("schemaVersion", "ovxn.canonical-transaction/2")
            .put("revision", transactionRevision)
            .put("identity", id("transaction", transactionRevision))
            .put("children", new JSONArray()))
        .put("patch", patch == null ? JSONObject.NULL : patch);
  }

  /*
   * The action buttons: host commands on the page's views, capabilities (local storage and a
   * checkpoint) and live resources (microphone, playback, WebSocket), with their state.
   */
  private static final String[] ACTIONS = {"focus", "blur", "measure", "scroll to end",
      "scroll to top", "stale token", "past deadline", "clear", "save state", "record", "stop",
      "play", "connect"};
  private static final String ACTION_BOX = id("node", 0x700);
  private static final String STATUS = id("node", 0x7f0);
  private static final String LIVE_STATUS = id("node", 0x7f1);

  /** Each admitted capability with the permissions its calls need leases for. */
  private final JSONObject routes = new JSONObject();
  /** The host ref tokens by node, and the ones published before them. */
  private HashMap<String, JSONObject> tokens = new HashMap<>();
  private HashMap<String, JSONObject> previousTokens = new HashMap<>();
  private long commandSequence;
  private String commandName;
  private String commandStatus = "none";
  private int items;
  private String state;
  private JSONObject microphone;
  private JSONObject playback;
  private JSONObject socket;
  private int streams;
  private int frames;
  private long framesShown;
  /** The transaction the last text plan was made for. */
  private int plannedRevision;
  private int toneBytes;
  private String micState = "off";
  private String playState = "off";
  private String socketState = "off";
  /** The box of the actions in the root, then each button in the box: x, y, width, height. */
  private int[][] actionFrames;

  /**
   * At start: the admitted routes, whether a ready checkpoint resumes (live storage is then the
   * checkpoint's), and the press and item counts in local storage.
   */
  private void load(JSONObject metadata) throws JSONException {
    var admitted = metadata.getJSONObject("admissionPlan").getJSONObject("capabilityRoutes")
        .getJSONArray("routes");
    for (var index = 0; index < admitted.length(); index += 1) {
      var route = admitted.getJSONObject(index);
      routes.put(route.getString("name"), route.getJSONArray("requiredPermissions"));
    }
    state = launch.getJSONObject("restore").getBoolean("continuationReady") ? "restored" : "new";
    if (!routes.has("localStorage")) return;
    var stored = ((JSONObject) capability("localStorage", "getItem",
        new JSONObject().put("key", "presses"))).get("value");
    presses = stored == JSONObject.NULL ? 0 : Integer.parseInt((String) stored);
    items = count();
  }

  private void storePresses() throws JSONException {
    if (!routes.has("localStorage")) return;
    capability("localStorage", "setItem",
        new JSONObject().put("key", "presses").put("value", String.valueOf(presses)));
    items = count();
  }

  private int count() throws JSONException {
    return ((JSONObject) capability("localStorage", "length", null)).getInt("value");
  }

  private void actionTexts(JSONArray requests, JSONObject facts, int width)
      throws JSONException {
    plannedRevision = transactionRevision;
    for (var index = 0; index < ACTIONS.length; index += 1)
      requests.put(textRequest(facts, actionLabel(index), ACTIONS[index], 13, 500, width));
    requests.put(textRequest(facts, STATUS, "Items: " + items + " · State: " + state
        + " · Command: " + commandStatus, 13, 400, width));
    requests.put(textRequest(facts, LIVE_STATUS, "Mic: " + micState + ", frames received: "
        + frames + " · Play: " + playState + ", sent " + toneBytes + " bytes · Socket: "
        + socketState, 13, 400, width));
  }

  /** The action buttons in rows, then the two status lines, in one box; returns its height. */
  private int actionOps(JSONArray ops, HashMap<String, JSONObject[]> texts, int index, int x,
      int y, int width, double density) throws JSONException {
    var padX = px(8, density);
    var padY = px(6, density);
    var gap = px(6, density);
    actionFrames = new int[ACTIONS.length + 1][];
    int left = 0, top = 0, rowHeight = 0;
    for (var action = 0; action < ACTIONS.length; action += 1) {
      var label = texts.get(actionLabel(action))[1];
      var buttonWidth = label.getInt("widthPx") + 2 * padX;
      if (left > 0 && left + buttonWidth > width) {
        left = 0;
        top += rowHeight + gap;
      }
      actionFrames[action + 1] =
          new int[] {left, top, buttonWidth, label.getInt("heightPx") + 2 * padY};
      rowHeight = actionFrames[action + 1][3];
      left += buttonWidth + gap;
    }
    top += rowHeight + gap;
    var status = texts.get(STATUS)[1].getInt("heightPx");
    var height = top + status + texts.get(LIVE_STATUS)[1].getInt("heightPx");
    actionFrames[0] = new int[] {x, y, width, height};
    create(ops, "create-container", ACTION_BOX, ROOT, index, x, y, width, height);
    for (var action = 0; action < ACTIONS.length; action += 1) {
      var node = actionButton(action);
      var frame = actionFrames[action + 1];
      create(ops, "create-pressable", node, ACTION_BOX, action, frame[0], frame[1], frame[2],
          frame[3]).put("ripple", JSONObject.NULL).put("activePaint", JSONObject.NULL);
      ops.put(op("set-background", node).put("color", "#475569"));
      ops.put(op("set-corner-radius", node).put("radiusPx", px(6, density)));
      accessibility(ops, node, accessibility(ACTIONS[action], "button", JSONObject.NULL, true));
      text(ops, texts.get(actionLabel(action)), node, 0, padX, padY, "#ffffff");
    }
    text(ops, texts.get(STATUS), ACTION_BOX, ACTIONS.length, 0, top, "#0f172a");
    text(ops, texts.get(LIVE_STATUS), ACTION_BOX, ACTIONS.length + 1, 0, top + status, "#0f172a");
    return height;
  }

  private void actionNodes(JSONArray nodes, double density) throws JSONException {
    var box = actionFrames[0];
    nodes.put(interactionNode(nodes.length() + 1, ACTION_BOX, ROOT, nodes.length(), box[0], box[1],
        box[2], box[3], density));
    for (var action = 0; action < ACTIONS.length; action += 1) {
      var frame = actionFrames[action + 1];
      nodes.put(interactionNode(nodes.length() + 1, actionButton(action), ACTION_BOX,
          nodes.length(), box[0] + frame[0], box[1] + frame[1], frame[2], frame[3], density)
          .put("handlerSlots", new JSONArray().put("press")));
    }
  }

  private static void actionBindings(JSONArray bindings) throws JSONException {
    for (var action = 0; action < ACTIONS.length; action += 1)
      bindings.put(binding(actionButton(action), new JSONArray().put("press"), new JSONArray(),
          0.8, new JSONArray()));
  }

  /** A press on an action button runs its action and commits, so the page shows the outcome. */
  private boolean action(JSONObject envelope, long started) throws JSONException {
    var action = 0;
    while (action < ACTIONS.length
        && !envelope.getString("nodeIdentity").equals(actionButton(action))) action += 1;
    if (!envelope.getString("type").equals("press") || action == ACTIONS.length) return false;
    var soon = System.nanoTime() / 1e6 + 1000;
    try {
      switch (ACTIONS[action]) {
        case "focus" -> command("focus", INPUT, tokens, soon, new JSONObject());
        case "blur" -> command("blur", INPUT, tokens, soon, new JSONObject());
        case "measure" -> command("measure", BUTTON, tokens, soon, new JSONObject());
        case "scroll to end" -> command("scroll-to-end", SCROLL, tokens, soon,
            new JSONObject().put("animated", false));
        case "scroll to top" -> command("scroll-to", SCROLL, tokens, soon,
            new JSONObject().put("x", 0).put("y", 0).put("animated", false));
        case "stale token" -> command("measure", BUTTON, previousTokens, soon, new JSONObject());
        case "past deadline" -> command("measure", BUTTON, tokens, 0, new JSONObject());
        case "clear" -> {
          capability("localStorage", "clear", null);
          presses = 0;
          items = count();
        }
        case "save state" -> {
          // The session marks the checkpoint ready once this turn has completed.
          capability("checkpoint", "create", new JSONObject().put("reason", "save state"));
          state = "saved";
        }
        case "record" -> {
          if (microphone == null)
            microphone = (JSONObject) capability("microphone", "open", pcm(16_000));
          capability("microphone", "start", new JSONObject().put("resource", microphone)
              .put("streamId", ++streams).put("generation", 1));
        }
        case "stop" -> {
          if (microphone != null) capability("microphone", "stop",
              new JSONObject().put("resource", microphone).put("reason", "stopped by the user"));
        }
        case "play" -> {
          if (playback == null) {
            playback = (JSONObject) capability("audioPlayback", "open", pcm(24_000));
            capability("audioPlayback", "start", new JSONObject().put("resource", playback)
                .put("streamId", ++streams).put("generation", 1));
          }
          var tone = tone();
          if (host.resourceSendBinary(bytes(playback), tone)) toneBytes += tone.length;
          else playState = "backpressured";
        }
        default -> {
          if (socket != null) host.resourceRelease(bytes(socket));
          socket = null;
          var url = System.getProperty("ovxn.websocket", "ws://127.0.0.1:8787/ws");
          socket = (JSONObject) capability("network", "open",
              new JSONObject().put("url", url).put("protocol", "ovxn.v1"));
          socketState = "connecting to " + url;
        }
      }
    } catch (RuntimeException failure) {
      var message = "failed: " + failure.getMessage();
      if (action < 7) commandStatus = message;
      else if (action < 9) state = message;
      else if (action < 11) micState = message;
      else if (action == 11) playState = message;
      else socketState = message;
    }
    commit(started);
    return true;
  }

  /** Issues a host command with the node's token from the given publication. */
  private void command(String type, String node, HashMap<String, JSONObject> from,
      double deadline, JSONObject command) throws JSONException {
    var token = from.get(node);
    require(token != null, "no host ref token");
    commandName = type;
    commandStatus = type + " sent";
    host.hostCall(HostCommand.HOST_CALL, bytes(new JSONObject()
        .put("schemaVersion", "ovxn.host-command/1")
        .put("token", token)
        .put("sequence", ++commandSequence)
        .put("deadlineMonotonicMs", deadline)
        .put("command", command.put("type", type))));
  }

  private void tokens(JSONArray published) throws JSONException {
    previousTokens = tokens;
    tokens = new HashMap<>();
    for (var index = 0; index < published.length(); index += 1)
      tokens.put(published.getJSONObject(index).getString("nodeIdentity"),
          published.getJSONObject(index));
  }

  /**
   * A command's result. It comes before the projection that the command's press asked for, so
   * that projection shows it.
   */
  private void settled(JSONObject result) throws JSONException {
    var value = result.optJSONObject("value");
    commandStatus = commandName + " " + result.getString("status") + (value == null
        ? " " + result.getString("reason")
        : value.getString("type").equals("none") ? ""
        : String.format(Locale.ROOT, " %.0fx%.0f at %.0f,%.0f", value.getDouble("width"),
            value.getDouble("height"), value.getDouble("x"), value.getDouble("y")));
  }

  /**
   * A live resource event or binary frame. Microphone frames change the page at most once a
   * second, and only once the last change has been planned, so that projections keep up with
   * them; backpressure leaves the page as it is.
   */
  private JSONObject resource(int kind, JSONObject input, byte[] binary) throws JSONException {
    var type = input.getJSONObject("resource").getString("type");
    var changed = true;
    if (kind == RESOURCE_BINARY && type.equals("microphone")) {
      frames += 1;
      changed = plannedRevision == transactionRevision
          && (frames == 1 || System.nanoTime() - framesShown >= 1_000_000_000L);
      if (changed) framesShown = System.nanoTime();
    } else if (kind == RESOURCE_BINARY) {
      socketState += ", binary frame of " + binary.length + " bytes";
    } else {
      var name = input.getString("name");
      var payload = input.getJSONObject("payload");
      var text = name.equals("error") ? "error " + payload.getString("code")
          : name.equals("disconnected")
              ? "disconnected " + payload.getInt("code") + " " + payload.getString("reason")
          : name.equals("control") ? "control " + payload.getJSONObject("value") : name;
      if (name.equals("backpressure")) return receipt(false);
      if (type.equals("microphone")) micState = text;
      else if (type.equals("audio-playback")) playState = text;
      else socketState = text;
      if (name.equals("connected")) {
        var hello = new JSONObject().put("type", "hello").put("presses", presses);
        capability("network", "sendControl",
            new JSONObject().put("resource", socket).put("payload", hello));
        socketState = "connected, sent " + hello;
      }
    }
    if (changed) commit(System.nanoTime());
    return receipt(changed);
  }

  private static JSONObject receipt(boolean changed) throws JSONException {
    return new JSONObject().put("state", "accepted").put("transactionChanged", changed);
  }

  private void releaseResources() throws JSONException {
    for (var resource : new JSONObject[] {microphone, playback, socket})
      if (resource != null) host.resourceRelease(bytes(resource));
    microphone = playback = socket = null;
  }

  /**
   * One capability call as a program makes it: a lease for each permission its route needs,
   * the invoke, then the leases given back.
   */
  private Object capability(String capability, String operation, Object input)
      throws JSONException {
    require(routes.has(capability), "OVXN capability " + capability + " is not admitted");
    var permissions = routes.getJSONArray(capability);
    var leases = new JSONArray();
    try {
      for (var index = 0; index < permissions.length(); index += 1)
        leases.put(json(host.hostCall(CapabilityHost.PERMISSION_ACQUIRE,
            bytes(owner().put("permission", permissions.getString(index))))).get("token"));
      var request = owner()
          .put("schemaVersion", "ovxn.capability-request/1")
          .put("requestId", UUID.randomUUID().toString())
          .put("capability", capability)
          .put("operation", operation)
          .put("input", input == null ? JSONObject.NULL : input);
      request.put("identity", CapabilityHost.logicalIdentity("capability-request", request));
      return new JSONTokener(OwnerSession.decode(
          host.hostCall(CapabilityHost.PROVIDER_INVOKE, bytes(request)))).nextValue();
    } finally {
      for (var index = 0; index < leases.length(); index += 1)
        if (!leases.isNull(index)) host.hostCall(CapabilityHost.PERMISSION_RELEASE,
            bytes(new JSONObject().put("token", leases.get(index))));
    }
  }

  private JSONObject owner() throws JSONException {
    return new JSONObject()
        .put("appId", appId)
        .put("ownerScopeId", launch.getString("ownerScopeId"))
        .put("ownerGeneration", launch.getInt("ownerGeneration"))
        .put("pageRevisionIdentity", launch.getString("pageRevisionIdentity"));
  }

  private static JSONObject pcm(int sampleRate) throws JSONException {
    return new JSONObject().put("sampleRate", sampleRate).put("channels", 1)
        .put("format", "pcm16le");
  }

  /** A quarter second of 440 Hz at 24 kHz, 16-bit little-endian mono. */
  private static byte[] tone() {
    var samples = ByteBuffer.allocate(2 * 6_000).order(ByteOrder.LITTLE_ENDIAN);
    for (var index = 0; index < 6_000; index += 1)
      samples.putShort((short) (8_000 * Math.sin(2 * Math.PI * 440 * index / 24_000d)));
    return samples.array();
  }

  private static String actionButton(int action) {
    return id("node", 0x701 + action);
  }

  private static String actionLabel(int action) {
    return id("node", 0x781 + action);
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

  /*
   * The interaction section: a text input whose value the page echoes, a switch whose value
   * restyles a box and runs the activity indicator in it through a patch, an image placeholder
   * whose load the page reports, a pressable whose long press hides or shows the surface, a box
   * that shows the translation of a pan on it, and a windowed list whose window follows its
   * scrolling.
   */
  private static final String INPUT = id("node", 0x101);
  private static final String ECHO = id("node", 0x102);
  private static final String ECHO_RUN = id("node", 0x103);
  private static final String SWITCH = id("node", 0x104);
  private static final String BOX = id("node", 0x105);
  private static final String INDICATOR = id("node", 0x106);
  private static final String IMAGE = id("node", 0x107);
  private static final String IMAGE_TEXT = id("node", 0x108);
  private static final String HOLD = id("node", 0x109);
  private static final String HOLD_LABEL = id("node", 0x10a);
  private static final String PAN = id("node", 0x10b);
  private static final String PAN_LABEL = id("node", 0x10c);
  private static final String SCROLL = id("node", 0x10d);
  private static final List<String> INTERACTIVE = List.of(INPUT, SWITCH, IMAGE, HOLD, PAN, SCROLL);
  private static final int ROWS = 100;
  private static final int WINDOW = 12;
  /** An 8x8 sky-blue PNG. */
  private static final String PLACEHOLDER = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAgAAAA"
      + "ICAIAAABLbSncAAAAEUlEQVR42mOw2PsDK2IYWhIA+Il7QXQUCNAAAAAASUVORK5CYII=";

  /** The section's state, replaced on each change, as each transaction showed it. */
  private Interaction interaction = new Interaction();
  private final Map<Integer, Interaction> interactions = recent();
  /** Recent projections by identity, which a patch names as its source. */
  private final Map<String, JSONObject> projections = recent();
  /** An image report that came before the first frame, for the next plan. */
  private String imageReport;

  private static final class Interaction implements Cloneable {
    String typed = "";
    boolean accent;
    boolean surfaceHidden;
    String image = "Image: loading";
    String pan = "Drag me";
    int listStart;
    long listSequence;
    int listRevision = 1;

    Interaction copy() {
      try {
        return (Interaction) clone();
      } catch (CloneNotSupportedException error) {
        throw new AssertionError(error);
      }
    }

    boolean same(Interaction other) {
      return typed.equals(other.typed) && accent == other.accent
          && surfaceHidden == other.surfaceHidden && image.equals(other.image)
          && pan.equals(other.pan) && listStart == other.listStart;
    }
  }

  /**
   * The section's texts for the current state, with an image report that waited for a plan; the
   * transaction keeps the state for its plans.
   */
  private void interactionRequests(JSONArray requests, JSONObject facts, int width)
      throws JSONException {
    if (imageReport != null) {
      interaction = interaction.copy();
      interaction.image = imageReport;
      imageReport = null;
    }
    interactions.put(transactionRevision, interaction);
    var density = facts.getDouble("density");
    var column = (width - px(12, density)) / 2;
    var pad = px(12, density);
    var typed = interaction.typed.isEmpty() ? "nothing yet" : interaction.typed;
    var echo = textRequest(facts, ECHO, "Echo: " + typed, 16, 400, column);
    echo.put("inlineTextRuns", new JSONArray().put(new JSONObject()
        .put("nodeIdentity", ECHO_RUN)
        .put("parentTextIdentity", ECHO)
        .put("start", 6)
        .put("end", 6 + typed.length())
        .put("style", new JSONObject()
            .put("color", "#2563eb")
            .put("font", new JSONObject(echo.getJSONObject("font").toString()).put("weight", 700))
            .put("strikethrough", false)
            .put("underline", true))));
    requests.put(echo)
        .put(textRequest(facts, IMAGE_TEXT, interaction.image, 14, 400, column - px(40, density)))
        .put(textRequest(facts, HOLD_LABEL, interaction.surfaceHidden
            ? "Hold: show surface" : "Hold: hide surface", 16, 500, column - 2 * pad))
        .put(textRequest(facts, PAN_LABEL, interaction.pan, 14, 400, column - 2 * pad));
    for (var row = interaction.listStart; row < interaction.listStart + WINDOW; row += 1)
      requests.put(textRequest(facts, rowNode(row), "Row " + (row + 1), 14, 400, column - 2 * pad));
  }

  /**
   * Lays the section out in two columns from (x, y) across width, for the state that the plan's
   * transaction showed; its interaction nodes and bindings go to section. Returns the root's
   * child count and the next y.
   */
  private static int[] interactionOps(JSONArray ops, HashMap<String, JSONObject[]> texts,
      Interaction page, JSONArray section, int children, int x, int y, int width, double density)
      throws JSONException {
    var gap = px(12, density);
    var pad = px(12, density);
    var small = px(40, density);
    var column = (width - gap) / 2;
    var right = x + column + gap;
    var inputHeight = px(44, density);
    create(ops, "create-text-input", INPUT, ROOT, children++, x, y, column, inputHeight)
        .put("value", page.typed)
        .put("controlled", true)
        .put("placeholder", "Type here")
        .put("placeholderColor", JSONObject.NULL)
        .put("returnKeyType", "done")
        .put("autoCapitalize", "none")
        .put("autoCorrect", false)
        .put("editable", true)
        .put("inputMode", JSONObject.NULL)
        .put("keyboardType", "default")
        .put("maxLength", 256)
        .put("multiline", false)
        .put("secureTextEntry", false)
        .put("selection", JSONObject.NULL);
    // Its text sits in the middle of its height, clear of the border; create's padding op is
    // the one before last.
    var font = texts.get(ECHO)[0].getJSONObject("font");
    var inset = (inputHeight - font.getInt("lineHeightPx")) / 2;
    ops.getJSONObject(ops.length() - 2).put("paddingPx", new JSONObject().put("top", inset)
        .put("right", pad / 2).put("bottom", inset).put("left", pad / 2));
    ops.put(op("set-border", INPUT).put("widthPx", px(1, density)).put("color", "#94a3b8"));
    ops.put(op("set-text-style", INPUT)
        .put("color", "#0f172a")
        .put("font", font)
        .put("strikethrough", false)
        .put("underline", false)
        .put("ellipsizeMode", JSONObject.NULL)
        .put("numberOfLines", 1)
        .put("selectable", false)
        .put("textAlign", "start"));
    accessibility(ops, INPUT, accessibility("Text input", null, JSONObject.NULL, true));
    planned(section, INPUT, x, y, column, inputHeight, density, new JSONArray(
        List.of("changeText", "submitEditing", "focus", "blur", "selectionChange")),
        new JSONArray(), paintRule("focus", "#e0f2fe"));
    // The echo's value part is an inline run at the place its measurement gave.
    var echoAt = ops.length();
    var echo = text(ops, texts.get(ECHO), ROOT, children++, right, y, "#0f172a");
    var run = texts.get(ECHO)[0].getJSONArray("inlineTextRuns").getJSONObject(0);
    ops.getJSONObject(echoAt).put("runs", new JSONArray().put(new JSONObject()
        .put("nodeIdentity", ECHO_RUN)
        .put("start", run.getInt("start"))
        .put("end", run.getInt("end"))
        .put("rectsPx",
            echo.getJSONArray("inlineTextRuns").getJSONObject(0).getJSONArray("rectsPx"))
        .put("style", run.getJSONObject("style"))
        .put("handlerSlots", new JSONArray())));
    y += Math.max(inputHeight, echo.getInt("heightPx")) + gap;

    create(ops, "create-switch", SWITCH, ROOT, children++, x, y, small + pad, small)
        .put("disabled", false)
        .put("value", page.accent)
        .put("thumbColor", JSONObject.NULL)
        .put("trackColor", JSONObject.NULL);
    accessibility(ops, SWITCH, accessibility("Accent", "switch", page.accent, true));
    planned(section, SWITCH, x, y, small + pad, small, density,
        new JSONArray().put("valueChange"), new JSONArray(), new JSONArray());
    create(ops, "create-container", BOX, ROOT, children++, x + small + pad + gap, y, small, small);
    ops.put(op("set-background", BOX).put("color", accentColor(page.accent)));
    ops.put(op("set-corner-radius", BOX).put("radiusPx", px(8, density)));
    create(ops, "create-activity-indicator", INDICATOR, BOX, 0, px(8, density), px(8, density),
        px(24, density), px(24, density))
        .put("animating", page.accent)
        .put("color", "#ffffff")
        .put("size", "small");
    create(ops, "create-image", IMAGE, ROOT, children++, right, y + px(4, density),
        px(32, density), px(32, density))
        .put("source", new JSONObject().put("uri", PLACEHOLDER).put("width", JSONObject.NULL)
            .put("height", JSONObject.NULL))
        .put("resizeMode", "cover")
        .put("tintColor", JSONObject.NULL);
    planned(section, IMAGE, right, y + px(4, density), px(32, density), px(32, density), density,
        new JSONArray().put("imageLoad").put("imageError"), new JSONArray(), new JSONArray());
    var image = text(ops, texts.get(IMAGE_TEXT), ROOT, children++, right + small, y, "#334155");
    y += Math.max(small, image.getInt("heightPx")) + gap;

    var hold = texts.get(HOLD_LABEL);
    var holdWidth = hold[1].getInt("widthPx") + 2 * pad;
    var holdHeight = hold[1].getInt("heightPx") + 2 * pad;
    create(ops, "create-pressable", HOLD, ROOT, children++, x, y, holdWidth, holdHeight)
        .put("ripple", JSONObject.NULL)
        .put("activePaint", new JSONObject().put("backgroundColor", "#1e3a8a")
            .put("borderColor", JSONObject.NULL));
    ops.put(op("set-background", HOLD).put("color", "#475569"));
    ops.put(op("set-corner-radius", HOLD).put("radiusPx", px(8, density)));
    accessibility(ops, HOLD, accessibility(hold[0].getString("text"), "button", JSONObject.NULL,
        true));
    text(ops, hold, HOLD, 0, pad, pad, "#ffffff");
    planned(section, HOLD, x, y, holdWidth, holdHeight, density, new JSONArray(
        List.of("pressIn", "pressOut", "longPress", "nativeStyleState")), new JSONArray(),
        paintRule("hover", "#334155"));
    var panHeight = Math.max(px(56, density), texts.get(PAN_LABEL)[1].getInt("heightPx") + 2 * pad);
    create(ops, "create-container", PAN, ROOT, children++, right, y, column, panHeight);
    ops.put(op("set-background", PAN).put("color", "#e2e8f0"));
    ops.put(op("set-corner-radius", PAN).put("radiusPx", px(8, density)));
    text(ops, texts.get(PAN_LABEL), PAN, 0, pad, pad, "#0f172a");
    planned(section, PAN, right, y, column, panHeight, density,
        new JSONArray(List.of("pointerDown", "pointerUp", "layout")),
        new JSONArray().put(new JSONObject()
            .put("gestureId", "pan")
            .put("kind", "pan")
            .put("enabled", true)
            .put("handlerSlots", new JSONArray(List.of("start", "update", "end")))
            .put("simultaneousWith", new JSONArray())
            .put("requireFailureOf", new JSONArray())
            .put("config", new JSONObject().put("minDistanceDp", 4))),
        new JSONArray());
    y += Math.max(holdHeight, panHeight) + gap;

    // The window's rows are the list's children, each at its place in the whole list, which is
    // four rows high.
    var row = Math.max(px(24, density),
        texts.get(rowNode(page.listStart))[1].getInt("heightPx") + px(4, density));
    var cells = new JSONArray();
    create(ops, "create-scroll-container", SCROLL, ROOT, children++, x, y, column, 4 * row)
        .put("window", new JSONObject()
            .put("requestSequence", page.listSequence)
            .put("windowRevision", page.listRevision)
            .put("totalCount", ROWS)
            .put("range", new JSONArray().put(page.listStart).put(page.listStart + WINDOW))
            .put("leadingSpacerPx", page.listStart * row)
            .put("trailingSpacerPx", (ROWS - page.listStart - WINDOW) * row)
            .put("cells", cells)
            .put("anchorCorrection", JSONObject.NULL))
        .put("listLeadingDecorationCount", 0)
        .put("listTrailingDecorationCount", 0)
        .put("horizontal", false)
        .put("keyboardShouldPersistTaps", "always")
        .put("scrollEventThrottle", 0)
        .put("showsHorizontalScrollIndicator", false)
        .put("showsVerticalScrollIndicator", true);
    ops.put(op("set-border", SCROLL).put("widthPx", px(1, density)).put("color", "#cbd5e1"));
    for (var index = 0; index < WINDOW; index += 1) {
      var item = page.listStart + index;
      cells.put(new JSONObject().put("key", "row-" + item).put("cellGeneration", 1)
          .put("estimatedExtentPx", row));
      var at = ops.length();
      text(ops, texts.get(rowNode(item)), SCROLL, index, pad, item * row, "#334155");
      ops.getJSONObject(at + 1).getJSONObject("framePx").put("height", row);
    }
    return new int[] {children, y + 4 * row + gap};
  }

  /** An interaction node of the section and its binding, kept until the plan's nodes are made. */
  private static void planned(JSONArray section, String node, int x, int y, int width,
      int height, double density, JSONArray slots, JSONArray gestures, JSONArray paintRules)
      throws JSONException {
    var gestureSlots = new JSONArray();
    for (var index = 0; index < gestures.length(); index += 1)
      gestureSlots.put(new JSONObject()
          .put("gestureId", gestures.getJSONObject(index).getString("gestureId"))
          .put("handlerSlots", gestures.getJSONObject(index).getJSONArray("handlerSlots")));
    section.put(new JSONArray()
        .put(interactionNode(0, node, ROOT, 0, x, y, width, height, density)
            .put("handlerSlots", slots)
            .put("gestures", gestures))
        .put(binding(node, slots, gestureSlots, JSONObject.NULL, paintRules)));
  }

  /** A node's interaction binding: its handler slots, press opacity and paint rules. */
  private static JSONObject binding(String node, JSONArray slots, JSONArray gestureSlots,
      Object pressedOpacity, JSONArray paintRules) throws JSONException {
    return new JSONObject()
        .put("nodeIdentity", node)
        .put("handlerSlots", slots)
        .put("gestureHandlerSlots", gestureSlots)
        .put("disabled", false)
        .put("pressedOpacity", pressedOpacity)
        .put("nativePaintRules", paintRules);
  }

  /** Adds the section's interaction nodes, numbered after the plan's, and their bindings. */
  private static void interactionPlan(JSONArray nodes, JSONArray bindings, JSONArray section)
      throws JSONException {
    for (var index = 0; index < section.length(); index += 1) {
      nodes.put(section.getJSONArray(index).getJSONObject(0)
          .put("descriptorIdentity", id("descriptor", nodes.length() + 1))
          .put("zOrder", nodes.length()));
      bindings.put(section.getJSONArray(index).getJSONObject(1));
    }
  }

  /**
   * An event on the section: null when it is for another node, else the patch of a switch flip
   * or JSONObject.NULL. A change of state commits a new transaction.
   */
  private Object interactionEvent(JSONObject envelope, long started) throws JSONException {
    var type = envelope.getString("type");
    if (!INTERACTIVE.contains(envelope.getString("nodeIdentity"))) return null;
    var next = interaction.copy();
    if (type.equals("changeText")) next.typed = envelope.getString("value");
    else if (type.equals("valueChange")) next.accent = envelope.getBoolean("value");
    else if (type.startsWith("image")) {
      next.image = type.equals("imageError") ? "Image failed" : "Image loaded "
          + envelope.getJSONObject("source").getInt("width") + "x"
          + envelope.getJSONObject("source").getInt("height");
      // A new transaction before the first frame would replace the startup projection and lose
      // its startup sample, so the report waits for the next plan.
      if (frameSequence == 0) {
        imageReport = next.image;
        return JSONObject.NULL;
      }
    }
    else if (type.equals("longPress")) next.surfaceHidden = !next.surfaceHidden;
    else if (type.equals("gesture") && !envelope.getString("state").equals("began")) {
      var sample = envelope.getJSONObject("nativeEvent");
      next.pan = String.format(Locale.ROOT, "Pan %+.0f, %+.0f", sample.getDouble("translationX"),
          sample.getDouble("translationY"));
    } else if (type.equals("listWindowRequest")) {
      // The window starts at the first row shown, rounded down to a multiple of four.
      var request = envelope.getJSONObject("request");
      var first =
          (int) (request.getDouble("scrollOffset") * 4 / request.getDouble("viewportExtent"));
      next.listStart = Math.min(first / 4 * 4, ROWS - WINDOW);
      next.listSequence = request.getLong("sequence");
      next.listRevision += 1;
    }
    if (next.same(interaction)) return JSONObject.NULL;
    interaction = next;
    commit(started);
    record("reconciler.event.handler", "reconciler", started);
    return type.equals("valueChange") ? accentPatch(envelope) : JSONObject.NULL;
  }

  /**
   * The switch flip as a patch of the projection it happened on, which then becomes a source in
   * turn; none when that projection has a surface or misses an earlier commit.
   */
  private Object accentPatch(JSONObject envelope) throws JSONException {
    var source = projections.get(envelope.getString("projectionIdentity"));
    if (source == null || source.getJSONObject("impeller").has("slotIdentity")
        || source.getInt("transactionRevision") != transactionRevision - 1) return JSONObject.NULL;
    var revision = source.getInt("projectionRevision") + 1;
    var transaction = id("transaction", transactionRevision);
    var plan = new JSONObject(source.getJSONObject("interactionPlan").toString())
        .put("projectionRevision", revision)
        .put("transactionRevision", transactionRevision)
        .put("transactionIdentity", transaction)
        .put("layoutRevision", transactionRevision)
        .put("identity", id("interaction-plan", revision));
    var patched = new JSONObject(source.toString())
        .put("projectionRevision", revision)
        .put("transactionRevision", transactionRevision)
        .put("transactionIdentity", transaction)
        .put("interactionPlan", plan)
        .put("identity", id("projection", revision));
    projections.put(patched.getString("identity"), patched);
    var accent = interaction.accent;
    return new JSONObject()
        .put("schemaVersion", "ovxn.android-projection-patch/2")
        .put("ownerScopeId", source.getString("ownerScopeId"))
        .put("ownerGeneration", source.getInt("ownerGeneration"))
        .put("pageRevisionIdentity", source.getString("pageRevisionIdentity"))
        .put("sourceProjectionRevision", source.getInt("projectionRevision"))
        .put("sourceProjectionIdentity", source.getString("identity"))
        .put("sourceTransactionRevision", source.getInt("transactionRevision"))
        .put("sourceTransactionIdentity", source.getString("transactionIdentity"))
        .put("sourceInteractionPlanIdentity",
            source.getJSONObject("interactionPlan").getString("identity"))
        .put("projectionRevision", revision)
        .put("projectionIdentity", patched.getString("identity"))
        .put("transactionRevision", transactionRevision)
        .put("transactionIdentity", transaction)
        .put("layoutPlanIdentity", source.getString("layoutPlanIdentity"))
        .put("changedNodeIdentities", new JSONArray().put(SWITCH).put(BOX).put(INDICATOR))
        .put("nativeNodes", new JSONArray()
            .put(patchNode(SWITCH, JSONObject.NULL, 0,
                accessibility("Accent", "switch", accent, true)).put("switchValue", accent))
            .put(patchNode(BOX, accentColor(accent), px(8, source.getDouble("density")),
                accessibility(null, null, JSONObject.NULL, false)))
            .put(patchNode(INDICATOR, JSONObject.NULL, 0,
                accessibility(null, null, JSONObject.NULL, false))
                .put("indicatorAnimating", accent)))
        .put("interactionPlan", plan)
        .put("interactionBindings", source.getJSONArray("interactionBindings"))
        .put("identity", id("patch", revision));
  }

  /** A patched node's whole paint; the caller sets a switch's or indicator's value. */
  private static JSONObject patchNode(String node, Object background, int radius,
      JSONObject accessibility) throws JSONException {
    return new JSONObject()
        .put("nodeIdentity", node)
        .put("elevationPx", 0)
        .put("tintColor", JSONObject.NULL)
        .put("ripple", JSONObject.NULL)
        .put("activePaint", JSONObject.NULL)
        .put("backgroundColor", background)
        .put("borderWidthPx", 0)
        .put("borderColor", JSONObject.NULL)
        .put("cornerRadiusPx", radius)
        .put("inputValue", JSONObject.NULL)
        .put("inputSelection", JSONObject.NULL)
        .put("indicatorAnimating", JSONObject.NULL)
        .put("switchValue", JSONObject.NULL)
        .put("textStyle", JSONObject.NULL)
        .put("accessibility", accessibility)
        .put("opacity", 1);
  }

  private static JSONObject accessibility(String label, String role, Object checked,
      boolean focusable) throws JSONException {
    return new JSONObject()
        .put("label", label == null ? JSONObject.NULL : label)
        .put("role", role == null ? JSONObject.NULL : role)
        .put("checked", checked)
        .put("busy", false)
        .put("disabled", false)
        .put("expanded", JSONObject.NULL)
        .put("focusable", focusable)
        .put("selected", false);
  }

  private static void accessibility(JSONArray ops, String node, JSONObject fields)
      throws JSONException {
    var op = op("set-accessibility", node);
    for (var keys = fields.keys(); keys.hasNext(); ) {
      var key = keys.next();
      op.put(key, fields.get(key));
    }
    ops.put(op);
  }

  private static JSONArray paintRule(String condition, String background) throws JSONException {
    return new JSONArray().put(new JSONObject()
        .put("conditions", new JSONArray().put(condition))
        .put("opacity", JSONObject.NULL)
        .put("backgroundColor", background)
        .put("borderColor", JSONObject.NULL));
  }

  private static String accentColor(boolean accent) {
    return accent ? "#f97316" : "#94a3b8";
  }

  private static String rowNode(int row) {
    return id("node", 0x1000 + row);
  }

  private static <K, V> Map<K, V> recent() {
    return new LinkedHashMap<>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > 64;
      }
    };
  }
}
