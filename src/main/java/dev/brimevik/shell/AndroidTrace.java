/*
 * Accumulates one performance sample per trace on Android. Native stage timings arrive through
 * startSpan/endSpan or add. Runtime batches arrive through appendRuntime, which validates them and
 * turns them into stages, page/theme signals and capability call records. The first rule violation
 * goes through invalidate, which logs one reason and stops any later emission. finish needs at
 * least one stage; it checks the collected transaction and route plan against the owner receipt
 * and projection, builds the sample JSON and passes it to emitSample. emitSample gives copies to
 * the owner and dev sinks and then logs the JSON in numbered chunks.
 */
package dev.brimevik.shell;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android-local performance trace accumulator. A successful finish emits one
 * bounded, parseable log artifact tagged with the runtime owner generation.
 */
final class AndroidTrace {
  private static final String TAG = "OVXN-PERF";
  /**
   * Shared cap: at most 80 distinct stages, 80 records in one runtime batch, and 80 signals in
   * total across all batches.
   */
  private static final int LIMIT = 80;
  private static final int LOG_PART_LIMIT = 8;
  /**
   * With 8 parts of 2800 characters, the logged JSON may reach 22400 characters; one more
   * character fails the log budget.
   */
  private static final int LOG_PART_CHARS = 2800;
  /**
   * Process-wide counter, so each trace gets its own sequence number for the log envelope id.
   */
  private static final AtomicLong SAMPLE_SEQUENCE = new AtomicLong();
  /**
   * Holds at most one dev sink at a time; volatile so emitSample reads the latest install without
   * taking the lock.
   */
  private static volatile Sink devSink;

  interface Sink {
    void accept(JSONObject sample);
  }

  /**
   * Fails if a dev sink is already present. The returned handle clears the sink only while that
   * same sink is still installed, so closing a stale handle after a newer install leaves the newer
   * sink in place.
   */
  static AutoCloseable installDevSink(Sink sink) {
    if (sink == null) throw new IllegalArgumentException("OVXN trace sink is required");
    synchronized (AndroidTrace.class) {
      if (devSink != null) {
        throw new IllegalStateException("OVXN trace sink is already installed");
      }
      devSink = sink;
    }
    return () -> {
      synchronized (AndroidTrace.class) {
        if (devSink == sink) {
          devSink = null;
        }
      }
    };
  }

  /**
   * Optional per-trace sink; it receives its copy before the dev sink.
   */
  private final Sink ownerSink;
  private final long sampleSequence;
  /**
   * Entries are {name, durationMicros}; names stay unique because add sums repeated names into the
   * existing entry.
   */
  private final JSONArray stages = new JSONArray();
  /**
   * Names of page and theme runtime records, in arrival order; duplicates are kept.
   */
  private final JSONArray signals = new JSONArray();
  /**
   * Validated capability fields plus the stage name; appendCapability caps this at 32 entries.
   */
  private final JSONArray capabilityCalls = new JSONArray();
  /**
   * Cleared by the first rule violation; once false, finish emits nothing.
   */
  private boolean valid = true;
  private final String trigger;
  private final long startedNanos;
  /**
   * Set from reconciler.commit.normalize records; finish requires this identity to equal the
   * projection's transaction.
   */
  private String runtimeTransactionIdentity;
  /**
   * Floor for the next normalize record, whose revision must be strictly greater.
   */
  private Integer runtimeTransactionRevision;
  private Long eventOrdinal;
  private String pageId;
  private boolean finished;

  AndroidTrace(String trigger) {
    this(trigger, null);
  }

  /**
   * Only the three listed triggers are accepted, and a null trigger throws from equals. Each trace
   * takes its sequence number and start time here.
   */
  AndroidTrace(String trigger, Sink ownerSink) {
    if (!trigger.equals("startup") && !trigger.equals("device-facts")
        && !trigger.equals("semantic-event")) {
      throw new IllegalArgumentException("OVXN trace trigger is invalid");
    }
    this.trigger = trigger;
    this.ownerSink = ownerSink;
    this.sampleSequence = SAMPLE_SEQUENCE.incrementAndGet();
    this.startedNanos = SystemClock.elapsedRealtimeNanos();
  }

