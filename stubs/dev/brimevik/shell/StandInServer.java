/*
 * Stand-in for the servers outside the project, in one program on 127.0.0.1:
 * - the development server that builds and serves remote candidates (RemoteCandidateStore), under
 *   /candidates/<identity>/candidate.json and /ovxn/dev/v1/revisions/r<N>/manifest;
 * - the experience service of AssistantActivity (/api/...);
 * - the WebSocket peer of the network live resource (/ws).
 * Candidates are real and verifiable (identities and hashes computed from the bytes served), but
 * their program bytes are a placeholder: the runtime stand-in renders from the owner metadata.
 * Run: StandInServer [port, default 8787] [appId[,appId...]] [path of an entry to alter].
 */
package dev.brimevik.shell;

import io.airlift.compress.zstd.ZstdCompressor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves candidate files, an experience and page API, a request cache and a WebSocket echo from
 * one dispatcher, using only state built in this process. build assembles each candidate's JSON
 * documents bottom-up, hashing each one before the documents that cite it, then appends the
 * candidate to candidates, so revision N sits at index N-1 and the development revision path finds
 * it by index. publish makes example candidates; a prompt POST reuses a cached candidate of the
 * same experience and prompt or builds a new one, then re-inserts its requestId at the newest end
 * of the cache. publish and dispatch are synchronized, so both lists change under one lock.
 */
public final class StandInServer extends Dispatcher {
  private final MockWebServer server = new MockWebServer();
  // Index = revision - 1.
  private final List<Candidate> candidates = new ArrayList<>();
  // The request cache, oldest first.
  private final Map<String, CachedRequest> requests = new LinkedHashMap<>();

  public static StandInServer start(int port) throws IOException {
    Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
    var standIn = new StandInServer();
    standIn.server.setDispatcher(standIn);
    standIn.server.start(InetAddress.getByName("127.0.0.1"), port);
    return standIn;
  }

  public int port() {
    return server.getPort();
  }

  public void stop() throws IOException {
    server.shutdown();
  }

  public static void main(String[] args) throws Exception {
    var server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
    var appIds = (args.length > 1 ? args[1] : "dev.brimevik.standin.remote").split(",");
    System.out.println("experience service base URL: http://127.0.0.1:" + server.port());
    System.out.println("websocket peer: ws://127.0.0.1:" + server.port() + "/ws");
    for (var appId : appIds) print("candidate", server.publish(appId, null));
    if (args.length > 2) print("altered candidate", server.publish(appIds[0], args[2]));
    Thread.currentThread().join();
  }

  /**
   * Prints the extras of both URL forms as the README start command takes them (-Dextras).
   */
  private static void print(String label, JSONObject published) throws JSONException {
    System.out.println(label + " r" + published.getInt("revision") + " of "
        + published.getString("appId") + ":");
    for (var form : new String[] {"extras", "devExtras"}) {
      var extras = published.getJSONObject(form);
      var text = new StringBuilder();
      for (var keys = extras.keys(); keys.hasNext(); ) {
        var key = keys.next();
        var value = extras.get(key);
        text.append(text.length() == 0 ? "" : ";").append(key).append('=')
            .append(value instanceof Integer ? "i:" : value instanceof Boolean ? "b:" : "")
            .append(value);
      }
      System.out.println("  " + form + ": -Dextras=\"" + text + "\"");
    }
  }

  /**
   * Builds and serves an example candidate of appId, with the entry at alteredPath (if not null)
   * served with one byte changed. Returns the launch extras for both URL forms: "extras" for
   * candidate.json, "devExtras" for the development-session form (provisional).
   */
  public synchronized JSONObject publish(String appId, String alteredPath) throws JSONException {
    var candidate = build(appId, slug(appId), null, alteredPath);
    return new JSONObject()
        .put("revision", candidate.revision)
        .put("appId", appId)
        .put("extras", extras(candidate, false))
        .put("devExtras", extras(candidate, true));
  }

