package dev.brimevik.shell

/**
 * Linear owner of teardown completion. A token is valid exactly once:
 * completion disposes the owner, expiry only poisons it, and stale or late
 * completions are ignored.
 */
internal class OwnerTerminal {
    private enum class State { ACTIVE, CLOSING, DISPOSED, POISONED }

    private var token = 0
    @Volatile private var state = State.ACTIVE

    fun begin(): Int {
        // State never returns to ACTIVE, so teardown begins at most once per owner.
        requireState(state == State.ACTIVE, "OVXN owner teardown already began")
        requireState(token < Int.MAX_VALUE, "OVXN owner teardown token exhausted")
        state = State.CLOSING
        return ++token
    }

    @Synchronized
    fun complete(candidate: Int): Boolean {
        // A stale token, or any call once settled, returns false and leaves the state unchanged,
        // so completion after expiry never disposes.
        if (state != State.CLOSING || candidate != token) return false
        state = State.DISPOSED
        return true
    }

    @Synchronized
    fun expire(candidate: Int): Boolean {
        if (state != State.CLOSING || candidate != token) return false
        state = State.POISONED
        return true
    }

    fun settled(): Boolean = state == State.DISPOSED || state == State.POISONED
    fun disposed(): Boolean = state == State.DISPOSED

    private fun requireState(condition: Boolean, message: String) {
        if (!condition) throw IllegalStateException(message)
    }
}