  /**
   * Returns a raw elapsed-realtime start time, to be passed back to endSpan.
   */
  long startSpan() {
    return SystemClock.elapsedRealtimeNanos();
  }

  /**
   * Only semantic-event traces may bind an ordinal, only once, and only with a positive value.
   * finish later requires an ordinal to be bound exactly when the trigger is semantic-event.
   */
  void bindEventOrdinal(long value) {
    if (finished || !trigger.equals("semantic-event") || eventOrdinal != null || value <= 0) {
      invalidate("event ordinal binding is invalid");
    } else {
      eventOrdinal = value;
    }
  }

  boolean isStartup() {
    return trigger.equals("startup");
  }

  /**
   * A page id can be bound once: 1 to 64 characters of lowercase letters, digits and hyphens, not
   * starting with a hyphen. For example, "home-2" is accepted and "Home" invalidates the trace.
   */
  void bindPageId(String value) {
    if (finished || pageId != null
        || value == null || !value.matches("^[a-z0-9][a-z0-9-]{0,63}$")) {
      invalidate("page id binding is invalid");
      return;
    }
    pageId = value;
  }

  /**
   * Elapsed nanoseconds are truncated to whole microseconds; for example, 1,999 ns records 1.
   */
  void endSpan(String name, long started) {
    add(name, micros(SystemClock.elapsedRealtimeNanos() - started));
  }

  /**
   * Repeated names accumulate: add("x",5) followed by add("x",7) leaves one stage x with 12. A
   * malformed name, a negative duration, a new name beyond 80 stages, or a long overflow in
   * addExact invalidates the trace instead of throwing.
   */
  void add(String name, long durationMicros) {
    if (finished) return;
    if (name == null || !name.matches("[a-z][a-z0-9.-]{0,95}") || durationMicros < 0) {
      invalidate("trusted stage is invalid");
      return;
    }
    try {
      for (int index = 0; index < stages.length(); index++) {
        JSONObject stage = stages.getJSONObject(index);
        if (!stage.getString("name").equals(name)) continue;
        Object current = stage.get("durationMicros");
        // A non-numeric stored duration is routed into the catch below, which invalidates the
        // trace.
        if (!(current instanceof Number)) {
          throw new JSONException("stage duration is invalid");
        }
        stage.put("durationMicros", Math.addExact(((Number) current).longValue(), durationMicros));
        return;
      }
      if (stages.length() >= LIMIT) {
        invalidate("trusted stage budget is exceeded");
        return;
      }
      stages.put(new JSONObject().put("name", name).put("durationMicros", durationMicros));
    } catch (JSONException | ArithmeticException error) {
      invalidate("trusted stage could not be recorded");
    }
  }