  private JSONObject extras(Candidate candidate, boolean dev) throws JSONException {
    var url = dev ? devUrl(candidate) : candidateUrl(candidate);
    var extras = new JSONObject()
        .put("dev.brimevik.shell.remoteManifestUrl", url)
        .put("dev.brimevik.shell.remoteCandidateIdentity", candidate.identity)
        .put("dev.brimevik.shell.remoteManifestContentHash", sha256(candidate.manifest))
        .put("dev.brimevik.shell.remoteManifestSize", candidate.manifest.length);
    if (dev) extras.put("dev.brimevik.shell.remoteProvisional", true)
        .put("dev.brimevik.shell.devSessionId", "standin-" + port())
        .put("dev.brimevik.shell.devPageId", "page-r" + candidate.revision)
        .put("dev.brimevik.shell.devRevision", "r" + candidate.revision);
    return extras;
  }

  private String candidateUrl(Candidate candidate) {
    return "http://127.0.0.1:" + port() + "/candidates/" + candidate.identity + "/candidate.json";
  }

  private String devUrl(Candidate candidate) {
    return "http://127.0.0.1:" + port() + "/ovxn/dev/v1/revisions/r" + candidate.revision
        + "/manifest";
  }

  @Override
  public synchronized MockResponse dispatch(RecordedRequest request) {
    var path = request.getRequestUrl().encodedPath();
    var method = request.getMethod();
    try {
      if (path.equals("/ws")) return new MockResponse().withWebSocketUpgrade(new Peer());
      var match = match("/candidates/([a-f0-9]{64})/(.+)", path);
      if (match != null)
        for (var candidate : candidates)
          if (candidate.identity.equals(match.group(1))) return file(candidate, match.group(2));
      match = match("/ovxn/dev/v1/revisions/r([1-9][0-9]{0,8})/(.+)", path);
      if (match != null && Integer.parseInt(match.group(1)) <= candidates.size())
        return file(candidates.get(Integer.parseInt(match.group(1)) - 1),
            match.group(2).equals("manifest") ? "candidate.json" : match.group(2));
      if (path.equals("/api/experiences") && method.equals("GET"))
        return json(200, new JSONObject().put("experiences", experiences()));
      match = match("/api/experiences/([^/]+)/requests", path);
      if (match != null && method.equals("POST"))
        return prompt(match.group(1), new JSONObject(request.getBody().readUtf8()));
      if (path.equals("/api/pages") && method.equals("GET"))
        return pages(request.getRequestUrl().queryParameter("mode"));
      if (path.equals("/api/request-cache") && method.equals("GET")) {
        var items = new JSONArray();
        var newestFirst = new ArrayList<>(requests.values());
        Collections.reverse(newestFirst);
        for (var cached : newestFirst) items.put(cached.index());
        return json(200, new JSONObject().put("items", items));
      }
      match = match("/api/request-cache/([^/]+)", path);
      if (match != null && requests.containsKey(match.group(1))) {
        if (method.equals("GET")) return json(200, requests.get(match.group(1)).detail());
        if (method.equals("DELETE")) {
          requests.remove(match.group(1));
          return json(200, new JSONObject());
        }
      }
      return error(404, "no such resource: " + method + " " + path);
    } catch (JSONException | RuntimeException error) {
      return error(400, String.valueOf(error.getMessage()));
    }
  }

  private static Matcher match(String regex, String path) {
    var matcher = Pattern.compile(regex).matcher(path);
    return matcher.matches() ? matcher : null;
  }

  private static MockResponse file(Candidate candidate, String path) {
    var bytes = candidate.served.get(path);
    return bytes == null ? error(404, "no such candidate entry: " + path)
        : new MockResponse().setBody(new Buffer().write(bytes));
  }

  private JSONArray experiences() throws JSONException {
    var experiences = new LinkedHashMap<String, JSONObject>();
    for (var candidate : candidates) {
      if (candidate.prompt != null || candidate.altered != null
          || experiences.containsKey(candidate.experienceId)) continue;
      // Suggestions are the distinct prompts the request cache holds for this experience.
      var suggestions = new LinkedHashSet<String>();
      for (var cached : requests.values())
        if (cached.candidate.experienceId.equals(candidate.experienceId)
            && !cached.candidate.prompt.isEmpty()) suggestions.add(cached.candidate.prompt);
      experiences.put(candidate.experienceId, new JSONObject()
          .put("id", candidate.experienceId)
          .put("kind", "agent")
          .put("title", candidate.appId)
          .put("description", "Builds a remote candidate of " + candidate.appId
              + " from your prompt.")
          .put("acceptsPrompt", true)
          .put("promptHint", "describe the page of " + candidate.appId)
          .put("suggestions", new JSONArray(suggestions)));
    }
    return new JSONArray(experiences.values());
  }

