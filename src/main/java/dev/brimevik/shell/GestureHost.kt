/*
 * Recognizes tap, long-press, pan, pinch, rotation, fling and native-scroll gestures from touch
 * input and reports each gesture's lifecycle to a Sink as Event objects. A caller first publishes
 * per-node Descriptor lists, which are validated and may be parsed from JSON by Descriptor.parse.
 * It then starts a Session with begin on a DOWN and feeds later input through onMotionEvent or
 * consume, while tap and long-press deadlines arrive through advanceTo, posted on mainHandler or
 * called directly. Each Session holds one Candidate per enabled descriptor and derives
 * translation, scale, rotation and velocity in dp from its pointers. Candidates move from POSSIBLE
 * to BEGAN and then ENDED, or to FAILED or CANCELLED, under require-failure and simultaneity
 * rules. CHANGED events are held, one per gesture, until flushContinuous, and all other events
 * dispatch at once.
 */
package dev.brimevik.shell

import android.os.Handler
import android.os.SystemClock
import android.view.MotionEvent
import android.view.VelocityTracker
import java.util.Collections
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds at most one active Session plus the published descriptor map. When mainHandler is present,
 * it is used only to post deadline timers. touchSlopDp must be finite and positive, which init
 * checks.
 */
internal class GestureHost(
    private val mainHandler: Handler?,
    private val sink: Sink,
    private val touchSlopDp: Double,
) {
    /**
     * Builds a host without a handler, so schedule returns early and tap and long-press deadlines
     * only take effect when the caller invokes advanceTo itself.
     */
    constructor(sink: Sink, touchSlopDp: Double) : this(null, sink, touchSlopDp)
    enum class Action { DOWN, POINTER_DOWN, MOVE, POINTER_UP, UP, CANCEL }
    /**
     * Public states carried on Event: unlike the private Phase, this enum has CHANGED and has no
     * POSSIBLE.
     */
    enum class State { BEGAN, CHANGED, ENDED, FAILED, CANCELLED }

    /**
     * path is copied into an unmodifiable list and must hold 1 to 32 unique identifiers of 1 to
     * 256 characters each, ending with nodeIdentity itself.
     */
    class Target(@JvmField val nodeIdentity: String, path: List<String>) {
        @JvmField val path: List<String> = path.immutable()

        init {
            requireIdentifier(nodeIdentity)
            require(this.path.isNotEmpty() && this.path.size <= 32 && this.path.last() == nodeIdentity) {
                "OVXN gesture target path is invalid"
            }
            require(this.path.all { validIdentifier(it) } && unique(this.path)) {
                "OVXN gesture target path is invalid"
            }
        }
    }
    /**
     * Coordinates are in dp when built by the companion sample helper. finite also caps the
     * absolute value at MAX_VELOCITY_DP_PER_SECOND, so larger coordinates throw.
     */
    class Pointer(@JvmField val pointerId: Int, @JvmField val x: Double, @JvmField val y: Double) {
        init {
            require(pointerId >= 0 && finite(x) && finite(y)) { "OVXN gesture pointer is invalid" }
        }
    }
    /**
     * One input step. actionPointerId names the pointer that went down or up, and pointers carries
     * every pointer reported at timestampMs. A sample needs 1 to 16 pointers with distinct ids and
     * a non-negative timestamp.
     */
    class Sample(
        @JvmField val action: Action,
        @JvmField val actionPointerId: Int,
        @JvmField val timestampMs: Long,
        pointers: List<Pointer>,
    ) {
        @JvmField val pointers: List<Pointer> = pointers.immutable()

        init {
            require(timestampMs >= 0L && this.pointers.isNotEmpty() && this.pointers.size <= 16) {
                "OVXN gesture sample is invalid"
            }
            require(this.pointers.map(Pointer::pointerId).toSet().size == this.pointers.size) {
                "OVXN gesture sample pointer identifiers are duplicated"
            }
        }
    }
    /**
     * Validated settings for one gesture on a node. The init enforces a kind from KINDS, handler
     * slots from HANDLER_SLOTS without repeats, no repeated relation ids, numberOfTaps of 1 or 2,
     * durations in 1..60000 ms, finite non-negative distances and velocity, minScaleChange up to
     * 100, minRotationRad up to 2π and a known direction. Whether relations point at real peers is
     * checked later by assertGraph over the whole list.
     */
    class Descriptor(
        @JvmField val gestureId: String,
        @JvmField val kind: String,
        @JvmField val enabled: Boolean,
        handlerSlots: List<String>,
        simultaneousWith: List<String>,
        requireFailureOf: List<String>,
        @JvmField val numberOfTaps: Int,
        @JvmField val minDurationMs: Long,
        @JvmField val maxDurationMs: Long,
        @JvmField val maxDistanceDp: Double,
        @JvmField val minDistanceDp: Double,
        @JvmField val minScaleChange: Double,
        @JvmField val minRotationRad: Double,
        @JvmField val direction: String,
        @JvmField val minVelocityDpPerSecond: Double,
    ) {
        @JvmField val handlerSlots: List<String> = handlerSlots.immutable()
        @JvmField val simultaneousWith: List<String> = simultaneousWith.immutable()
        @JvmField val requireFailureOf: List<String> = requireFailureOf.immutable()

        init {
            requireIdentifier(gestureId)
            require(kind in KINDS) { "OVXN gesture kind is invalid" }
            require(
                handlerSlots.all { it in HANDLER_SLOTS } &&
                    unique(handlerSlots),
            ) { "OVXN gesture handler slots are invalid" }
            require(
                unique(simultaneousWith) &&
                    unique(requireFailureOf),
            ) { "OVXN gesture relations are invalid" }
            require(numberOfTaps in 1..2 && minDurationMs in 1..60_000 && maxDurationMs in 1..60_000) {
                "OVXN gesture duration is invalid"
            }
            require(
                finite(maxDistanceDp) && maxDistanceDp >= 0.0 &&
                    finite(minDistanceDp) && minDistanceDp >= 0.0 &&
                    finite(minScaleChange) && minScaleChange >= 0.0 && minScaleChange <= 100.0 &&
                    finite(minRotationRad) && minRotationRad >= 0.0 && minRotationRad <= Math.PI * 2.0 &&
                    finite(minVelocityDpPerSecond) && minVelocityDpPerSecond >= 0.0 &&
                    direction in DIRECTIONS,
            ) { "OVXN gesture config is invalid" }
        }

        /**
         * Field-by-field comparison used by publish to decide whether the active session's node
         * changed. List fields compare in element order, so reordering relation ids counts as a
         * change.
         */
        fun same(other: Descriptor): Boolean =
            gestureId == other.gestureId && kind == other.kind && enabled == other.enabled &&
                handlerSlots == other.handlerSlots && simultaneousWith == other.simultaneousWith &&
                requireFailureOf == other.requireFailureOf && numberOfTaps == other.numberOfTaps &&
                minDurationMs == other.minDurationMs && maxDurationMs == other.maxDurationMs &&
                maxDistanceDp == other.maxDistanceDp && minDistanceDp == other.minDistanceDp &&
                minScaleChange == other.minScaleChange && minRotationRad == other.minRotationRad &&
                direction == other.direction && minVelocityDpPerSecond == other.minVelocityDpPerSecond

        companion object {
            @JvmStatic
            fun parse(input: JSONArray): List<Descriptor> {
                require(input.length() <= 16) { "OVXN gesture descriptor budget is invalid" }
                val descriptors = List(input.length()) { index ->
                    val descriptorJson = input.getJSONObject(index)
                    requireExact(
                        descriptorJson,
                        "gestureId", "kind", "enabled", "handlerSlots", "simultaneousWith",
                        "requireFailureOf", "config",
                    )
                    val kind = descriptorJson.getString("kind")
                    val config = descriptorJson.getJSONObject("config")
                    val defaults = Defaults.forKind(kind)
                    Descriptor(
                        gestureId = descriptorJson.getString("gestureId"),
                        kind = kind,
                        enabled = descriptorJson.getBoolean("enabled"),
                        handlerSlots = strings(descriptorJson.getJSONArray("handlerSlots")),
                        simultaneousWith = strings(descriptorJson.getJSONArray("simultaneousWith")),
                        requireFailureOf = strings(descriptorJson.getJSONArray("requireFailureOf")),
                        numberOfTaps = config.optInt("numberOfTaps", defaults.numberOfTaps),
                        minDurationMs = config.optLong("minDurationMs", defaults.minDurationMs),
                        maxDurationMs = config.optLong("maxDurationMs", defaults.maxDurationMs),
                        maxDistanceDp = config.optDouble("maxDistanceDp", defaults.maxDistanceDp),
                        minDistanceDp = config.optDouble("minDistanceDp", defaults.minDistanceDp),
                        minScaleChange = config.optDouble("minScaleChange", defaults.minScaleChange),
                        minRotationRad = config.optDouble("minRotationRad", defaults.minRotationRad),
                        direction = config.optString("direction", defaults.direction),
                        minVelocityDpPerSecond = config.optDouble(
                            "minVelocityDpPerSecond",
                            defaults.minVelocityDpPerSecond,
                        ),
                    ).also { validateConfig(kind, config, it) }
                }
                // Relations are checked only after every descriptor exists, because an entry may
                // name peers that appear later in the array.
                assertGraph(descriptors)
                return descriptors.immutable()
            }
        }
    }

    /**
     * Snapshot of translation in dp, scale factor and rotation in radians, taken before the
     * pointer set changes so that rebase can carry these totals across the change.
     */
    private data class Accumulation(
        val translationX: Double,
        val translationY: Double,
        val scale: Double,
        val rotation: Double,
    )
    /**
     * Report handed to Sink. sequence counts emitted events per session starting at 1, durationMs
     * runs from the session's first DOWN, continuous marks a coalesced CHANGED event, and reason
     * is set only for FAILED and CANCELLED.
     */
    class Event(
        @JvmField val session: Long,
        @JvmField val nodeIdentity: String,
        @JvmField val gestureId: String,
        @JvmField val state: State,
        @JvmField val sequence: Long,
        @JvmField val sample: Sample,
        @JvmField val centroidX: Double,
        @JvmField val centroidY: Double,
        @JvmField val translationX: Double,
        @JvmField val translationY: Double,
        @JvmField val velocityX: Double,
        @JvmField val velocityY: Double,
        @JvmField val scale: Double,
        @JvmField val rotation: Double,
        @JvmField val durationMs: Long,
        @JvmField val continuous: Boolean,
        @JvmField val reason: String?,
    )

    fun interface Sink { fun dispatch(event: Event): Boolean }

    private enum class Phase { POSSIBLE, BEGAN, ENDED, FAILED, CANCELLED }
    /**
     * Per-session recognition state for one enabled descriptor, mutated by move, up, advanceTo and
     * the request helpers.
     */
    private class Candidate(val descriptor: Descriptor) {
        var phase = Phase.POSSIBLE
        /**
         * True after a valid tap release while another tap is needed or a double-tap peer must
         * fail first. The next joining DOWN clears it.
         */
        var awaitingTap = false
        /**
         * Count of valid tap releases in this session.
         */
        var taps = 0
        /**
         * Time of the DOWN that started the current tap, used to check maxDurationMs while pressed
         * and at release.
         */
        var tapStartedAtMs = 0L
        /**
         * Release time plus maxDurationMs. It stays at Long.MAX_VALUE until the first valid
         * release, so no timeout applies before then.
         */
        var deadlineMs = Long.MAX_VALUE
        /**
         * Set when a begin was requested while a required peer was still POSSIBLE. resolvePending
         * retries it.
         */
        var pendingBegin = false
        /**
         * Set when an end was requested before the begin could happen. resolvePending delivers the
         * end right after the begin succeeds.
         */
        var pendingEnd = false
        fun terminal() = phase == Phase.ENDED || phase == Phase.FAILED || phase == Phase.CANCELLED
    }

    /**
     * State of one gesture stream, from a DOWN until every candidate is terminal or cancel runs.
     * token is unique per host and lets timers and held events recognise a stale session.
     */
    private class Session(
        val token: Long,
        val ownerGeneration: Int,
        val target: Target,
        val candidates: List<Candidate>,
        val startedAtMs: Long,
    ) {
        /**
         * Lookup for requireFailureOf ids. Ids of disabled descriptors are absent, so relations to
         * them are ignored.
         */
        val byId = candidates.associateBy { it.descriptor.gestureId }
        /**
         * Current pointers by id, in the order they were first added. rawMetrics reads the first
         * two entries, so pinch and rotation follow the two earliest-added pointers still down.
         */
        val pointers = linkedMapOf<Int, Pointer>()
        var sequence = 0L
        var lastSample: Sample? = null
        /**
         * Sample-time watermark: consume drops samples older than it, and advanceTo reads it
         * without raising it.
         */
        var lastTimestampMs = startedAtMs
        /**
         * Centroid at the last initialize, used as the event centroid once no pointers remain.
         */
        var originX = 0.0
        var originY = 0.0
        /**
         * Centroid at the last initialize or rebase. Translation is measured from this point plus
         * translationOffset.
         */
        var pointerBaseX = 0.0
        var pointerBaseY = 0.0
        var translationOffsetX = 0.0
        var translationOffsetY = 0.0
        /**
         * Two-pointer distance and angle at the last base change, and the divisors for scale and
         * rotation. They keep their old values while fewer than two pointers exist.
         */
        var baselineDistance = 1.0
        var baselineAngle = 0.0
        var scaleOffset = 1.0
        var rotationOffset = 0.0
        /**
         * Time of the event whose tracker velocity is stored; -1 means no tracked value is usable.
         */
        private var trackedVelocityTimestampMs = -1L
        private var trackedVelocityX = 0.0
        private var trackedVelocityY = 0.0
        /**
         * Least-squares estimate used for samples the VelocityTracker did not cover.
         */
        private val fallbackVelocity = VelocityAccumulator()

        /**
         * Expects a tracker whose velocities were just computed per second in pixels. It divides
         * by density to get dp per second and stamps the result with the event time. Pointers
         * lifting in this event are still included in the average.
         */
        fun captureVelocity(event: MotionEvent, density: Double, tracker: VelocityTracker) {
            // Average the tracked velocity of every pointer in the event.
            var xSum = 0.0
            var ySum = 0.0
            for (index in 0 until event.pointerCount) {
                val pointerId = event.getPointerId(index)
                xSum += tracker.getXVelocity(pointerId) / density
                ySum += tracker.getYVelocity(pointerId) / density
            }
            // Only the sample carrying exactly this time will use the tracked value; historical
            // samples from the same event have earlier times.
            trackedVelocityTimestampMs = event.eventTime
            trackedVelocityX = xSum / event.pointerCount
            trackedVelocityY = ySum / event.pointerCount
        }

        private fun trackedVelocity(sample: Sample): Pair<Double, Double>? {
            // Tracker velocity applies only to the sample of the event it last consumed;
            // otherwise the fallback accumulator is used.
            return if (
                trackedVelocityTimestampMs == sample.timestampMs &&
                finite(trackedVelocityX) &&
                finite(trackedVelocityY)
            ) Pair(trackedVelocityX, trackedVelocityY) else null
        }

        /**
         * A matching tracker value is returned without feeding the fallback accumulator. The
         * accumulator therefore sees only samples the tracker did not cover, such as historical
         * ones, or every sample when no tracker exists.
         */
        fun velocity(sample: Sample, centroid: Pair<Double, Double>): Pair<Double, Double> {
            trackedVelocity(sample)?.let { return it }
            fallbackVelocity.add(sample.timestampMs, centroid.first, centroid.second)
            return Pair(fallbackVelocity.x, fallbackVelocity.y)
        }

        /**
         * Overwrites the position of each pointer in the sample and adds new ids. Pointers missing
         * from the sample stay in place until removePointer drops them.
         */
        fun updatePointers(sample: Sample) {
            sample.pointers.forEach { pointers[it.pointerId] = it }
            lastSample = sample
        }

        fun removePointer(pointerId: Int) { pointers.remove(pointerId) }
        /**
         * Resets every total to the current centroid. It runs on the first DOWN and again on each
         * later tap's DOWN, so every tap measures movement from its own start. It does nothing
         * when no pointer is tracked.
         */
        fun initialize(sample: Sample) {
            val current = centroid() ?: return
            originX = current.first; originY = current.second
            pointerBaseX = current.first; pointerBaseY = current.second
            translationOffsetX = 0.0; translationOffsetY = 0.0
            scaleOffset = 1.0; rotationOffset = 0.0
            resetVelocity(sample, current)
            rawMetrics()?.let { baselineDistance = it.distance; baselineAngle = it.angle }
        }

        /**
         * Moves the measuring base to the new pointer set while keeping the preserved totals as
         * offsets. Example: translation is 5 dp with the centroid at x=10, and a new pointer
         * shifts the centroid to x=16.7. pointerBaseX becomes 16.7 and translationOffsetX becomes
         * 5, so reported translation stays 5 instead of jumping to 11.7.
         */
        fun rebase(sample: Sample, preserved: Accumulation) {
            val current = centroid() ?: return
            pointerBaseX = current.first; pointerBaseY = current.second
            translationOffsetX = preserved.translationX; translationOffsetY = preserved.translationY
            scaleOffset = preserved.scale; rotationOffset = preserved.rotation
            rawMetrics()?.let { baselineDistance = it.distance; baselineAngle = it.angle }
            resetVelocity(sample, current)
        }

        /**
         * Translation is the offset plus centroid travel since the last base. Scale and rotation
         * come from metrics when two pointers exist and otherwise from the carried offsets. With
         * no pointers the centroid falls back to the base, leaving only the offset.
         */
        fun accumulation(): Accumulation {
            val current = centroid() ?: Pair(pointerBaseX, pointerBaseY)
            val metrics = metrics()
            return Accumulation(
                translationOffsetX + current.first - pointerBaseX,
                translationOffsetY + current.second - pointerBaseY,
                metrics?.scale ?: scaleOffset,
                metrics?.rotation ?: rotationOffset,
            )
        }

        /**
         * Synthesizes a MOVE at timer time from the tracked pointers, or from the last sample's
         * pointers once all have lifted. It returns null before any sample, which makes advanceTo
         * return false.
         */
        fun sampleAt(timestampMs: Long): Sample? {
            val previous = lastSample ?: return null
            return Sample(
                Action.MOVE, previous.actionPointerId, timestampMs,
                if (pointers.isEmpty()) previous.pointers else pointers.values.toList(),
            )
        }

        /**
         * Drops the tracked value and restarts the fallback buffer at the current centroid, so a
         * jump in centroid caused by a changed pointer set is not read as motion.
         */
        private fun resetVelocity(sample: Sample, current: Pair<Double, Double>) {
            trackedVelocityTimestampMs = -1L
            fallbackVelocity.reset(sample.timestampMs, current.first, current.second)
        }

        fun centroid(): Pair<Double, Double>? {
            if (pointers.isEmpty()) return null
            return Pair(
                pointers.values.sumOf { it.x } / pointers.size,
                pointers.values.sumOf { it.y } / pointers.size,
            )
        }

        /**
         * Example: a baseline of 100 dp, a current distance of 150 dp and a scaleOffset of 1.0
         * give scale 1.5; a zero baseline leaves scale at scaleOffset. Rotation wraps the angle
         * change since the baseline into [-π, π], adds rotationOffset and wraps again.
         */
        fun metrics(): Metrics? =
            rawMetrics()?.let { raw ->
                Metrics(
                    raw.distance,
                    raw.angle,
                    scaleOffset * if (baselineDistance == 0.0) 1.0 else raw.distance / baselineDistance,
                    normalizeAngle(rotationOffset + normalizeAngle(raw.angle - baselineAngle)),
                )
            }

        /**
         * Distance and angle of the vector from the first tracked pointer to the second. Returns
         * null below two pointers.
         */
        private fun rawMetrics(): RawMetrics? {
            if (pointers.size < 2) return null
            val first = pointers.values.first(); val second = pointers.values.elementAt(1)
            val dx = second.x - first.x; val dy = second.y - first.y
            return RawMetrics(hypot(dx, dy), atan2(dy, dx))
        }
    }

    private data class Metrics(val distance: Double, val angle: Double, val scale: Double, val rotation: Double)
    private data class RawMetrics(val distance: Double, val angle: Double)

    /**
     * Zero means nothing is published, either at start or after close, and begin refuses new
     * sessions then.
     */
    private var ownerGeneration = 0
    /**
     * Last session token issued; begin increments it before creating each session.
     */
    private var nextSession = 0L
    /**
     * Unmodifiable map from node identity to its validated descriptor list, replaced as a whole by
     * publish.
     */
    private var visible: Map<String, List<Descriptor>> = emptyMap()
    private var session: Session? = null
    /**
     * Pending deadline runnable on mainHandler, kept so that it can be removed.
     */
    private var timer: Runnable? = null
    private var velocityTracker: VelocityTracker? = null
    /**
     * Held CHANGED events keyed by session token and gesture id. Each new one replaces the
     * previous event for that gesture.
     */
    private val continuous = linkedMapOf<String, Event>()

    init {
        // touchSlopDp must pass finite, which also rejects NaN and infinity, and must be above
        // zero.
        require(finite(touchSlopDp) && touchSlopDp > 0.0) { "OVXN gesture slop is invalid" }
    }

    /**
     * Replaces the descriptor map for a positive owner generation. Each node's list is checked for
     * identity, a budget of 16 and a consistent relation graph, then copied. An active session is
     * cancelled with reason projection when the generation differs, or when its node's list is
     * missing or not equal element by element to the previous one. Otherwise the session keeps its
     * existing candidates.
     */
    fun publish(ownerGeneration: Int, byNode: Map<String, List<Descriptor>>) {
        require(ownerGeneration > 0) { "OVXN gesture owner generation is invalid" }
        val copied = linkedMapOf<String, List<Descriptor>>()
        byNode.forEach { (nodeIdentity, descriptors) ->
            requireIdentifier(nodeIdentity)
            require(descriptors.size <= 16) { "OVXN gesture descriptor budget is invalid" }
            val immutable = descriptors.immutable()
            assertGraph(immutable)
            copied[nodeIdentity] = immutable
        }
        val active = session
        if (active != null && (
                this.ownerGeneration != ownerGeneration ||
                    !sameDescriptors(visible[active.target.nodeIdentity], copied[active.target.nodeIdentity])
                )
        ) {
            cancel("projection")
        }
        this.ownerGeneration = ownerGeneration
        visible = Collections.unmodifiableMap(copied)
    }

    // Hit-testing happens outside this class; the caller supplies the target path and the
    // innermost target captures the gesture.
    fun begin(event: MotionEvent, density: Double, path: List<Target>): Boolean {
        // Only an ACTION_DOWN with a non-empty path can start or extend a session, and the
        // innermost target is used. A fresh VelocityTracker replaces any previous one only when
        // the DOWN is accepted.
        require(finite(density) && density > 0.0) { "OVXN gesture density is invalid" }
        if (event.actionMasked != MotionEvent.ACTION_DOWN || path.isEmpty()) return false
        return begin(path.last(), sample(event, density)).also { accepted ->
            if (accepted) {
                recycleVelocityTracker()
                velocityTracker = VelocityTracker.obtain().also { it.addMovement(event) }
            }
        }
    }

    /**
     * Returns false, leaving any active session alone, unless the sample is a DOWN, a generation
     * is published and the target node has at least one enabled descriptor.
     */
    fun begin(target: Target, sample: Sample): Boolean {
        if (sample.action != Action.DOWN || ownerGeneration <= 0) return false
        val descriptors = visible[target.nodeIdentity] ?: return false
        if (descriptors.none(Descriptor::enabled)) return false
        val existing = session
        val sameTarget = existing != null && existing.ownerGeneration == ownerGeneration &&
            existing.target.nodeIdentity == target.nodeIdentity
        // Example: a double tap with maxDurationMs 300 released at t=1000 has a deadline of 1300.
        // A DOWN on the same node at t=1200, while no candidate has begun or ended, joins the
        // session. A DOWN at t=1350 or on another node cancels it and starts fresh.
        if (existing != null && sameTarget && existing.candidates.none {
                it.phase == Phase.BEGAN || it.phase == Phase.ENDED
            } && existing.candidates.any {
                it.descriptor.kind == "tap" && it.awaitingTap && sample.timestampMs <= it.deadlineMs
            }
        ) {
            // A DOWN on the same target joins the session only as the next tap of a pending
            // multi-tap; otherwise the session is cancelled below and a new one starts.
            existing.lastTimestampMs = sample.timestampMs
            existing.updatePointers(sample)
            existing.initialize(sample)
            existing.candidates.filter { it.descriptor.kind == "tap" && it.awaitingTap }.forEach {
                it.awaitingTap = false
                it.tapStartedAtMs = sample.timestampMs
            }
            schedule(existing)
            return true
        }
        // Any older session is cancelled before the new one exists, so its non-terminal candidates
        // report CANCELLED first.
        cancel("new-pointer")
        require(nextSession < Long.MAX_VALUE) { "OVXN gesture session budget is exhausted" }
        val candidates = descriptors.filter(Descriptor::enabled).map(::Candidate)
        // Every candidate's tap timer starts at the DOWN; only tap candidates read it later.
        candidates.forEach { it.tapStartedAtMs = sample.timestampMs }
        nextSession += 1
        val next = Session(nextSession, ownerGeneration, target, candidates, sample.timestampMs)
        next.updatePointers(sample)
        next.initialize(sample)
        session = next
        schedule(next)
        return true
    }

    /**
     * Feeds one platform event into the active session. An existing tracker consumes the event
     * first and computes per-second velocity, capped at MAX_VELOCITY_DP_PER_SECOND converted to
     * pixels. Returns false with no session, and otherwise true unless a different session
     * replaced the active one during processing.
     */
    fun onMotionEvent(event: MotionEvent, density: Double): Boolean {
        require(finite(density) && density > 0.0) { "OVXN gesture density is invalid" }
        val active = session ?: return false
        velocityTracker?.let { tracker ->
            // The tracker is read right after it consumes this event; sessions without a
            // tracker use VelocityAccumulator.
            tracker.addMovement(event)
            tracker.computeCurrentVelocity(1000, (MAX_VELOCITY_DP_PER_SECOND * density).toFloat())
            active.captureVelocity(event, density, tracker)
        }
        // Feed batched historical samples before the current one.
        if (event.actionMasked == MotionEvent.ACTION_MOVE) {
            for (historical in 0 until event.historySize) {
                consume(sample(event, density, historical))
            }
        }
        consume(sample(event, density))
        // The tracker is released after the final release or a cancel; a later accepted DOWN
        // obtains a new one.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            recycleVelocityTracker()
        }
        return session === active || session == null
    }

    /**
     * Applies one sample in time order. An older sample is dropped but still reported as handled,
     * a CANCEL cancels with reason os-cancel, and a DOWN is refused so the caller routes it to
     * begin. Deadlines are rescheduled after every handled sample.
     */
    fun consume(sample: Sample): Boolean {
        val active = session ?: return false
        if (sample.timestampMs < active.lastTimestampMs) return true
        active.lastTimestampMs = sample.timestampMs
        if (sample.action == Action.CANCEL) {
            cancel("os-cancel")
            return true
        }
        when (sample.action) {
            Action.DOWN -> return false
            Action.POINTER_DOWN -> {
                // Totals are read before the new pointer is added, so rebase preserves values
                // measured with the old set. No move thresholds are checked for this sample.
                val preserved = active.accumulation()
                active.updatePointers(sample)
                active.rebase(sample, preserved)
            }
            Action.MOVE -> { active.updatePointers(sample); move(active, sample) }
            // The lifting pointer's final position is evaluated as a move first. The totals are
            // then snapshotted, the pointer is removed and the base moves to the remaining
            // pointers.
            Action.POINTER_UP -> {
                active.updatePointers(sample)
                move(active, sample)
                val preserved = active.accumulation()
                active.removePointer(sample.actionPointerId)
                active.rebase(sample, preserved)
            }
            Action.UP -> {
                active.updatePointers(sample)
                up(active, sample)
            }
            Action.CANCEL -> Unit
        }
        schedule(active)
        return true
    }

    /**
     * Checks time-based rules without raising the watermark. Long-press begins once the session is
     * at least minDurationMs old with exactly one pointer down. Tap fails with tap-duration when
     * held past maxDurationMs; at its deadline after a release it ends if it has enough taps, else
     * fails with tap-timeout. A single tap that waits on a double tap whose deadline has also
     * passed goes pending, and resolvePending ends it after the double tap fails.
     */
    fun advanceTo(timestampMs: Long): Boolean {
        val active = session ?: return false
        // A timer leaves the sample watermark alone, so a release stamped before it still ends
        // the gesture.
        if (timestampMs < active.lastTimestampMs) return true
        val sample = active.sampleAt(timestampMs) ?: return false
        active.candidates.filter { it.phase == Phase.POSSIBLE }.forEach { candidate ->
            when (candidate.descriptor.kind) {
                "long-press" -> if (
                    timestampMs - active.startedAtMs >= candidate.descriptor.minDurationMs &&
                    active.pointers.size == 1
                ) requestBegin(active, candidate, sample)
                "tap" -> {
                    if (
                        !candidate.awaitingTap && active.pointers.isNotEmpty() &&
                        timestampMs >= candidate.tapStartedAtMs + candidate.descriptor.maxDurationMs
                    ) {
                        fail(active, candidate, sample, "tap-duration")
                    } else if (candidate.awaitingTap && timestampMs >= candidate.deadlineMs) {
                        if (candidate.taps >= candidate.descriptor.numberOfTaps) {
                            requestEnd(active, candidate, sample)
                        } else {
                            fail(active, candidate, sample, "tap-timeout")
                        }
                    }
                }
            }
        }
        resolvePending(active, sample)
        schedule(active)
        return true
    }

    /**
     * Delivers and clears held CHANGED events, one per gesture in first-insertion order. Events
     * whose token no longer matches the active session are dropped.
     */
    fun flushContinuous() {
        val events = continuous.values.toList()
        continuous.clear()
        events.forEach { event -> session?.takeIf { it.token == event.session }?.let { sink.dispatch(event) } }
    }

    /**
     * Stops the timer and tracker and reports CANCELLED with the reason for every non-terminal
     * candidate, using the last sample. It then discards held CHANGED events and clears the
     * session. Does nothing without a session.
     */
    fun cancel(reason: String) {
        val active = session ?: return
        cancelTimer()
        recycleVelocityTracker()
        active.candidates.filterNot(Candidate::terminal).forEach { candidate ->
            terminal(active, candidate, State.CANCELLED, active.lastSample, reason)
        }
        continuous.clear()
        session = null
    }

    /**
     * Leaves the host with no descriptors and generation zero, so begin refuses until the next
     * publish.
     */
    fun close() { cancel("dispose"); recycleVelocityTracker(); visible = emptyMap(); ownerGeneration = 0; continuous.clear() }

    /**
     * Checks movement thresholds for each live candidate using totals that include carried
     * offsets. Pan and native-scroll begin at minDistanceDp, so a translation of (6, 8) gives 10
     * and meets the default. Pinch begins once scale differs from 1 by minScaleChange, and
     * rotation once its absolute angle reaches minRotationRad. A begun candidate gets a coalesced
     * CHANGED on each sample still past its threshold.
     */
    private fun move(active: Session, sample: Sample) {
        val centroid = active.centroid() ?: return
        val accumulation = active.accumulation()
        val translationX = accumulation.translationX
        val translationY = accumulation.translationY
        val velocity = active.velocity(sample, centroid)
        val velocityX = velocity.first
        val velocityY = velocity.second
        active.candidates.filterNot(Candidate::terminal).forEach { candidate ->
            val descriptor = candidate.descriptor
            // This check runs before the kind switch, so tap and long-press fail with moved as
            // soon as translation exceeds maxDistanceDp.
            if ((descriptor.kind == "tap" || descriptor.kind == "long-press") &&
                hypot(translationX, translationY) > descriptor.maxDistanceDp
            ) {
                fail(active, candidate, sample, "moved")
                return@forEach
            }
            when (descriptor.kind) {
                "pan", "native-scroll" -> if (hypot(translationX, translationY) >= descriptor.minDistanceDp) {
                    if (candidate.phase == Phase.POSSIBLE) requestBegin(active, candidate, sample)
                    if (candidate.phase == Phase.BEGAN) changed(active, candidate, sample, translationX, translationY, velocityX, velocityY, 1.0, 0.0)
                }
                "pinch" -> {
                    val metrics = active.metrics()
                    if (metrics != null && abs(metrics.scale - 1.0) >= descriptor.minScaleChange) {
                        if (candidate.phase == Phase.POSSIBLE) requestBegin(active, candidate, sample)
                        if (candidate.phase == Phase.BEGAN) changed(active, candidate, sample, translationX, translationY, velocityX, velocityY, metrics.scale, 0.0)
                    }
                }
                "rotation" -> {
                    val metrics = active.metrics()
                    if (metrics != null && abs(metrics.rotation) >= descriptor.minRotationRad) {
                        if (candidate.phase == Phase.POSSIBLE) requestBegin(active, candidate, sample)
                        if (candidate.phase == Phase.BEGAN) changed(active, candidate, sample, translationX, translationY, velocityX, velocityY, 1.0, metrics.rotation)
                    }
                }
            }
        }
        resolvePending(active, sample)
    }

    /**
     * Handles the final release. A tap counts when released within maxDurationMs of its press and
     * within maxDistanceDp of its start; it then waits for another tap or requests its end, and
     * otherwise fails with tap-invalid. Fling begins and ends in one step when velocity points its
     * way and reaches minVelocityDpPerSecond. Other kinds end if begun, defer the end if a begin
     * is pending, or fail with released.
     */
    private fun up(active: Session, sample: Sample) {
        val current = active.centroid() ?: Pair(active.originX, active.originY)
        val accumulation = active.accumulation()
        val translationX = accumulation.translationX
        val translationY = accumulation.translationY
        val velocity = active.velocity(sample, current)
        val velocityX = velocity.first
        val velocityY = velocity.second
        active.candidates.forEach { candidate ->
            if (candidate.terminal()) return@forEach
            when (candidate.descriptor.kind) {
                "tap" -> {
                    if (
                        sample.timestampMs - candidate.tapStartedAtMs <= candidate.descriptor.maxDurationMs &&
                        hypot(translationX, translationY) <= candidate.descriptor.maxDistanceDp
                    ) {
                        candidate.taps += 1
                        // Example: a single tap that requires failure of a double-tap peer keeps
                        // waiting after its first release, and advanceTo settles it at the
                        // deadline.
                        candidate.awaitingTap = candidate.taps < candidate.descriptor.numberOfTaps ||
                            waitsForDoubleTap(active, candidate)
                        candidate.deadlineMs = sample.timestampMs + candidate.descriptor.maxDurationMs
                        if (!candidate.awaitingTap) requestEnd(active, candidate, sample)
                    } else fail(active, candidate, sample, "tap-invalid")
                }
                "fling" -> {
                    if (
                        matchesDirection(candidate.descriptor.direction, velocityX, velocityY) &&
                        hypot(velocityX, velocityY) >= candidate.descriptor.minVelocityDpPerSecond
                    ) {
                        requestBegin(active, candidate, sample)
                        if (candidate.phase == Phase.BEGAN) end(active, candidate, sample, translationX, translationY, velocityX, velocityY, 1.0, 0.0)
                    } else fail(active, candidate, sample, "fling-velocity")
                }
                else -> {
                    if (candidate.phase == Phase.BEGAN) {
                        end(active, candidate, sample, translationX, translationY, velocityX, velocityY, accumulation.scale, accumulation.rotation)
                    } else if (candidate.pendingBegin) {
                        candidate.pendingEnd = true
                    } else fail(active, candidate, sample, "released")
                }
            }
        }
        // Held CHANGED events are delivered before the pointer is removed and before the session
        // can be cleared.
        flushContinuous()
        active.removePointer(sample.actionPointerId)
        resolvePending(active, sample)
        // The session stays alive while any candidate is still possible, such as a tap awaiting
        // its next DOWN, and is dropped once every candidate is terminal.
        if (active.candidates.all(Candidate::terminal)) { cancelTimer(); continuous.clear(); session = null }
    }

    /**
     * Moves a POSSIBLE candidate to BEGAN under its relations. A required peer still POSSIBLE
     * makes it pending, and a required peer in any non-FAILED phase makes it fail with
     * required-succeeded. Each other live candidate not linked by mutual simultaneity or by a
     * require-failure edge in either direction competes: a BEGAN one fails this candidate, and a
     * POSSIBLE one is failed itself.
     */
    private fun requestBegin(active: Session, candidate: Candidate, sample: Sample) {
        if (candidate.phase != Phase.POSSIBLE) return
        val requirements = candidate.descriptor.requireFailureOf.mapNotNull { active.byId[it] }
        if (requirements.any { it.phase == Phase.POSSIBLE }) { candidate.pendingBegin = true; return }
        if (requirements.any { it.phase != Phase.FAILED }) {
            fail(active, candidate, sample, "required-succeeded"); return
        }
        for (other in active.candidates) {
            if (
                other !== candidate && !other.terminal() && !simultaneous(candidate, other) &&
                !candidate.descriptor.requireFailureOf.contains(other.descriptor.gestureId) &&
                !other.descriptor.requireFailureOf.contains(candidate.descriptor.gestureId)
            ) {
                if (other.phase == Phase.BEGAN) { fail(active, candidate, sample, "competed"); return }
                if (other.phase == Phase.POSSIBLE) fail(active, other, sample, "competed")
            }
        }
        candidate.pendingBegin = false
        candidate.phase = Phase.BEGAN
        terminalOrContinuous(active, candidate, State.BEGAN, sample, false, null)
    }

    /**
     * An end requested this way reports zero translation and velocity, scale 1 and rotation 0.
     */
    private fun requestEnd(active: Session, candidate: Candidate, sample: Sample) {
        if (candidate.phase == Phase.POSSIBLE) requestBegin(active, candidate, sample)
        if (candidate.phase == Phase.BEGAN) {
            end(active, candidate, sample, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0)
        } else if (candidate.phase == Phase.POSSIBLE) {
            // Still waiting on a required peer; the end is delivered once it resolves.
            candidate.pendingEnd = true
        }
    }
    /**
     * Retries pending begins until a pass changes nothing, because one begin can fail peers and
     * let their dependents start. A candidate that begins here with an end already requested is
     * ended at once. Every counted change moves a candidate out of POSSIBLE or clears its pending
     * flag, so the loop ends.
     */
    private fun resolvePending(active: Session, sample: Sample) {
        var changed: Boolean
        do {
            changed = false
            active.candidates.filter { it.phase == Phase.POSSIBLE && it.pendingBegin }.forEach { candidate ->
                val previous = candidate.phase
                requestBegin(active, candidate, sample)
                changed = changed || candidate.phase != previous || !candidate.pendingBegin
                if (candidate.phase == Phase.BEGAN && candidate.pendingEnd) {
                    candidate.pendingEnd = false
                    end(active, candidate, sample, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0)
                    changed = true
                }
            }
        } while (changed)
    }
    /**
     * CHANGED events are always coalesced into continuous rather than dispatched directly.
     */
    private fun changed(active: Session, candidate: Candidate, sample: Sample, tx: Double, ty: Double, vx: Double, vy: Double, scale: Double, rotation: Double) {
        terminalOrContinuous(active, candidate, State.CHANGED, sample, true, null, tx, ty, vx, vy, scale, rotation)
    }
    /**
     * Does nothing unless the candidate has begun, so a double request cannot end a gesture twice.
     */
    private fun end(active: Session, candidate: Candidate, sample: Sample, tx: Double, ty: Double, vx: Double, vy: Double, scale: Double, rotation: Double) {
        if (candidate.phase != Phase.BEGAN) return
        candidate.phase = Phase.ENDED
        terminalOrContinuous(active, candidate, State.ENDED, sample, false, null, tx, ty, vx, vy, scale, rotation)
    }
    /**
     * Terminal candidates are skipped, so the first failure reason is the one reported.
     */
    private fun fail(active: Session, candidate: Candidate, sample: Sample, reason: String) {
        if (candidate.terminal()) return
        candidate.phase = Phase.FAILED
        terminalOrContinuous(active, candidate, State.FAILED, sample, false, reason)
    }
    /**
     * Used by cancel: marks the candidate CANCELLED and reports the given state with the reason,
     * falling back to the session's last sample.
     */
    private fun terminal(active: Session, candidate: Candidate, state: State, sample: Sample?, reason: String?) {
        if (candidate.terminal()) return
        candidate.phase = Phase.CANCELLED
        terminalOrContinuous(active, candidate, state, sample ?: active.lastSample ?: return, false, reason)
    }

    /**
     * Builds and routes one event. BEGAN maps to start, CHANGED to update, ENDED to end when
     * listed and otherwise finalize, and FAILED and CANCELLED to finalize. When the descriptor
     * lacks that slot nothing is emitted and the sequence does not advance. The centroid falls
     * back to the origin once no pointers remain, and durationMs is clamped at zero.
     */
    private fun terminalOrContinuous(
        active: Session,
        candidate: Candidate,
        state: State,
        sample: Sample,
        coalesced: Boolean,
        reason: String?,
        translationX: Double = 0.0,
        translationY: Double = 0.0,
        velocityX: Double = 0.0,
        velocityY: Double = 0.0,
        scale: Double = 1.0,
        rotation: Double = 0.0,
    ) {
        val slot = when (state) {
            State.BEGAN -> "start"
            State.CHANGED -> "update"
            State.ENDED -> if (candidate.descriptor.handlerSlots.contains("end")) "end" else "finalize"
            State.FAILED, State.CANCELLED -> "finalize"
        }
        if (slot !in candidate.descriptor.handlerSlots) return
        val centroid = active.centroid() ?: Pair(active.originX, active.originY)
        val event = Event(
            active.token, active.target.nodeIdentity, candidate.descriptor.gestureId, state, ++active.sequence,
            sample, centroid.first, centroid.second, translationX, translationY, velocityX, velocityY,
            scale, rotation, (sample.timestampMs - active.startedAtMs).coerceAtLeast(0), coalesced, reason,
        )
        // The NUL separator keeps the numeric token and the gesture id apart in the key.
        val key = "${active.token}\u0000${candidate.descriptor.gestureId}"
        // A non-coalesced event drops any held CHANGED for the same gesture before dispatching, so
        // that CHANGED is never delivered after it.
        if (coalesced) continuous[key] = event else { continuous.remove(key); sink.dispatch(event) }
    }

    /**
     * True when this candidate requires failure of another tap candidate configured for two taps.
     */
    private fun waitsForDoubleTap(active: Session, candidate: Candidate) =
        active.candidates.any { other ->
            other !== candidate && other.descriptor.kind == "tap" &&
                other.descriptor.numberOfTaps == 2 &&
                candidate.descriptor.requireFailureOf.contains(other.descriptor.gestureId)
        }
    /**
     * Both sides must list each other, matching the symmetry assertGraph enforces.
     */
    private fun simultaneous(first: Candidate, second: Candidate) =
        first.descriptor.simultaneousWith.contains(second.descriptor.gestureId) &&
            second.descriptor.simultaneousWith.contains(first.descriptor.gestureId)
    /**
     * Posts one timer for the earliest deadline among POSSIBLE candidates. For long-press this is
     * start plus minDurationMs unless a begin is pending. For tap it is the next-tap deadline, or
     * press time plus maxDurationMs while pressed. These times share the uptime base that
     * MotionEvent event times and postAtTime both use, and the runnable checks the token so that a
     * stale timer does nothing.
     */
    private fun schedule(active: Session) {
        val handler = mainHandler ?: return
        val next = active.candidates.filter { it.phase == Phase.POSSIBLE }.mapNotNull { candidate ->
            when (candidate.descriptor.kind) {
                "long-press" -> if (candidate.pendingBegin) null else active.startedAtMs + candidate.descriptor.minDurationMs
                "tap" -> when {
                    candidate.awaitingTap -> candidate.deadlineMs
                    active.pointers.isNotEmpty() -> candidate.tapStartedAtMs + candidate.descriptor.maxDurationMs
                    else -> null
                }
                else -> null
            }
        }.minOrNull()
        cancelTimer()
        if (next == null) return
        val token = active.token
        timer = Runnable { session?.takeIf { it.token == token }?.let { advanceTo(SystemClock.uptimeMillis()) } }
        handler.postAtTime(timer!!, next)
    }
    /**
     * Removes the posted runnable if a handler exists and forgets it either way.
     */
    private fun cancelTimer() { mainHandler?.let { handler -> timer?.let { handler.removeCallbacks(it) } }; timer = null }
    private fun recycleVelocityTracker() {
        velocityTracker?.recycle()
        velocityTracker = null
    }

    companion object {
        /**
         * Also the magnitude cap that finite applies to every checked number, and the clamp for
         * fallback velocities.
         */
        private const val MAX_VELOCITY_DP_PER_SECOND = 1_000_000.0
        private val KINDS = setOf("tap", "long-press", "pan", "pinch", "rotation", "fling", "native-scroll")
        private val HANDLER_SLOTS = setOf("start", "update", "end", "finalize")
        private val DIRECTIONS = setOf("up", "right", "down", "left")

        /**
         * Converts a MotionEvent, or one of its historical batches, into a Sample in dp. Actions
         * outside the six handled ones become a MOVE at the event time, with the first pointer as
         * action pointer.
         */
        private fun sample(event: MotionEvent, density: Double, historical: Int? = null): Sample {
            val pointers = List(event.pointerCount) { index ->
                Pointer(
                    event.getPointerId(index),
                    (if (historical == null) event.getX(index) else event.getHistoricalX(index, historical)) / density,
                    (if (historical == null) event.getY(index) else event.getHistoricalY(index, historical)) / density,
                )
            }
            val action = when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> Action.DOWN
                MotionEvent.ACTION_POINTER_DOWN -> Action.POINTER_DOWN
                MotionEvent.ACTION_MOVE -> Action.MOVE
                MotionEvent.ACTION_POINTER_UP -> Action.POINTER_UP
                MotionEvent.ACTION_UP -> Action.UP
                MotionEvent.ACTION_CANCEL -> Action.CANCEL
                else -> return Sample(Action.MOVE, event.getPointerId(0), event.eventTime, pointers)
            }
            // Historical samples take their own event time but the parent event's action pointer.
            val timestamp = if (historical == null) event.eventTime else event.getHistoricalEventTime(historical)
            return Sample(action, event.getPointerId(event.actionIndex), timestamp, pointers)
        }

        /**
         * Checks one node's relations: at most 16 unique ids, every simultaneous relation mutual
         * and not self, every require-failure target present and not self, at most 32 edges, and
         * no require-failure cycle. Example: A and B listing each other count one edge, and A
         * requiring failure of C adds a second.
         */
        private fun assertGraph(descriptors: List<Descriptor>) {
            require(descriptors.size <= 16 && unique(descriptors.map(Descriptor::gestureId))) {
                "OVXN gesture graph is invalid"
            }
            val byId = descriptors.associateBy(Descriptor::gestureId)
            // Simultaneous relations are listed on both sides, so each pair is counted once.
            var undirectedEdges = 0
            descriptors.forEach { descriptor ->
                descriptor.simultaneousWith.forEach { peer ->
                    require(peer != descriptor.gestureId && byId[peer]?.simultaneousWith?.contains(descriptor.gestureId) == true) {
                        "OVXN simultaneous gesture relation is invalid"
                    }
                    if (descriptor.gestureId < peer) undirectedEdges += 1
                }
                descriptor.requireFailureOf.forEach { peer ->
                    require(peer != descriptor.gestureId && byId.containsKey(peer)) {
                        "OVXN require-failure gesture relation is invalid"
                    }
                    undirectedEdges += 1
                }
            }
            require(undirectedEdges <= 32) { "OVXN gesture relation edge budget is invalid" }
            val visiting = mutableSetOf<String>(); val visited = mutableSetOf<String>()
            // Depth-first walk along require-failure edges; reaching an id still on the current
            // path, as in A to B to A, means a cycle.
            fun visit(id: String) {
                require(id !in visiting) { "OVXN require-failure graph contains a cycle" }
                if (!visited.add(id)) return
                visiting += id
                byId.getValue(id).requireFailureOf.forEach(::visit)
                visiting -= id
            }
            descriptors.forEach { visit(it.gestureId) }
        }

        /**
         * Each kind's config must contain exactly its own keys, so for example a pan config that
         * also carries numberOfTaps is rejected.
         */
        private fun validateConfig(kind: String, config: JSONObject, descriptor: Descriptor) {
            when (kind) {
                "tap" -> requireExact(config, "numberOfTaps", "maxDurationMs", "maxDistanceDp")
                "long-press" -> requireExact(config, "minDurationMs", "maxDistanceDp")
                "pan", "native-scroll" -> requireExact(config, "minDistanceDp")
                "pinch" -> requireExact(config, "minScaleChange")
                "rotation" -> requireExact(config, "minRotationRad")
                "fling" -> requireExact(config, "direction", "minVelocityDpPerSecond")
                else -> error("OVXN gesture kind is invalid")
            }
            require(descriptor.kind == kind) { "OVXN gesture config is invalid" }
        }

        private fun strings(input: JSONArray): List<String> =
            List(input.length()) { input.getString(it) }
        /**
         * Equal key count plus presence of every listed key rules out both missing and extra keys.
         */
        private fun requireExact(value: JSONObject, vararg keys: String) {
            require(value.length() == keys.size && keys.all(value::has)) { "OVXN gesture object has unexpected keys" }
        }
        /**
         * A node missing on either side counts as different.
         */
        private fun sameDescriptors(first: List<Descriptor>?, second: List<Descriptor>?) =
            first != null && second != null && first.size == second.size &&
                first.indices.all { first[it].same(second[it]) }
        /**
         * Copies before wrapping, so later changes to the source list do not show through.
         */
        private fun <T> List<T>.immutable(): List<T> = Collections.unmodifiableList(toList())
        private fun unique(input: List<String>) = input.toSet().size == input.size
        /**
         * NaN fails both comparisons and infinities exceed Double.MAX_VALUE, so both are rejected,
         * as is any magnitude above MAX_VELOCITY_DP_PER_SECOND.
         */
        private fun finite(value: Double) = abs(value) <= Double.MAX_VALUE && abs(value) <= MAX_VELOCITY_DP_PER_SECOND
        private fun validIdentifier(value: String) = value.isNotEmpty() && value.length <= 256
        private fun requireIdentifier(value: String) {
            require(validIdentifier(value)) { "OVXN gesture identity is invalid" }
        }
        /**
         * Wraps by whole turns into [-π, π]; for example 3π/2 becomes -π/2.
         */
        private fun normalizeAngle(value: Double): Double {
            var result = value
            while (result > PI) result -= 2.0 * PI
            while (result < -PI) result += 2.0 * PI
            return result
        }
        /**
         * The named axis must dominate, and ties count for both axes: velocity (300, -300) matches
         * both up and right. A zero component on the named axis never matches.
         */
        private fun matchesDirection(direction: String, vx: Double, vy: Double) = when (direction) {
            "up" -> vy < 0.0 && abs(vy) >= abs(vx)
            "down" -> vy > 0.0 && abs(vy) >= abs(vx)
            "left" -> vx < 0.0 && abs(vx) >= abs(vy)
            "right" -> vx > 0.0 && abs(vx) >= abs(vy)
            else -> false
        }
    }

    /**
     * Fallback values for config fields a kind does not use; forKind returns the same values for
     * every valid kind and throws for others.
     */
    private data class Defaults(
        val numberOfTaps: Int = 1,
        val minDurationMs: Long = 500L,
        val maxDurationMs: Long = 300L,
        val maxDistanceDp: Double = 10.0,
        val minDistanceDp: Double = 10.0,
        val minScaleChange: Double = 0.02,
        val minRotationRad: Double = 0.05,
        val direction: String = "down",
        val minVelocityDpPerSecond: Double = 1000.0,
    ) {
        companion object {
            fun forKind(kind: String) = when (kind) {
                "tap", "pan", "native-scroll", "pinch", "rotation", "long-press", "fling" -> Defaults()
                else -> error("OVXN gesture kind is invalid")
            }
        }
    }

    /**
     * Ring buffer of the last 8 centroid samples; x and y hold the current velocity estimate in dp
     * per second.
     */
    private class VelocityAccumulator {
        private val timestamps = LongArray(8)
        private val xs = DoubleArray(8)
        private val ys = DoubleArray(8)
        private var first = 0
        private var count = 0
        var x = 0.0
            private set
        var y = 0.0
            private set

        /**
         * Restarts with one sample and zero velocity.
         */
        fun reset(timestampMs: Long, x: Double, y: Double) {
            first = 0
            count = 1
            timestamps[0] = timestampMs
            xs[0] = x
            ys[0] = y
            this.x = 0.0
            this.y = 0.0
        }

        /**
         * Samples older than the newest are ignored, and one with the same time overwrites the
         * newest. Any other sample is appended, or replaces the oldest when all 8 slots are full.
         */
        fun add(timestampMs: Long, x: Double, y: Double) {
            if (count == 0) {
                reset(timestampMs, x, y)
                return
            }
            var newest = (first + count - 1) % timestamps.size
            if (timestampMs < timestamps[newest]) return
            if (timestampMs != timestamps[newest]) {
                if (count < timestamps.size) {
                    newest = (first + count) % timestamps.size
                    count += 1
                } else {
                    // Ring buffer is full: overwrite the oldest sample.
                    newest = first
                    first = (first + 1) % timestamps.size
                }
            }
            timestamps[newest] = timestampMs
            xs[newest] = x
            ys[newest] = y
            this.x = slope(xs)
            this.y = slope(ys)
        }

        // Least-squares slope of the buffered values over time, in units per second.
        private fun slope(values: DoubleArray): Double {
            // Example: samples (0 ms, 0 dp) and (100 ms, 10 dp) give means 50 and 5, covariance
            // 500 and variance 5000. That is 0.1 dp/ms, times 1000 gives 100 dp/s. Fewer than two
            // samples give 0.
            if (count < 2) return 0.0
            var meanTime = 0.0
            var meanValue = 0.0
            repeat(count) {
                val index = (first + it) % timestamps.size
                meanTime += timestamps[index].toDouble()
                meanValue += values[index]
            }
            meanTime /= count
            meanValue /= count
            var covariance = 0.0
            var variance = 0.0
            repeat(count) {
                val index = (first + it) % timestamps.size
                val time = timestamps[index] - meanTime
                covariance += (values[index] - meanValue) * time
                variance += time * time
            }
            // Zero variance yields 0, and the result is clamped to ±MAX_VELOCITY_DP_PER_SECOND.
            return if (variance == 0.0) 0.0 else (1000.0 * covariance / variance)
                .coerceIn(-MAX_VELOCITY_DP_PER_SECOND, MAX_VELOCITY_DP_PER_SECOND)
        }
    }
}