  /**
   * Expects an envelope with exactly schemaVersion, overflow and records. Records are then
   * dispatched in order: requested, completed and rejected capability records go to
   * appendCapability; page and theme names become signals; recognised renderer and reconciler
   * timings become stages. Records without durationMicros and unrecognised names are skipped. The
   * first bad record invalidates the trace and stops the batch, and records handled before it stay
   * recorded.
   */
  void appendRuntime(JSONObject batch) {
    if (finished || batch == null) return;
    try {
      exact(batch, "schemaVersion", "overflow", "records");
      require(batch.getString("schemaVersion").equals("ovxn.trace-batch/1"),
          "OVXN runtime trace batch schema mismatch");
      if (batch.getBoolean("overflow")) {
        invalidate("runtime trace overflow");
        return;
      }
      JSONArray records = batch.getJSONArray("records");
      // Both budget checks run before any record is read, so an oversize batch records nothing.
      // For example, 70 stored signals plus a 20-record batch fails even if no record in it is a
      // page record.
      require(records.length() <= LIMIT, "OVXN runtime trace batch exceeds its budget");
      require(signals.length() + records.length() <= LIMIT,
          "OVXN runtime trace signals exceed their budget");
      for (int index = 0; index < records.length(); index++) {
        try {
          JSONObject record = records.getJSONObject(index);
          // A record carries schemaVersion, name and source, optionally fields, and nothing else.
          require(record.length() == (record.has("fields") ? 4 : 3)
              && record.getString("schemaVersion").equals("ovxn.trace/1"),
              "OVXN runtime trace record is invalid");
          String name = record.getString("name");
          String source = record.getString("source");
          require(!name.isEmpty() && name.length() <= 160
              && (source.equals("page") || source.equals("renderer")
              || source.equals("reconciler") || source.equals("theme")),
              "OVXN runtime trace record is invalid");
          // An overflow marker from the runtime invalidates the trace and ends this batch.
          if (name.equals("capability.trace.overflow")) {
            invalidate("capability trace overflow");
            return;
          }
          if (isCapabilityTrace(name)) {
            require(source.equals("renderer"), "OVXN capability trace source is invalid");
            appendCapability(name, record.getJSONObject("fields"));
            continue;
          }
          if (source.equals("page") || source.equals("theme")) {
            signals.put(name);
            continue;
          }
          JSONObject fields = record.optJSONObject("fields");
          if (fields == null || !fields.has("durationMicros")) {
            continue;
          }
          // The category decides which fields are allowed. Renderer stages, commit stages and
          // event/turn records may carry only durationMicros; normalize also carries revision and
          // transactionIdentity.
          boolean rendererStage = (source.equals("renderer")
              && (isRendererStage(name) || isCapabilityStage(name)));
          boolean commitStage = (source.equals("reconciler")
              && (name.equals("reconciler.commit.project")
              || name.equals("reconciler.commit.identity")
              || name.equals("reconciler.commit.props")
              || name.equals("reconciler.commit.style")
              || name.equals("reconciler.commit.remainder")));
          boolean commitRevision = (source.equals("reconciler")
              && name.equals("reconciler.commit.normalize"));
          boolean eventOrTurn = (source.equals("reconciler")
              && (name.equals("reconciler.render")
              || name.equals("reconciler.event.handler")
              || name.equals("reconciler.event.update-flush")
              || name.equals("reconciler.event.pending-flush")
              || name.equals("reconciler.event.flush")));
          if (rendererStage) {
            require(fields.length() == 1,
                "OVXN renderer trace fields are invalid");
          } else if (commitStage) {
            require(fields.length() == 1,
                "OVXN reconciler trace fields are invalid");
          } else if (commitRevision) {
            exact(fields, "durationMicros", "revision", "transactionIdentity");
            Object revision = fields.get("revision");
            require(revision instanceof Integer && (Integer) revision > 0,
                "OVXN reconciler trace revision is invalid");
            String transaction = fields.getString("transactionIdentity");
            require(transaction.matches("transaction:[a-f0-9]{16}"),
                "OVXN reconciler trace transaction is invalid");
            // Revisions must strictly increase within this trace. For example, after revision 3, a
            // record with 3 or 2 invalidates, while 4 is accepted and becomes the new floor.
            require(
                runtimeTransactionRevision == null || ((Integer) revision) > runtimeTransactionRevision,
                "OVXN runtime trace revisions are not monotonic");
            runtimeTransactionRevision = (Integer) revision;
            runtimeTransactionIdentity = transaction;
          } else if (eventOrTurn) {
            require(fields.length() == 1, "OVXN reconciler trace fields are invalid");
          } else {
            continue;
          }
          // The duration must be a finite, non-negative whole number: 12.0 is recorded as 12,
          // while 12.5 or NaN invalidates.
          Object rawDuration = fields.get("durationMicros");
          require(rawDuration instanceof Number, "OVXN runtime trace duration is invalid");
          double duration = ((Number) rawDuration).doubleValue();
          require(Double.isFinite(duration) && duration >= 0d && duration == Math.rint(duration),
              "OVXN runtime trace duration is invalid");
          add(name, ((Number) rawDuration).longValue());
        } catch (JSONException | RuntimeException error) {
          invalidate("runtime trace record is invalid at index " + index + ": "
              + error.getMessage());
          return;
        }
      }
    } catch (JSONException | RuntimeException error) {
      invalidate("runtime trace batch is invalid");
    }
  }