  /**
   * Serves a prompt: a cached request of the same experience and prompt is a hit and its
   * candidate is served again; otherwise a new candidate is built. Either way the request joins
   * the cache.
   */
  private MockResponse prompt(String experienceId, JSONObject body) throws JSONException {
    var started = System.nanoTime();
    var requestId = body.getString("requestId");
    var prompt = body.optString("prompt").trim();
    if (requestId.isEmpty() || requestId.length() > 256)
      return error(400, "requestId must be 1 to 256 characters");
    String appId = null;
    for (var candidate : candidates)
      if (candidate.prompt == null && candidate.experienceId.equals(experienceId))
        appId = candidate.appId;
    if (appId == null) return error(404, "no such experience: " + experienceId);
    var events = new JSONArray();
    event(events, requestId, started, "request.received", experienceId);
    Candidate candidate = null;
    for (var cached : requests.values())
      if (cached.candidate.experienceId.equals(experienceId)
          && cached.candidate.prompt.equals(prompt)) candidate = cached.candidate;
    var disposition = candidate == null ? "miss" : "hit";
    event(events, requestId, started, "cache.lookup", disposition);
    var timing = new StringBuilder();
    if (candidate == null) {
      var buildStarted = System.nanoTime();
      candidate = build(appId, experienceId, prompt, null);
      timing.append(String.format(Locale.ROOT, "build;dur=%.3f, ",
          (System.nanoTime() - buildStarted) / 1e6));
      event(events, requestId, started, "candidate.build", "r" + candidate.revision + " · "
          + (candidate.served.size() - 1) + " entries · " + candidate.decodedSize() + " B");
    }
    if (candidate.requestId == null) candidate.requestId = requestId;
    var page = page(candidate).put("requestId", requestId);
    event(events, requestId, started, "candidate.publish", page.getString("manifestUrl"));
    requests.remove(requestId);
    requests.put(requestId, new CachedRequest(requestId, disposition, candidate,
        new JSONObject(page.toString()).put("prompt", prompt)));
    timing.append(String.format(Locale.ROOT, "total;dur=%.3f",
        (System.nanoTime() - started) / 1e6));
    return json(200, page.put("events", events))
        .setHeader("Server-Timing", timing.toString());
  }

  private static void event(JSONArray events, String requestId, long started, String phase,
      String detail) throws JSONException {
    events.put(new JSONObject()
        .put("requestId", requestId)
        .put("phase", phase)
        .put("detail", detail)
        .put("elapsedMs", (System.nanoTime() - started) / 1e6));
  }

  /**
   * Mode "examples" lists the candidates published by publish, "published" the pages built for
   * prompt requests, newest first.
   */
  private MockResponse pages(String mode) throws JSONException {
    if (!"examples".equals(mode) && !"published".equals(mode))
      return error(400, "page list mode must be examples or published");
    var pages = new JSONArray();
    for (var index = candidates.size() - 1; index >= 0; index--) {
      var candidate = candidates.get(index);
      if (candidate.altered == null && (candidate.prompt == null) == mode.equals("examples"))
        pages.put(page(candidate));
    }
    return json(200, new JSONObject().put("pages", pages));
  }

  private JSONObject page(Candidate candidate) throws JSONException {
    var page = new JSONObject()
        .put("experienceId", candidate.experienceId)
        .put("title", candidate.prompt == null || candidate.prompt.isEmpty() ? candidate.appId
            : candidate.prompt)
        .put("manifestUrl", candidateUrl(candidate))
        .put("candidateIdentity", candidate.identity)
        .put("manifestContentHash", sha256(candidate.manifest))
        .put("manifestSize", candidate.manifest.length);
    if (candidate.requestId != null) page.put("requestId", candidate.requestId);
    return page;
  }

