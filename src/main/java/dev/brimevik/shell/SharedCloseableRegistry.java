/*
 * Shares one AutoCloseable per key among several holders by reference counting. acquire opens the
 * value through the factory on first use and otherwise bumps the count; each call returns its own
 * Lease. Closing a lease decrements the count, and when it reaches zero the entry is removed and
 * the value closed through ResourceCloser. Both paths synchronize on the registry, so opening and
 * closing run under its lock.
 */
package dev.brimevik.shell;

import java.util.HashMap;
import java.util.Map;

final class SharedCloseableRegistry<K, V extends AutoCloseable> {
    private final Map<K, Entry<V>> entries = new HashMap<>();

    synchronized Lease<K, V> acquire(K key, Factory<K, V> factory) {
        if (key == null || factory == null) {
            throw new IllegalArgumentException("OVXN shared resource acquisition is invalid");
        }
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            // If the factory throws or returns null, nothing is stored, so a later acquire for the
            // key tries to open again.
            V value = factory.open(key);
            if (value == null) {
                throw new IllegalStateException("OVXN shared resource factory returned null");
            }
            entry = new Entry<>(value);
            entries.put(key, entry);
        } else {
            entry.leases++;
        }
        return new Lease<>(this, key, entry.value);
    }

    private synchronized void release(Lease<K, V> lease) {
        // A repeated close of the same lease does nothing, so each lease decrements the count at
        // most once.
        if (lease.closed) {
            return;
        }
        Entry<V> entry = entries.get(lease.key);
        if (entry == null || entry.value != lease.value || entry.leases <= 0) {
            throw new IllegalStateException("OVXN shared resource lease is stale");
        }
        lease.closed = true;
        lease.registry = null;
        entry.leases--;
        if (entry.leases != 0) {
            return;
        }
        // The entry is removed before close runs, so even if closing throws, the key is free and
        // the next acquire opens a fresh value.
        entries.remove(lease.key);
        close(entry.value);
    }

    private static void close(AutoCloseable value) {
        try {
            ResourceCloser.close(value);
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException("OVXN shared resource close failed", error);
        }
    }

    interface Factory<K, V> {
        V open(K key);
    }

    static final class Lease<K, V extends AutoCloseable> implements AutoCloseable {
        private final K key;
        private final V value;
        private SharedCloseableRegistry<K, V> registry;
        private boolean closed;

        private Lease(SharedCloseableRegistry<K, V> registry, K key, V value) {
            this.registry = registry;
            this.key = key;
            this.value = value;
        }

        V value() {
            if (closed) {
                throw new IllegalStateException("OVXN shared resource lease is closed");
            }
            return value;
        }

        boolean isClosed() {
            return closed;
        }

        @Override
        public void close() {
            SharedCloseableRegistry<K, V> owner = registry;
            if (owner == null) {
                return;
            }
            owner.release(this);
        }
    }

    private static final class Entry<V> {
        final V value;
        int leases = 1;

        Entry(V value) {
            this.value = value;
        }
    }
}