  /**
   * If there are no stages, or owner or projection is null, this returns without marking the trace
   * finished, so it can be called again. Otherwise the trace becomes finished even when it is
   * invalid, which blocks further recording.
   */
  void finish(OwnerSession.StartReceipt owner, JSONObject projection, String lane,
      String frameIdentity) {
    if (finished || owner == null || projection == null || stages.length() == 0) return;
    finished = true;
    if (!valid) return;
    // The total spans from construction to this call and is measured before the sample is built.
    long total = micros(SystemClock.elapsedRealtimeNanos() - startedNanos);
    try {
      String transaction = projection.getString("transactionIdentity");
      String projectionIdentity = projection.getString("identity");
      require(trigger.equals("semantic-event") == (eventOrdinal != null),
          "OVXN performance event ordinal is invalid");
      // A runtime-reported transaction must match the projection's transaction; otherwise nothing
      // is emitted.
      if (runtimeTransactionIdentity != null && !runtimeTransactionIdentity.equals(transaction)) {
        android.util.Log.e(TAG, "OVXN_TRACE_INVALID:runtime transaction mismatch");
        return;
      }
      // Every recorded capability call must name the owner's capability route plan.
      for (int index = 0; index < capabilityCalls.length(); index++) {
        require(capabilityCalls.getJSONObject(index).getString("routePlanIdentity")
                .equals(owner.capabilityRoutePlanIdentity),
            "OVXN capability trace route authority mismatch");
      }
      JSONObject frame = new JSONObject()
          .put("lane", lane)
          .put("projectionIdentity", projectionIdentity);
      require(frameIdentity != null && frameIdentity.matches("frame:[a-f0-9]{16}"),
          "OVXN visible frame identity is invalid");
      // Only impeller and native lanes are accepted; the throw lands in the catch below and the
      // sample is dropped.
      if (!lane.equals("impeller") && !lane.equals("native")) {
        throw new IllegalArgumentException("OVXN frame lane is invalid");
      }
      frame.put("frameIdentity", frameIdentity);
      // exactInt rejects a transactionRevision that is not a boxed Integer. eventOrdinal becomes
      // JSON null for startup and device-facts traces.
      JSONObject sample = new JSONObject()
          .put("schemaVersion", "ovxn.android-performance-sample/3")
          .put("trigger", trigger)
          .put("eventOrdinal", eventOrdinal == null ? JSONObject.NULL : eventOrdinal)
          .put("ownerScopeId", owner.ownerScopeId)
          .put("ownerGeneration", owner.ownerGeneration)
          .put("appArtifactIdentity", owner.appArtifactIdentity)
          .put("programArtifactIdentity", owner.programArtifactIdentity)
          .put("admissionIdentity", owner.admissionIdentity)
          .put("pageRevisionIdentity", owner.pageRevisionIdentity)
          .put("launchPlanIdentity", owner.launchPlanIdentity)
          .put("capabilityRoutePlanIdentity", owner.capabilityRoutePlanIdentity)
          .put("transactionRevision", exactInt(projection, "transactionRevision"))
          .put("transactionIdentity", transaction)
          .put("projectionIdentity", projectionIdentity)
          .put("frame", frame)
          .put("stages", stages)
          .put("signals", signals)
          .put("capabilityCalls", capabilityCalls)
          .put("totalDurationMicros", total);
      if (pageId != null) {
        sample.put("pageId", pageId);
      }
      // Any failure inside emitSample, such as exceeding the log budget, is caught below and
      // logged as an invalid binding.
      emitSample(sample, owner.ownerGeneration);
    } catch (JSONException | RuntimeException error) {
      android.util.Log.e(TAG, "OVXN_TRACE_INVALID:final trace binding is invalid");
    }
  }

