/*
 * Keeps one active state per list mount and turns scrolling of each mount's ScrollView into
 * sequenced window requests sent through a Sink. Each publish deactivates the previous states,
 * works out a restored scroll position for each candidate, and on the next animation frame scrolls
 * there, installs a scroll listener and dispatches a visible receipt describing the plan's cells.
 * Scroll callbacks are coalesced into one sample per frame, which becomes a "listWindowRequest"
 * whose sequence comes from the Reducer's per-mount counter. The Reducer must be published to
 * before any sampling, and after close every public method except close and rebaseRequest throws
 * or returns early.
 */
package dev.brimevik.shell

import android.widget.ScrollView

internal class ListWindowHost(
    private val sink: Sink,
) {
    /**
     * Offsets and extents are in content pixels, measured against the ScrollView's scrollY by
     * firstVisible and visibleEvent.
     */
    class Cell(
        @JvmField val key: String,
        @JvmField val generation: Long,
        @JvmField val offsetPx: Int,
        @JvmField val extentPx: Int,
    )

    class Plan(
        @JvmField val requestSequence: Long,
        @JvmField val windowRevision: Long,
        @JvmField val totalCount: Int,
        @JvmField val rangeStart: Int,
        @JvmField val rangeEnd: Int,
        @JvmField val leadingSpacerPx: Int,
        @JvmField val trailingSpacerPx: Int,
        @JvmField val correctionKey: String?,
        @JvmField val correctionDeltaPx: Int,
        @JvmField val cells: List<Cell>,
    )

    /**
     * Density divides every pixel value sent to the sink; with density 2.0 a scrollY of 300 is
     * reported as offset 150.0.
     */
    class Candidate(
        @JvmField val nodeIdentity: String,
        @JvmField val scroll: ScrollView,
        @JvmField val viewportExtentPx: Int,
        @JvmField val density: Double,
        @JvmField val plan: Plan,
    )

    /**
     * Offset is the cell's top minus the scroll position, divided by density, so it is negative
     * when the cell starts above the viewport: offsetPx 100, scrollY 160, density 2.0 gives -30.0.
     */
    class Anchor(@JvmField val key: String, @JvmField val offset: Double)

    class Request(
        @JvmField val ownerGeneration: Int,
        @JvmField val projectionRevision: Int,
        @JvmField val layoutRevision: Int,
        @JvmField val listMountIdentity: String,
        @JvmField val sequence: Long,
        @JvmField val scrollOffset: Double,
        @JvmField val viewportExtent: Double,
        @JvmField val direction: String,
        @JvmField val anchor: Anchor?,
    )

    class VisibleCell(
        @JvmField val key: String,
        @JvmField val cellGeneration: Long,
        @JvmField val offset: Double,
        @JvmField val extent: Double,
        @JvmField val visible: Boolean,
    )

    class VisibleReceipt(
        @JvmField val ownerGeneration: Int,
        @JvmField val projectionRevision: Int,
        @JvmField val layoutRevision: Int,
        @JvmField val listMountIdentity: String,
        @JvmField val requestSequence: Long,
        @JvmField val windowRevision: Long,
        @JvmField val rangeStart: Int,
        @JvmField val rangeEnd: Int,
        @JvmField val scrollOffset: Double,
        @JvmField val viewportExtent: Double,
        @JvmField val cells: List<VisibleCell>,
    )

    /**
     * As built here, a "listWindowRequest" event carries only a request and a "listWindowVisible"
     * event carries only a receipt.
     */
    class Event(
        @JvmField val type: String,
        @JvmField val nodeIdentity: String,
        @JvmField val request: Request?,
        @JvmField val receipt: VisibleReceipt?,
    ) {
        fun queueType(): String = type
    }

    class Observation(
        @JvmField val nodeIdentity: String,
        @JvmField val requestSequence: Long,
        @JvmField val windowRevision: Long,
        @JvmField val rangeStart: Int,
        @JvmField val rangeEnd: Int,
        @JvmField val attachedCellCount: Int,
        @JvmField val scrollOffsetPx: Int,
        @JvmField val viewportExtentPx: Int,
        @JvmField val contentExtentPx: Int,
        @JvmField val totalCount: Int,
        @JvmField val trailingSpacerPx: Int,
        @JvmField val emittedRequestSequence: Long,
        /**
         * Whether the sink accepted the last scroll request.
         */
        @JvmField val dispatchAccepted: Boolean,
    )

    /**
     * Hands out increasing request sequences per mount identity, raised to at least each published
     * plan's sequence.
     */
    class Reducer {
        private val sequences = LinkedHashMap<String, Long>()
        private var closed = false

        /**
         * Takes the larger of the stored value and floor, then adds one and stores it; stored 4
         * with floor 7 returns 8. It throws once the base reaches the limit, so a returned value
         * never exceeds it.
         */
        fun next(nodeIdentity: String, floor: Long): Long {
            if (closed) throw IllegalStateException("OVXN list window host is closed")
            val current = maxOf(sequences[nodeIdentity] ?: 0L, floor)
            if (current >= 9007199254740991L) {
                throw IllegalStateException("OVXN list window request sequence is exhausted")
            }
            val next = current + 1L
            sequences[nodeIdentity] = next
            return next
        }

        /**
         * Drops counters for mounts absent from candidates and raises the rest to their plan's
         * requestSequence; duplicate identities keep the largest.
         */
        fun publish(candidates: List<Candidate>) {
            if (closed) throw IllegalStateException("OVXN list window host is closed")
            val live = candidates.mapTo(HashSet()) { it.nodeIdentity }
            sequences.keys.retainAll(live)
            candidates.forEach {
                sequences[it.nodeIdentity] =
                    maxOf(sequences[it.nodeIdentity] ?: 0L, it.plan.requestSequence)
            }
        }

        fun close() { closed = true; sequences.clear() }
    }

    /**
     * lastScrollY is the baseline for direction, samplePosted blocks a second frame post while one
     * is pending, and enabled turns true only inside the first posted frame.
     */
    private data class Active(
        val ownerGeneration: Int,
        val projectionRevision: Int,
        val layoutRevision: Int,
        val candidate: Candidate,
        var lastScrollY: Int,
        var samplePosted: Boolean = false,
        var enabled: Boolean = false,
        // Recorded before the sink observes the request.
        var emittedRequestSequence: Long = 0L,
        var dispatchAccepted: Boolean = false,
    )

    interface Sink { fun dispatch(event: Event): Boolean }

    private val reducer = Reducer()
    /**
     * Insertion order follows the candidate list, which decides which state observation reports.
     */
    private val active = LinkedHashMap<String, Active>()
    private var closed = false

    fun publish(
        ownerGeneration: Int,
        projectionRevision: Int,
        layoutRevision: Int,
        candidates: List<Candidate>,
    ) {
        if (closed) throw IllegalStateException("OVXN list window host is closed")
        // The copy keeps the old states readable for scroll restoration after active is cleared.
        val previous = LinkedHashMap(active)
        previous.values.forEach(::deactivate)
        active.clear()
        // Runs before new states exist so later samples start above each plan's sequence.
        reducer.publish(candidates)
        candidates.forEach { candidate ->
            val old = previous[candidate.nodeIdentity]
            // Starts from the old state's ScrollView position, or 0 for a mount that was not
            // active before.
            var target = old?.candidate?.scroll?.scrollY ?: 0
            // Apply the anchor correction only when this plan is the immediate
            // successor of the mount's prior plan and the correction anchor is
            // still the first visible cell.
            val plan = candidate.plan
            // For example, old plan sequence 5 revision 3 and new plan sequence 5 revision 4 with
            // a matching key turn scrollY 400 and delta -120 into 280; a result below 0 is
            // clamped.
            if (old != null && plan.requestSequence == old.candidate.plan.requestSequence &&
                plan.windowRevision == old.candidate.plan.windowRevision + 1L &&
                plan.correctionKey != null &&
                plan.correctionKey == firstVisible(old)?.key
            ) target += plan.correctionDeltaPx
            val state = Active(
                ownerGeneration,
                projectionRevision,
                layoutRevision,
                candidate,
                target.coerceAtLeast(0),
            )
            active[candidate.nodeIdentity] = state
            // The identity check drops this frame if the mount was republished or the host closed
            // in between.
            candidate.scroll.postOnAnimation {
                if (closed || active[candidate.nodeIdentity] !== state) return@postOnAnimation
                // scrollY is read back afterwards since the view may stop short of target.
                candidate.scroll.scrollTo(0, target.coerceAtLeast(0))
                state.lastScrollY = candidate.scroll.scrollY
                state.enabled = true
                // The listener is installed after scrollTo, so the restoring scroll itself emits
                // no request.
                candidate.scroll.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                    onScroll(state, scrollY)
                }
                // The sink's return value is not recorded for receipts.
                sink.dispatch(visibleEvent(state))
            }
        }
    }

    fun close() {
        if (closed) return
        closed = true; active.values.forEach(::deactivate); active.clear(); reducer.close()
    }

    /**
     * Copies the request unchanged apart from the three revisions, taking listMountIdentity from
     * the event; a missing request, another type or a present receipt throws
     * IllegalStateException.
     */
    fun rebaseRequest(
        event: Event,
        ownerGeneration: Int,
        projectionRevision: Int,
        layoutRevision: Int,
    ): Event {
        val request = event.request ?: throw IllegalStateException("OVXN list window request is missing")
        check(event.type == "listWindowRequest" && event.receipt == null) {
            "OVXN list window rebase only accepts requests"
        }
        return Event(
            type = event.type,
            nodeIdentity = event.nodeIdentity,
            receipt = null,
            request = Request(
                ownerGeneration = ownerGeneration,
                projectionRevision = projectionRevision,
                layoutRevision = layoutRevision,
                listMountIdentity = event.nodeIdentity,
                sequence = request.sequence,
                scrollOffset = request.scrollOffset,
                viewportExtent = request.viewportExtent,
                direction = request.direction,
                anchor = request.anchor,
            ),
        )
    }

    /**
     * Reports only the first enabled state in insertion order, or null; content extent is the
     * first child's height, 0 with no child.
     */
    fun observation(): Observation? {
        val state = active.values.firstOrNull { it.enabled } ?: return null
        val scroll = state.candidate.scroll
        val plan = state.candidate.plan
        return Observation(
            nodeIdentity = state.candidate.nodeIdentity,
            requestSequence = plan.requestSequence,
            windowRevision = plan.windowRevision,
            rangeStart = plan.rangeStart,
            rangeEnd = plan.rangeEnd,
            attachedCellCount = plan.cells.size,
            scrollOffsetPx = scroll.scrollY,
            viewportExtentPx = scroll.height,
            contentExtentPx = scroll.getChildAt(0)?.height ?: 0,
            totalCount = plan.totalCount,
            trailingSpacerPx = plan.trailingSpacerPx,
            emittedRequestSequence = state.emittedRequestSequence,
            dispatchAccepted = state.dispatchAccepted,
        )
    }

    private fun deactivate(state: Active) {
        state.enabled = false
        state.candidate.scroll.setOnScrollChangeListener(null)
    }

    /**
     * The scrollY argument is unused; the posted frame reads the view's position itself.
     */
    private fun onScroll(state: Active, scrollY: Int) {
        if (!state.enabled || closed) return
        if (state.samplePosted) return
        state.samplePosted = true
        // Android may deliver several geometry callbacks during one animation
        // frame. Sample the settled position in the frame, while work from the
        // next frame still remains distinct.
        state.candidate.scroll.postOnAnimation {
            // Cleared before the checks so a later scroll can post again even when this sample is
            // discarded.
            state.samplePosted = false
            if (!state.enabled || closed || active[state.candidate.nodeIdentity] !== state) return@postOnAnimation
            val nextY = state.candidate.scroll.scrollY
            // Direction compares against the previous sample, so several callbacks in one frame
            // count as one move.
            val direction = when {
                nextY > state.lastScrollY -> "forward"
                nextY < state.lastScrollY -> "backward"
                else -> "idle"
            }
            state.lastScrollY = nextY
            val density = state.candidate.density
            val anchor = firstVisible(state)
            // The plan's requestSequence is the floor, so the first request after a publish is at
            // least one higher.
            val sequence = reducer.next(
                state.candidate.nodeIdentity,
                state.candidate.plan.requestSequence,
            )
            state.emittedRequestSequence = sequence
            val request = Request(
                ownerGeneration = state.ownerGeneration,
                projectionRevision = state.projectionRevision,
                layoutRevision = state.layoutRevision,
                listMountIdentity = state.candidate.nodeIdentity,
                sequence = sequence,
                scrollOffset = nextY / density,
                viewportExtent = state.candidate.viewportExtentPx / density,
                direction = direction,
                anchor = anchor?.let { Anchor(it.key, (it.offsetPx - nextY) / density) },
            )
            // The sink's answer is kept for observation and replaced by each later dispatch.
            state.dispatchAccepted = sink.dispatch(
                Event("listWindowRequest", state.candidate.nodeIdentity, request, null))
        }
    }

    /**
     * Returns the first cell in plan order whose bottom edge lies below the top; a cell at 0 with
     * extent 100 is skipped when scrollY is 100. Null when no cell reaches past the top.
     */
    private fun firstVisible(state: Active): Cell? {
        val top = state.candidate.scroll.scrollY
        return state.candidate.plan.cells.firstOrNull { it.offsetPx + it.extentPx > top }
    }

    /**
     * A cell counts as visible when it overlaps the half-open range from top to top plus
     * viewportExtentPx; with top 200 and extent 600 a cell starting at 800 is not visible.
     */
    private fun visibleEvent(state: Active): Event {
        val candidate = state.candidate
        val top = candidate.scroll.scrollY
        // The bottom uses the candidate's viewportExtentPx, not the view's measured height.
        val bottom = top + candidate.viewportExtentPx
        val density = candidate.density
        val cells = candidate.plan.cells.map { cell ->
            VisibleCell(
                key = cell.key,
                cellGeneration = cell.generation,
                offset = cell.offsetPx / density,
                extent = cell.extentPx / density,
                visible = cell.offsetPx < bottom && cell.offsetPx + cell.extentPx > top,
            )
        }
        val receipt = VisibleReceipt(
            ownerGeneration = state.ownerGeneration,
            projectionRevision = state.projectionRevision,
            layoutRevision = state.layoutRevision,
            listMountIdentity = candidate.nodeIdentity,
            requestSequence = candidate.plan.requestSequence,
            windowRevision = candidate.plan.windowRevision,
            rangeStart = candidate.plan.rangeStart,
            rangeEnd = candidate.plan.rangeEnd,
            scrollOffset = top / density,
            viewportExtent = candidate.viewportExtentPx / density,
            cells = cells,
        )
        return Event("listWindowVisible", candidate.nodeIdentity, null, receipt)
    }
}