  private static MockResponse json(int code, JSONObject body) {
    return new MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body.toString());
  }

  private static MockResponse error(int code, String message) {
    try {
      return json(code, new JSONObject().put("message", message));
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Builds a candidate of schema ovxn.android-remote-candidate/1 that passes
   * RemoteCandidateStore's verification and CapabilityHost.verifyOwnerMetadata.
   */
  private Candidate build(String appId, String experienceId, String prompt, String alteredPath)
      throws JSONException {
    var revision = candidates.size() + 1;
    var source = new JSONObject().put("appId", appId).put("revision", revision);
    if (prompt != null) source.put("prompt", prompt);
    var sourceIdentity = identity(source);
    var bundle = utf8("// Placeholder page bundle of the stand-in server.\nexport default "
        + source + ";\n");
    var program = utf8("// Placeholder owner program of the stand-in server; not executed.\n"
        + "globalThis.page = " + source + ";\n");
    var styleObject = new JSONObject().put("appId", appId).put("rules", new JSONArray());
    var styles = utf8(styleObject.toString());
    var sceneObject = new JSONObject().put("appId", appId).put("paths", new JSONArray());
    var scene = utf8(sceneObject.toString());
    var component = derived("vector-component", sourceIdentity);
    var scenePath = "artifact/assets/" + component + ".json";
    var sceneIdentity = identity(sceneObject);

    var bundleContent = content(bundle);
    var styleAdmission = content(styles)
        .put("identity", identity(styleObject))
        .put("dictionaryIdentity", derived("style-dictionary", sourceIdentity));
    var abi = new JSONObject()
        .put("schemaVersion", "ovxn.runtime-abi/1")
        .put("nativeVersion", "standin")
        .put("reactVersion", "standin")
        .put("twVersion", "standin");
    abi.put("identity", identity(abi));
    var runtime = new JSONObject().put("profile", "remote").put("abi", abi);
    var renderer = new JSONObject().put("name", "standin");
    var modules = new JSONArray();
    var admittedCapabilities = new JSONArray();
    var capabilityAdmission = new JSONObject()
        .put("identity", identity(new JSONObject()
            .put("schemaVersion", "ovxn.capability-admission-plan/1")
            .put("appId", appId)
            .put("capabilities", admittedCapabilities)))
        .put("capabilities", admittedCapabilities);
    var artifact = new JSONObject()
        .put("schemaVersion", "ovxn.bundle-artifact-manifest/4")
        .put("appId", appId)
        .put("profile", "remote")
        .put("sourceIdentity", sourceIdentity)
        .put("planIdentity", derived("artifact-plan", sourceIdentity))
        .put("runtime", runtime)
        .put("renderer", renderer)
        .put("capabilityAdmission", capabilityAdmission)
        .put("generatedTypesIdentity", derived("generated-types", sourceIdentity))
        .put("dependencies", new JSONArray())
        .put("external", new JSONArray())
        .put("moduleRequirements", modules)
        .put("bundle", content(bundle).put("path", "artifact/bundle.js"))
        .put("vectorAssets", new JSONArray().put(new JSONObject()
            .put("componentIdentity", component)
            .put("sceneIdentity", sceneIdentity)
            .put("scenePath", scenePath)
            .put("sceneContentHash", sha256(scene))))
        .put("style", new JSONObject(styleAdmission.toString())
            .put("path", ".ovxn/artifacts/remote/styles.json"))
        .put("authoring", new JSONObject().put("tool", "StandInServer"));
    var artifactIdentity = identity(artifact);
    artifact.put("identity", artifactIdentity);

    var pageRevision = new JSONObject()
        .put("schemaVersion", "ovxn.page-revision/2")
        .put("appId", appId)
        .put("bundle", bundleContent)
        .put("vectorAssets", new JSONArray().put(content(scene)))
        .put("style", styleAdmission);
    pageRevision.put("identity", identity(pageRevision));
    var routes = new JSONObject()
        .put("schemaVersion", "ovxn.capability-route-plan/1")
        .put("appId", appId)
        .put("capabilityAdmissionIdentity", capabilityAdmission.getString("identity"))
        .put("hostProfileIdentity", derived("host-profile", sourceIdentity))
        .put("providerInventoryIdentity", derived("provider-inventory", sourceIdentity))
        .put("routes", new JSONArray());
    routes.put("identity", identity(routes));
    var admission = new JSONObject()
        .put("schemaVersion", "ovxn.artifact-admission-plan/3")
        .put("appId", appId)
        .put("profile", "remote")
        .put("runtimeProfile", runtime.getString("profile"))
        .put("artifactIdentity", artifactIdentity)
        .put("sourceIdentity", sourceIdentity)
        .put("artifactPlanIdentity", artifact.getString("planIdentity"))
        .put("generatedTypesIdentity", artifact.getString("generatedTypesIdentity"))
        .put("pageRevision", pageRevision)
        .put("runtimeABI", abi)
        .put("renderer", renderer)
        .put("modules", modules)
        .put("capabilityRoutes", routes)
        .put("bundle", bundleContent)
        .put("vectorAssets", new JSONArray().put(content(scene)
            .put("componentIdentity", component)
            .put("sceneIdentity", sceneIdentity)))
        .put("style", styleAdmission);
    var admissionIdentity = identity(admission);
    admission.put("identity", admissionIdentity);
    var linkerInputs = new JSONObject().put("bundle", bundleContent);
    // A remote source program is its own execution artifact.
    var execution = content(program)
        .put("format", "source")
        .put("engineVersion", "17.8.0")
        .put("profile", "utf8-source");
    var owner = new JSONObject()
        .put("schemaVersion", "ovxn.android-owner-program-artifact/2")
        .put("appId", appId)
        .put("profile", "remote")
        .put("sourceIdentity", sourceIdentity)
        .put("artifactIdentity", artifactIdentity)
        .put("artifactReceiptIdentity", derived("artifact-receipt", artifactIdentity))
        .put("runtimeABIIdentity", abi.getString("identity"))
        .put("admissionPlan", admission)
        .put("renderer", renderer)
        .put("modules", modules)
        .put("vectorAssets", new JSONArray().put(new JSONObject()
            .put("componentIdentity", component)
            .put("sceneIdentity", sceneIdentity)
            .put("artifactPath", scenePath)
            .put("bundlePath", "./assets/" + component + ".json")
            .put("sceneContentHash", sha256(scene))))
        .put("hostModuleCatalogIdentity", derived("host-module-catalog", sourceIdentity))
        .put("moduleBindings", new JSONArray())
        .put("linkerInputs", linkerInputs)
        .put("linkerInputIdentity", identity(linkerInputs))
        .put("compiler", new JSONObject().put("name", "standin").put("engineVersion", "17.8.0"))
        .put("program", content(program))
        .put("execution", execution)
        .put("inputBundle", bundleContent);
    owner.put("identity", identity(owner));

    // Entries in canonical order: by role, then path.
    var files = new LinkedHashMap<String, byte[]>();
    files.put("artifact/bundle.js", bundle);
    files.put("artifact/manifest.json", utf8(artifact.toString()));
    files.put("owner/program-artifact.json", utf8(owner.toString()));
    files.put("owner/program.js", program);
    files.put("artifact/styles.json", styles);
    files.put(scenePath, scene);
    var roles = new String[] {"artifact-bundle", "artifact-manifest", "owner-metadata",
        "owner-program", "style-artifact", "vector-scene"};
    var entries = new JSONArray();
    for (var path : files.keySet())
      entries.put(content(files.get(path)).put("role", roles[entries.length()]).put("path", path));
    var manifestObject = new JSONObject()
        .put("schemaVersion", "ovxn.android-remote-candidate/1")
        .put("appId", appId)
        .put("profile", "remote")
        .put("sourceIdentity", sourceIdentity)
        .put("artifactIdentity", artifactIdentity)
        .put("artifactReceiptIdentity", owner.getString("artifactReceiptIdentity"))
        .put("ownerProgramArtifactIdentity", owner.getString("identity"))
        .put("admissionIdentity", admissionIdentity)
        .put("pageRevisionIdentity", pageRevision.getString("identity"))
        .put("hostModuleCatalogIdentity", owner.getString("hostModuleCatalogIdentity"))
        .put("entries", entries);
    var identity = identity(manifestObject);
    manifestObject.put("identity", identity);
    var manifest = utf8(manifestObject.toString());
    var served = new LinkedHashMap<String, byte[]>();
    served.put("candidate.json", manifest);
    served.putAll(files);
    if (alteredPath != null) {
      if (!served.containsKey(alteredPath))
        throw new IllegalArgumentException("no candidate entry " + alteredPath);
      var altered = served.get(alteredPath).clone();
      altered[altered.length - 1] ^= 1;
      served.put(alteredPath, altered);
    }
    var candidate = new Candidate(revision, appId, experienceId, prompt, alteredPath, identity,
        artifactIdentity, manifest, served);
    candidates.add(candidate);
    return candidate;
  }

  private static JSONObject content(byte[] bytes) throws JSONException {
    return new JSONObject().put("contentHash", sha256(bytes)).put("size", bytes.length);
  }

  private static String derived(String kind, String identity) throws JSONException {
    return identity(new JSONObject().put("kind", kind).put("of", identity));
  }

  private static String identity(JSONObject value) throws JSONException {
    return CapabilityHost.canonicalIdentity(value);
  }

  private static String sha256(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  private static byte[] utf8(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * An experience id: lowercase letters, digits and hyphens, at most 64.
   */
  private static String slug(String appId) {
    var slug = appId.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    slug = slug.isEmpty() ? "app" : slug;
    return slug.length() <= 64 ? slug : slug.substring(0, 64);
  }

  private static final class Candidate {
    final int revision;
    final String appId;
    final String experienceId;
    final String prompt;
    final String altered;
    final String identity;
    final String artifactIdentity;
    final byte[] manifest;
    // candidate.json and every entry, as served.
    final Map<String, byte[]> served;
    String requestId;

    Candidate(int revision, String appId, String experienceId, String prompt, String altered,
        String identity, String artifactIdentity, byte[] manifest, Map<String, byte[]> served) {
      this.revision = revision;
      this.appId = appId;
      this.experienceId = experienceId;
      this.prompt = prompt;
      this.altered = altered;
      this.identity = identity;
      this.artifactIdentity = artifactIdentity;
      this.manifest = manifest;
      this.served = served;
    }

    int decodedSize() {
      var size = 0;
      for (var bytes : served.values()) size += bytes.length;
      return size;
    }
  }

  private static final class CachedRequest {
    final String requestId;
    final String disposition;
    final Candidate candidate;
    final JSONObject delivery;
    final String observedAt = Instant.now().toString();

    CachedRequest(String requestId, String disposition, Candidate candidate,
        JSONObject delivery) {
      this.requestId = requestId;
      this.disposition = disposition;
      this.candidate = candidate;
      this.delivery = delivery;
    }

    JSONObject index() throws JSONException {
      return new JSONObject()
          .put("requestId", requestId)
          .put("experienceId", candidate.experienceId)
          .put("disposition", disposition)
          .put("observedAt", observedAt)
          .put("ovxnArtifactIdentity", candidate.artifactIdentity);
    }

    /**
     * The index fields, the delivery, and an inspection of the candidate: sizes of what is served,
     * and its size as one zstd frame.
     */
    JSONObject detail() throws JSONException {
      var entries = new JSONArray();
      var decoded = new ByteArrayOutputStream();
      // The app counts the entries; it reads nothing in them.
      for (var bytes : candidate.served.values()) {
        entries.put(new JSONObject());
        decoded.writeBytes(bytes);
      }
      var input = decoded.toByteArray();
      var compressor = new ZstdCompressor();
      var output = new byte[compressor.maxCompressedLength(input.length)];
      var zstdSize = compressor.compress(input, 0, input.length, output, 0, output.length);
      var detail = index()
          .put("schemaVersion", "ovxn.request-cache-detail/1")
          .put("delivery", delivery)
          .put("candidate", new JSONObject()
              .put("schemaVersion", "ovxn.remote-rendering-inspection/1")
              .put("candidateIdentity", candidate.identity)
              .put("manifestSize", candidate.manifest.length)
              .put("entryCount", entries.length() - 1)
              .put("decodedSize", input.length)
              .put("zstdSize", zstdSize)
              .put("sourceBundleSize", candidate.served.get("artifact/bundle.js").length)
              .put("ownerProgramSize", candidate.served.get("owner/program.js").length)
              .put("entries", entries));
      return detail;
    }
  }

  /**
   * The network peer: a control message is answered with a control message describing it and a
   * binary frame of its UTF-8 bytes.
   */
  private static final class Peer extends WebSocketListener {
    @Override
    public void onMessage(WebSocket socket, String text) {
      try {
        var bytes = utf8(text);
        socket.send(new JSONObject()
            .put("type", "control-echo")
            .put("received", new JSONObject(text))
            .put("size", bytes.length)
            .toString());
        socket.send(ByteString.of(bytes));
      } catch (JSONException error) {
        socket.close(1003, "control message must be a JSON object");
      }
    }
  }
}