  /**
   * Each sink gets a fresh parse of the serialized sample. A sink's exception is logged as a
   * warning and does not block the other sink or the log output. Both sinks run before the log
   * budget check, so an over-budget sample still reaches them.
   */
  private void emitSample(JSONObject sample, int ownerGeneration) {
    if (ownerSink != null) {
      try {
        // Deliver an independent copy so consumer mutation cannot affect the
        // logged sample.
        ownerSink.accept(new JSONObject(sample.toString()));
      } catch (Throwable error) {
        android.util.Log.w(TAG, "OVXN owner trace sink rejected sample", error);
      }
    }
    Sink sink = devSink;
    if (sink != null) {
      try {
        sink.accept(new JSONObject(sample.toString()));
      } catch (Throwable error) {
        android.util.Log.w(TAG, "OVXN dev trace sink rejected sample", error);
      }
    }
    String json = sample.toString();
    // Ceiling division into chunks: a 6,000-character JSON gives (6000+2799)/2800 = 3 parts of
    // 2800, 2800 and 400 characters.
    int parts = Math.max(1, (json.length() + LOG_PART_CHARS - 1) / LOG_PART_CHARS);
    require(parts <= LOG_PART_LIMIT, "OVXN performance trace exceeds its log budget");
    // Generation 4, startup and sequence 7 give g4-startup-s7. Each line carries the id, index and
    // part count, so a reader can reassemble the chunks in order.
    String envelopeId = "g" + ownerGeneration + "-" + trigger + "-s" + sampleSequence;
    for (int index = 0; index < parts; index++) {
      int start = index * LOG_PART_CHARS;
      int end = Math.min(json.length(), start + LOG_PART_CHARS);
      android.util.Log.i(TAG, "OVXN_TRACE_PART:" + envelopeId + ":"
          + index + ":" + parts + ":" + json.substring(start, end));
    }
  }

  /**
   * Negative elapsed values clamp to 0.
   */
  private static long micros(long nanos) {
    return Math.max(0, nanos / 1000L);
  }

  /**
   * Only the first reason is logged; later violations are silent.
   */
  private void invalidate(String reason) {
    if (!valid) return;
    valid = false;
    android.util.Log.e(TAG, "OVXN_TRACE_INVALID:" + reason);
  }

  /**
   * Fixed allowlist of renderer names whose durations are recorded as stages.
   */
  private static boolean isRendererStage(String name) {
    return name.equals("owner.xs.modules.react-core")
        || name.equals("owner.xs.modules.reconciler-core")
        || name.equals("owner.xs.modules.react") || name.equals("owner.xs.modules.style")
        || name.equals("owner.xs.modules.projection")
        || name.equals("owner.xs.modules.events") || name.equals("owner.xs.modules.assets")
        || name.equals("owner.xs.modules.owner") || name.equals("owner.xs.owner-context")
        || name.equals("owner.xs.native-bindings")
        || name.equals("owner.xs.style-runtime") || name.equals("owner.xs.host-runtime")
        || name.equals("owner.xs.initial-render")
        || name.equals("renderer.event.plan")
        || name.equals("renderer.event.dispatch") || name.equals("renderer.patch.admit")
        || name.equals("renderer.patch.classify") || name.equals("renderer.patch.project")
        || name.equals("renderer.patch.interaction") || name.equals("renderer.patch.native-head")
        || name.equals("renderer.patch.finalize")
        || name.equals("renderer.patch.plan") || name.equals("renderer.text-plan") || name.equals("renderer.projection.validate")
        || name.equals("renderer.projection.layout") || name.equals("renderer.projection.scene")
        || name.equals("renderer.projection.interaction") || name.equals("renderer.projection.native")
        || name.equals("renderer.projection.finalize") || name.equals("renderer.projection-plan")
        || name.equals("renderer.layout.input") || name.equals("renderer.layout.measure")
        || name.equals("renderer.layout.place") || name.equals("renderer.layout.reflow")
        || name.equals("renderer.layout.geometry") || name.equals("renderer.layout.identity")
        || name.equals("renderer.style.bind") || name.equals("renderer.style.resolve")
        || name.equals("renderer.style.cache-hit") || name.equals("renderer.style.cache-miss")
        || name.equals("renderer.style.native") || name.equals("renderer.transaction.publish");
  }

