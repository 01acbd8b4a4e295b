/*
 * Orders native events for one projection session by giving each a rising ordinal and a
 * predecessor ordinal, then either returning it for immediate dispatch, queuing it, merging it
 * into a matching queue tail, or rejecting it. The caller runs a dispatched event through start
 * and then complete or completeState, and only one event may be in flight at a time. A completion
 * aimed at a transaction the active head does not yet show is held until publish reveals it.
 * Style-state events use their own queue, which poll drains before the ordinary one. Each terminal
 * outcome appends a receipt and raises the settled watermark.
 */
package dev.brimevik.shell

import java.util.ArrayDeque

/**
 * Orders native events for one projection. Every native callback must come from
 * the exact active projection head, and a native callback is not eligible until
 * both its exact projection and its immediate ordered predecessor have reached
 * terminal observation.
 */
internal class ProjectionSession(
    private val limit: Int,
) {
    /**
     * Immutable, validated head snapshot whose init throws IllegalStateException unless both
     * revisions are positive and both identities are non-empty.
     */
    class Head(
        projectionRevision: Int,
        projectionIdentity: String?,
        transactionRevision: Int,
        transactionIdentity: String?,
    ) {
        @JvmField val projectionRevision: Int
        @JvmField val projectionIdentity: String
        @JvmField val transactionRevision: Int
        @JvmField val transactionIdentity: String

        init {
            check(projectionRevision > 0 && transactionRevision > 0) {
                "OVXN projection head revision is invalid"
            }
            check(!projectionIdentity.isNullOrEmpty() && !transactionIdentity.isNullOrEmpty()) {
                "OVXN projection head identity is invalid"
            }
            this.projectionRevision = projectionRevision
            this.projectionIdentity = projectionIdentity!!
            this.transactionRevision = transactionRevision
            this.transactionIdentity = transactionIdentity!!
        }

        /**
         * Equality over all four fields; a null argument gives false, so admit rejects an event
         * with no origin as stale-head.
         */
        fun same(other: Head?): Boolean = other != null &&
            projectionRevision == other.projectionRevision &&
            transactionRevision == other.transactionRevision &&
            projectionIdentity == other.projectionIdentity &&
            transactionIdentity == other.transactionIdentity
    }

    /**
     * DISPATCH means the caller should start the event now, QUEUED means a later poll will return
     * it, and REJECTED means its receipt has already been written.
     */
    enum class Decision { DISPATCH, QUEUED, REJECTED }

    class Admission(
        @JvmField val event: Event?,
        @JvmField val decision: Decision?,
        @JvmField val reason: String?,
    )

    /**
     * predecessorOrdinal 0 means the event waits on nothing.
     */
    class Event(
        @JvmField val ordinal: Long,
        @JvmField val predecessorOrdinal: Long,
        @JvmField val origin: Head?,
        @JvmField val nodeIdentity: String?,
        @JvmField val type: String?,
        @JvmField val payload: Any?,
    )

    class Dispatch(
        @JvmField val event: Event?,
        @JvmField val decision: Decision?,
        @JvmField val reason: String?,
    )

    /**
     * state is "completed", "coalesced" or "rejected", matching the three ways an event becomes
     * terminal here.
     */
    class Receipt(
        @JvmField val ordinal: Long,
        @JvmField val state: String?,
        @JvmField val reason: String?,
    )

    /**
     * Starts at 0, so the first requestProjection needs a revision of at least 1.
     */
    private var requestedProjectionRevision = 0
    private var active: Head? = null
    /**
     * Last ordinal handed out; ordinals start at 1 and are consumed even by rejected admissions.
     */
    private var nextOrdinal = 0L
    /**
     * Highest ordinal that has reached a terminal receipt; it is a watermark, not a count, so
     * older events may still be pending below it.
     */
    private var settledOrdinal = 0L
    private val queued = ArrayDeque<Event>()
    /**
     * Holds only nativeStyleState events; poll serves this queue before the ordinary queue.
     */
    private val stateQueued = ArrayDeque<Event>()
    /**
     * The single event between start and completion; start refuses to begin another while this is
     * set.
     */
    private var inFlight: Event? = null
    /**
     * A finished event whose target transaction is not yet on the active head; while it is set,
     * every new admission is queued and poll returns null.
     */
    private var awaitingVisible: Completion? = null
    /**
     * Grows until drainReceipts empties it.
     */
    private val receipts = ArrayList<Receipt>()

    private class Completion(
        val event: Event,
        val transactionRevision: Int,
        val transactionIdentity: String,
        val outcome: String,
    )

    init {
        // limit caps the combined size of both queues.
        requireState(limit > 0, "OVXN projection event limit is invalid")
    }

    fun activeHead(): Head? = active

    /**
     * Revisions must strictly increase, so requesting 3 twice throws; raising the revision holds
     * ordinary events until publish brings the head up to it.
     */
    fun requestProjection(revision: Int) {
        requireState(
            revision > requestedProjectionRevision,
            "OVXN projection revisions must increase",
        )
        requestedProjectionRevision = revision
    }

    /**
     * A head can only be published at the currently requested revision, so publishing before any
     * request always throws, and a null head fails at the not-null assertion.
     */
    fun publish(head: Head?) {
        requireState(
            head!!.projectionRevision == requestedProjectionRevision,
            "OVXN published projection is not the requested head",
        )
        active = head
        val completion = awaitingVisible
        // A held completion is released when the head shows a newer transaction revision, or the
        // same revision with the same identity; for example, a completion at revision 4 is
        // released by a head at 5, but one at 5 with another identity stays held.
        if (completion != null &&
            (
                completion.transactionRevision < head.transactionRevision ||
                    (
                        completion.transactionRevision == head.transactionRevision &&
                            completion.transactionIdentity == head.transactionIdentity
                        )
                )
        ) {
            receipts += Receipt(completion.event.ordinal, "completed", completion.outcome)
            settledOrdinal = maxOf(settledOrdinal, completion.event.ordinal)
            awaitingVisible = null
        }
    }

    fun admit(
        origin: Head?,
        nodeIdentity: String?,
        type: String?,
        payload: Any?,
    ): Admission {
        requireState(!nodeIdentity.isNullOrEmpty(), "OVXN event node identity is invalid")
        // A null type fails at the not-null assertion; prefixed types are accepted only up to the
        // listed total lengths.
        requireState(
            type!! == "press" ||
                type == "pressIn" ||
                type == "pressOut" ||
                type == "longPress" ||
                type == "pressMove" ||
                type == "responderStart" ||
                type == "responderMoveShouldSet" ||
                type == "responderMove" ||
                type == "responderRelease" ||
                type == "responderTerminate" ||
                type == "responderTerminationRequest" ||
                type == "responderReject" ||
                type == "changeText" ||
                type == "submitEditing" ||
                type == "gesture" ||
                type == "layout" ||
                type == "imageLoad" ||
                type == "imageError" ||
                type == "scroll" ||
                type == "valueChange" ||
                type == "focus" ||
                type == "blur" ||
                type == "selectionChange" ||
                type == "listWindowRequest" ||
                type == "listWindowVisible" ||
                type == "pointerDown" ||
                type == "pointerUp" ||
                type == "pointerCancel" ||
                (type.startsWith("pointerMove:") && type.length <= 32) ||
                (type.startsWith("nativeStyleState:") && type.length <= 280) ||
                (type.startsWith("gestureChanged:") && type.length <= 272),
            "OVXN event type is invalid",
        )
        // Ordinals stay within the unsigned 32-bit range, so once nextOrdinal reaches 4294967295
        // every later admit throws.
        requireState(
            nextOrdinal < UInt.MAX_VALUE.toLong(),
            "OVXN event ordinal budget is exhausted",
        )
        nextOrdinal += 1
        val ordinal = nextOrdinal

        val currentActive = active
        // A stale event still consumes an ordinal and settles at once through its rejection
        // receipt.
        if (currentActive == null || !currentActive.same(origin)) {
            val rejected = Event(ordinal, 0, origin, nodeIdentity, type, payload)
            rejectTerminal(rejected, "stale-head")
            return Admission(rejected, Decision.REJECTED, "stale-head")
        }

        // Each event follows the newest queued event it must wait for, otherwise the event still being settled.
        var predecessorOrdinal =
            if (type.startsWith("nativeStyleState:")) {
                // Style-state events chain only among themselves and otherwise wait on the held
                // completion or the in-flight event.
                stateQueued.peekLast()?.ordinal
                    ?: awaitingVisible?.event?.ordinal
                    ?: inFlight?.ordinal
                    ?: 0L
            } else {
                // An ordinary event follows the newer of the two queue tails; with an ordinary
                // tail of 7 and a style-state tail of 9 it gets predecessor 9.
                val ordinaryTail = queued.peekLast()?.ordinal ?: 0L
                val stateTail = stateQueued.peekLast()?.ordinal ?: 0L
                if (stateTail > ordinaryTail) {
                    stateTail
                } else {
                    queued.peekLast()?.ordinal
                        ?: awaitingVisible?.event?.ordinal
                        ?: inFlight?.ordinal
                        ?: 0L
                }
            }
        val coalescible =
            type == "responderMove" || (
                type == "changeText" ||
                    type == "pressMove" ||
                    type.startsWith("gestureChanged:") ||
                    type.startsWith("pointerMove:") ||
                    type == "scroll" ||
                    type == "selectionChange" ||
                    type == "listWindowRequest" ||
                    type == "listWindowVisible" ||
                    type.startsWith("nativeStyleState:")
                )
        // Only the tail of the queue the event would join is a coalescing candidate.
        val tail = (if (type.startsWith("nativeStyleState:")) stateQueued else queued).peekLast()
        val incomingKey = CoalesceKey(type, nodeIdentity)
        // A coalescible event replaces the queue tail only when type and node identity both match.
        // The newer event takes over the tail's predecessor, unless it follows a newer style-state
        // event, and the swap keeps the queue size, so this path never hits backpressure.
        if (coalescible && tail != null && coalesceKey(tail) == incomingKey) {
            // The replaced tail gets a coalesced receipt but does not raise settledOrdinal, and
            // its ordinal is not reused for the newer event.
            if (type.startsWith("nativeStyleState:")) stateQueued.removeLast() else queued.removeLast()
            // For example, a tail with ordinal 5 and predecessor 3 replaced by ordinal 6 whose
            // computed predecessor was 5 leaves the new event with predecessor 3.
            if (predecessorOrdinal == tail.ordinal) predecessorOrdinal = tail.predecessorOrdinal
            receipts += Receipt(tail.ordinal, "coalesced", "newer-sample")
        } else if (queued.size + stateQueued.size >= limit) {
            val rejected = Event(ordinal, predecessorOrdinal, origin, nodeIdentity, type, payload)
            rejectTerminal(rejected, "backpressure")
            return Admission(rejected, Decision.REJECTED, "backpressure")
        }
        val event = Event(ordinal, predecessorOrdinal, origin, nodeIdentity, type, payload)

        // Style-state events ignore a pending projection request, while ordinary events wait until
        // the active head reaches the requested revision. Both also wait for any in-flight or
        // unpublished completion and for their predecessor to be settled.
        val blocked = unsettled(event.predecessorOrdinal) ||
            inFlight != null ||
            awaitingVisible != null ||
            (!type.startsWith("nativeStyleState:") && currentActive.projectionRevision < requestedProjectionRevision)
        // Blocked events go to the back of their queue and are released later by poll.
        if (blocked) {
            (if (type.startsWith("nativeStyleState:")) stateQueued else queued).addLast(event)
            return Admission(event, Decision.QUEUED, "predecessor-or-projection")
        }
        // The dispatched event is not recorded here, so the caller must pass it to start to make
        // it in flight.
        return Admission(event, Decision.DISPATCH, "active-head")
    }

    /**
     * The predecessor check compares only against the watermark, which is looser than the
     * unsettled test that admit and poll apply.
     */
    fun start(event: Event?) {
        requireState(
            event != null && inFlight == null && awaitingVisible == null,
            "OVXN event start is not linearizable",
        )
        requireState(
            event!!.predecessorOrdinal <= settledOrdinal,
            "OVXN event predecessor is not terminal",
        )
        inFlight = event
    }

    /**
     * Finishes the in-flight event; its target transaction may not be older than the one on its
     * origin head.
     */
    fun complete(
        event: Event?,
        transactionRevision: Int,
        transactionIdentity: String?,
        outcome: String?,
    ) {
        requireState(event != null && event === inFlight, "OVXN completed event is not in flight")
        val origin = event!!.origin!!
        requireState(
            transactionRevision >= origin.transactionRevision &&
                !transactionIdentity.isNullOrEmpty(),
            "OVXN event target transaction is invalid",
        )
        requireState(!outcome.isNullOrEmpty(), "OVXN event outcome is invalid")
        // Clearing inFlight first lets the next event start as soon as this one settles or is
        // held.
        inFlight = null
        val currentActive = active
        // If the active head already shows the target transaction the event settles now; otherwise
        // it is held until publish shows that transaction.
        if (
            currentActive != null &&
            currentActive.transactionRevision == transactionRevision &&
            currentActive.transactionIdentity == transactionIdentity
        ) {
            receipts += Receipt(event.ordinal, "completed", outcome!!)
            settledOrdinal = maxOf(settledOrdinal, event.ordinal)
        } else {
            awaitingVisible = Completion(
                event = event,
                transactionRevision = transactionRevision,
                transactionIdentity = transactionIdentity!!,
                outcome = outcome!!,
            )
        }
    }

    /**
     * Settles a style-state event at once, whatever transaction the active head shows, so it never
     * becomes a held completion.
     */
    fun completeState(
        event: Event?,
        transactionRevision: Int,
        transactionIdentity: String?,
        outcome: String?,
    ) {
        requireState(
            event != null && event === inFlight && event.type?.startsWith("nativeStyleState:") == true,
            "OVXN completed state event is not in flight",
        )
        val origin = event!!.origin!!
        requireState(
            transactionRevision >= origin.transactionRevision &&
                !transactionIdentity.isNullOrEmpty(),
            "OVXN event target transaction is invalid",
        )
        requireState(!outcome.isNullOrEmpty(), "OVXN event outcome is invalid")
        inFlight = null
        receipts += Receipt(event.ordinal, "completed", outcome!!)
        settledOrdinal = maxOf(settledOrdinal, event.ordinal)
    }

    /**
     * Returns at most one event per call, and only when no event is in flight or held and a head
     * is active; style-state events come first and bypass the pending projection request.
     */
    fun poll(): Dispatch? {
        val currentActive = active ?: return null
        if (inFlight != null || awaitingVisible != null) return null
        val state = stateQueued.peekFirst()
        val event = state ?: queued.peekFirst() ?: return null
        if (
            state == null &&
            currentActive.projectionRevision < requestedProjectionRevision
        ) return null
        // Only the queue front is examined, so an unsettled predecessor blocks everything behind
        // it.
        if (unsettled(event.predecessorOrdinal)) return null
        (if (state != null) stateQueued else queued).removeFirst()
        val origin = event.origin!!
        // An ordinary event with no predecessor whose origin transaction identity differs from the
        // active head's is dropped; for example, one admitted under identity A after the head has
        // moved to identity B.
        if (
            state == null &&
            event.predecessorOrdinal == 0L &&
            origin.transactionIdentity != currentActive.transactionIdentity
        ) {
            rejectTerminal(event, "stale-transaction")
            return Dispatch(event, Decision.REJECTED, "stale-transaction")
        }
        // As with admit, the caller must call start on the returned event.
        return Dispatch(event, Decision.DISPATCH, "predecessor-visible")
    }

    /**
     * Removes the event from whichever slot holds it; an event not tracked at all still receives a
     * rejected receipt and raises the watermark.
     */
    fun reject(event: Event?, reason: String?) {
        requireState(event != null && !reason.isNullOrEmpty(), "OVXN event rejection is invalid")
        event!!
        if (event === inFlight) inFlight = null
        if (awaitingVisible?.event === event) awaitingVisible = null
        queued.remove(event)
        stateQueued.remove(event)
        rejectTerminal(event, reason!!)
    }

    /**
     * Only queued or untracked events can be superseded; the in-flight or held event throws
     * instead.
     */
    fun supersede(event: Event?, reason: String?) {
        requireState(event != null && !reason.isNullOrEmpty(), "OVXN event supersession is invalid")
        event!!
        requireState(
            event !== inFlight && awaitingVisible?.event !== event,
            "OVXN active event cannot be superseded",
        )
        queued.remove(event)
        stateQueued.remove(event)
        receipts += Receipt(event.ordinal, "coalesced", reason!!)
        settledOrdinal = maxOf(settledOrdinal, event.ordinal)
    }

    /**
     * Receipts come out in the order they were appended, and the buffer is emptied.
     */
    fun drainReceipts(): Array<Receipt> {
        val result = receipts.toTypedArray()
        receipts.clear()
        return result
    }

    fun hasPendingWork(): Boolean =
        inFlight != null ||
            awaitingVisible != null ||
            queued.isNotEmpty() ||
            stateQueued.isNotEmpty()

    /**
     * Rejects every pending event in ascending ordinal order, leaving the watermark at the highest
     * one; the active head, requested revision and ordinal counter are kept.
     */
    fun abort(reason: String?) {
        requireState(!reason.isNullOrEmpty(), "OVXN projection session abort reason is invalid")
        val failure = reason!!
        val terminal = ArrayList<Event>(queued.size + stateQueued.size + 1)
        inFlight?.let(terminal::add)
        awaitingVisible?.let { terminal += it.event }
        terminal.addAll(queued)
        terminal.addAll(stateQueued)
        terminal.sortBy { it.ordinal }
        for (event in terminal) rejectTerminal(event, failure)
        inFlight = null
        awaitingVisible = null
        queued.clear()
        stateQueued.clear()
    }

    /**
     * A data class so that equality compares type and node identity by value.
     */
    private data class CoalesceKey(
        val type: String?,
        val nodeIdentity: String?,
    )

    private fun rejectTerminal(event: Event, reason: String) {
        receipts += Receipt(event.ordinal, "rejected", reason)
        settledOrdinal = maxOf(settledOrdinal, event.ordinal)
    }

    /**
     * The watermark can pass an older event that is still unfinished when a newer one settles
     * first, so a predecessor also counts as unsettled while it is in flight, awaiting visibility
     * or queued.
     */
    private fun unsettled(ordinal: Long): Boolean =
        ordinal > settledOrdinal || inFlight?.ordinal == ordinal ||
            awaitingVisible?.event?.ordinal == ordinal ||
            queued.any { it.ordinal == ordinal } || stateQueued.any { it.ordinal == ordinal }

    private fun coalesceKey(event: Event): CoalesceKey =
        CoalesceKey(event.type, event.nodeIdentity)

    /**
     * Works like check with an eager message, so every failed precondition throws
     * IllegalStateException.
     */
    private fun requireState(condition: Boolean, message: String) {
        if (!condition) throw IllegalStateException(message)
    }
}