  private static boolean isCapabilityTrace(String name) {
    return name.equals("capability.requested") || name.equals("capability.completed")
        || name.equals("capability.rejected");
  }

  /**
   * Prefix match, so any permission or provider timing from the renderer is recorded like the
   * listed stages.
   */
  private static boolean isCapabilityStage(String name) {
    return name.startsWith("capability.permission.") || name.startsWith("capability.provider.");
  }

  /**
   * Allowed capability/operation pairs. && binds tighter than ||, so each line tests one
   * capability with its operations.
   */
  private static boolean isCapabilityOperation(String capability, String operation) {
    return capability.equals("checkpoint") && operation.equals("create")
        || capability.equals("localStorage")
        && operation.matches("clear|getItem|key|length|removeItem|setItem")
        || capability.equals("microphone") && operation.matches("open|start|stop")
        || capability.equals("audioPlayback") && operation.matches("open|start|stop")
        || capability.equals("network") && operation.matches("open|sendControl|close");
  }

  /**
   * Checks the exact field set for the trace kind: completed adds resultIdentity, and rejected
   * adds both resultIdentity and failureCode. It then checks the operation pair and identity
   * formats and stores a copy tagged with the stage name. Any failure throws into the caller's
   * per-record catch, which invalidates the trace.
   */
  private void appendCapability(String traceName, JSONObject fields)
      throws JSONException {
    // The cap is checked before adding, so the 33rd call fails.
    require(capabilityCalls.length() < 32, "OVXN capability trace exceeds its budget");
    if (traceName.equals("capability.requested")) {
      exact(fields, "capability", "operation", "requestId", "requestIdentity",
          "routePlanIdentity", "providerId", "contractVersion");
    } else if (traceName.equals("capability.completed")) {
      exact(fields, "capability", "operation", "requestId", "requestIdentity",
          "routePlanIdentity", "providerId", "contractVersion", "resultIdentity");
    } else {
      exact(fields, "capability", "operation", "requestId", "requestIdentity",
          "routePlanIdentity", "providerId", "contractVersion", "resultIdentity",
          "failureCode");
      require(fields.getString("failureCode").matches(
              "invalid-result|permission-denied|provider-failed|stale-generation"),
          "OVXN capability failure code is invalid");
    }
    String capability = fields.getString("capability");
    String operation = fields.getString("operation");
    require(isCapabilityOperation(capability, operation),
        "OVXN capability operation is invalid");
    require(fields.getString("requestId").matches(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
            && fields.getString("requestIdentity").matches(
            "capability-request:[a-f0-9]{16}")
            && fields.getString("routePlanIdentity").matches("[a-f0-9]{64}")
            && !fields.getString("providerId").isEmpty()
            && fields.getString("providerId").length() <= 256
            && !fields.getString("contractVersion").isEmpty()
            && fields.getString("contractVersion").length() <= 256,
        "OVXN capability trace identity is invalid");
    if (!traceName.equals("capability.requested")) {
      require(fields.getString("resultIdentity").matches(
              "capability-result:[a-f0-9]{16}"),
          "OVXN capability result identity is invalid");
    }
    // Parsing a serialized copy keeps later changes to the batch's fields object out of the stored
    // call.
    JSONObject call = new JSONObject(fields.toString());
    call.put("stage", traceName);
    capabilityCalls.put(call);
  }

  /**
   * Requires exactly the given keys: the count must match and each name must be present, so extra
   * keys and missing keys both fail.
   */
  private static void exact(JSONObject object, String... names) {
    require(object.length() == names.length, "OVXN trace object fields are invalid");
    for (String name : names) {
      require(object.has(name), "OVXN trace object field is missing");
    }
  }

  private static void require(boolean value, String message) {
    if (!value) throw new IllegalArgumentException(message);
  }

  /**
   * Only a boxed Integer passes; a Long or Double value is rejected even when it is whole.
   */
  private static int exactInt(JSONObject object, String name) throws JSONException {
    Object value = object.get(name);
    if (!(value instanceof Integer)) {
      throw new JSONException("OVXN trace integer is invalid");
    }
    return (Integer) value;
  }
}
