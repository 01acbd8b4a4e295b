/*
 * Brokers live device and network resources for an owner session: a 16 kHz microphone capture, a
 * 24 kHz speech playback track and a WebSocket connection. Requests arrive through invoke as a
 * capability and operation pair, and each open registers a resource under a generated id and
 * returns a JSON reference that later calls must present unchanged. Audio worker threads and
 * OkHttp callbacks never touch the owner directly; they hand events and binary frames to
 * deliverEvent and deliverBinary, which post onto the owner handler and re-check that the resource
 * is still registered before delivering. Every public method must run on the thread that built the
 * host, and close releases every resource and tears down the shared WebSocket client.
 */
package dev.brimevik.shell;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map, the accepting flag, the id counter and the client are used only from the owner thread;
 * fields a worker or callback thread reads are atomics on the resources.
 */
final class AndroidLiveResourceHost implements LiveResourceHost {

    private static final String TAG = "OVXN";

    /**
     * Checked in add, and counted across all three resource kinds together, so an open fails once
     * sixteen references of any kind are registered.
     */
    private static final int MAX_RESOURCES = 16;
    /**
     * Per resource, the number of inbound binary frames posted to the owner thread but not yet
     * finished; a frame that would exceed it is dropped.
     */
    private static final int MAX_PENDING_INGRESS = 8;

    /**
     * Upper bound on both outgoing sendBinary payloads and incoming frames in deliverBinary:
     * 262,144 bytes.
     */
    private static final int MAX_BINARY_BYTES = 262_144;

    /**
     * At 16,000 samples per second, mono, two bytes per sample, 640 bytes is 320 samples, or 20 ms
     * of audio per delivered frame.
     */
    private static final int MICROPHONE_FRAME_BYTES = 640;

    private final Context context;

    private final OwnerSession owner;

    /**
     * Worker threads and network callbacks post onto this handler so that owner calls happen on
     * the owner thread.
     */
    private final Handler ownerHandler;

    /**
     * The constructing thread; assertOwnerThread compares against it, so the constructor must run
     * on the thread that will later call the host.
     */
    private final Thread ownerThread;

    /**
     * Run whenever an owner receipt reports transactionChanged as true.
     */
    private final Runnable transactionChanged;

    /**
     * Registered resources keyed by their generated id; a posted callback delivers only while its
     * resource is still the value stored here.
     */
    private final Map<String, Resource> resources = new HashMap<>();

    /**
     * Cleared once by close; after that invoke fails and posts are refused.
     */
    private boolean accepting = true;

    /**
     * One counter for all kinds, so ids run on across types, for example microphone-1 followed by
     * network-2.
     */
    private int nextResourceId;

    /**
     * Created on the first network open and shut down in close.
     */
    private OkHttpClient webSocketClient;

    AndroidLiveResourceHost(Context context, OwnerSession owner,
            Handler ownerHandler, Runnable transactionChanged) {
        if (context == null || owner == null || ownerHandler == null
                || transactionChanged == null) {
            throw new IllegalArgumentException(
                    "OVXN live resource host input is invalid");
        }
        // Only the application context is retained, whatever context was passed in.
        this.context = context.getApplicationContext();
        this.owner = owner;
        this.ownerHandler = ownerHandler;
        this.ownerThread = Thread.currentThread();
        this.transactionChanged = transactionChanged;
    }

    @Override
    public Object invoke(JSONObject request) throws JSONException {
        assertOwnerThread();
        require(accepting, "OVXN live resource host is stopped");
        String capability = request.getString("capability");
        String operation = request.getString("operation");
        JSONObject input = request.getJSONObject("input");
        return switch (capability + "." + operation) {
            case "microphone.open" -> {
                // Opening only validates the format and registers the resource; no AudioRecord
                // exists until start.
                exactAudioFormat(input, 16_000);
                yield add(new MicrophoneResource(newRef(request, "microphone")))
                        .ref();
            }
            case "microphone.start" -> {
                // The input's resource must be the full stored reference of a microphone, not just
                // its id; otherwise lookup throws.
                MicrophoneResource resource = lookup(
                        input.getJSONObject("resource"),
                        "microphone",
                        MicrophoneResource.class);
                resource.start(
                        positiveInt(input, "streamId"),
                        positiveInt(input, "generation"));
                yield JSONObject.NULL;
            }
            case "microphone.stop" -> {
                MicrophoneResource resource = lookup(
                        input.getJSONObject("resource"),
                        "microphone",
                        MicrophoneResource.class);
                // Passing true emits a stopped event, but only if the microphone was actually
                // recording.
                resource.stop(reason(input), true);
                yield JSONObject.NULL;
            }
            case "audioPlayback.open" -> {
                // Playback accepts only 24 kHz mono pcm16le, unlike the 16 kHz microphone.
                exactAudioFormat(input, 24_000);
                yield add(new PlaybackResource(
                        newRef(request, "audio-playback"))).ref();
            }
            case "audioPlayback.start" -> {
                PlaybackResource resource = lookup(
                        input.getJSONObject("resource"),
                        "audio-playback",
                        PlaybackResource.class);
                resource.start(
                        positiveInt(input, "streamId"),
                        positiveInt(input, "generation"));
                yield JSONObject.NULL;
            }
            case "audioPlayback.stop" -> {
                PlaybackResource resource = lookup(
                        input.getJSONObject("resource"),
                        "audio-playback",
                        PlaybackResource.class);
                resource.stop(reason(input), true);
                yield JSONObject.NULL;
            }
            // Length limits are applied before parsing: a URL over 2,048 characters or a protocol
            // over 128 fails with an IllegalStateException.
            case "network.open" -> {
                String url = bounded(input.getString("url"), 2_048,
                        "network url");
                String protocol = bounded(input.getString("protocol"), 128,
                        "network protocol");
                // URI.create throws IllegalArgumentException on a malformed URL, which propagates
                // to the caller.
                URI uri = URI.create(url);
                require(("ws".equals(uri.getScheme())
                        || "wss".equals(uri.getScheme()))
                        && uri.getHost() != null && uri.getUserInfo() == null,
                        "OVXN network URL is invalid");
                // The resource is registered before the socket is opened; protocol is kept only to
                // be echoed in the connected event payload.
                NetworkResource resource = add(new NetworkResource(
                        newRef(request, "network"), url, protocol));
                resource.open();
                yield resource.ref();
            }
            case "network.sendControl" -> {
                NetworkResource resource = lookup(
                        input.getJSONObject("resource"),
                        "network",
                        NetworkResource.class);
                JSONObject payload = input.getJSONObject("payload");
                // The limit is on the canonical string length, 65,536 characters, the same form
                // that sendControl later puts on the wire.
                require(CapabilityHost.canonical(payload, false).length() <= 65_536,
                        "OVXN network control payload is too large");
                // sendControl is false when the resource is released, has no socket, or OkHttp
                // refuses the message, which it does when its outgoing queue is full or the socket
                // is closing; all of these surface as backpressure.
                require(resource.sendControl(payload),
                        "OVXN network control lane is backpressured");
                yield JSONObject.NULL;
            }
            case "network.close" -> {
                NetworkResource resource = lookup(
                        input.getJSONObject("resource"),
                        "network",
                        NetworkResource.class);
                // Clears the socket so later sends on this reference return false, while the
                // reference itself stays registered until release.
                resource.closeSocket(reason(input), true);
                yield JSONObject.NULL;
            }
            default -> throw new IllegalStateException(
                    "OVXN live resource operation is unsupported");
        };
    }

    @Override
    public boolean release(JSONObject reference) throws JSONException {
        assertOwnerThread();
        Resource resource = lookup(reference, reference.getString("type"),
                Resource.class);
        // Two-argument remove only removes while the id still maps to this same object.
        if (!resources.remove(resource.id(), resource)) {
            return false;
        }
        // Removal happens before release, so callbacks already posted find the resource missing
        // and skip delivery.
        resource.release();
        return true;
    }

    @Override
    public boolean sendBinary(JSONObject reference, byte[] bytes)
            throws JSONException {
        assertOwnerThread();
        require(bytes != null && bytes.length > 0
                && bytes.length <= MAX_BINARY_BYTES,
                "OVXN live resource binary payload is invalid");
        Resource resource = lookup(reference, reference.getString("type"),
                Resource.class);
        // The host keeps its own copy, so the caller may reuse its array once this returns.
        return resource.sendBinary(Arrays.copyOf(bytes, bytes.length));
    }

    @Override
    public void close() {
        assertOwnerThread();
        if (!accepting) {
            return;
        }
        accepting = false;
        RuntimeException failure = null;
        // Released from a snapshot, so the map is not iterated while it is being changed.
        Resource[] values = resources.values().toArray(Resource[]::new);
        for (Resource resource : values) {
            try {
                resource.release();
            } catch (RuntimeException error) {
                if (failure == null) {
                    failure = error;
                } else {
                    failure.addSuppressed(error);
                }
            }
        }
        resources.clear();
        // Cancels in-flight calls, drops pooled connections and stops the dispatcher threads; a
        // later network open would build a fresh client, but invoke already refuses after close.
        if (webSocketClient != null) {
            webSocketClient.dispatcher().cancelAll();
            webSocketClient.connectionPool().evictAll();
            webSocketClient.dispatcher().executorService().shutdown();
            webSocketClient = null;
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Enforces the budget and rejects a second resource under an existing id.
     */
    private <T extends Resource> T add(T resource) {
        require(resources.size() < MAX_RESOURCES,
                "OVXN live resource budget exhausted");
        require(resources.put(resource.id(), resource) == null,
                "OVXN duplicate live resource id");
        return resource;
    }

    private JSONObject newRef(JSONObject request, String type)
            throws JSONException {
        // Pre-increment makes the first id end in 1.
        String id = type + "-" + (++nextResourceId);
        // generation is always 1 and releaseToken a fresh random UUID, so a reference can only be
        // reproduced by keeping the returned copy. ownerScopeId and ownerGeneration are copied
        // from the request, whose ownerGeneration must be a positive integer.
        return new JSONObject()
                .put("type", type)
                .put("id", id)
                .put("generation", 1)
                .put("ownerScopeId", request.getString("ownerScopeId"))
                .put("ownerGeneration",
                        positiveInt(request, "ownerGeneration"))
                .put("releaseToken", UUID.randomUUID().toString());
    }

    /**
     * Resolves a reference in four steps: find by id, compare the whole canonical reference, check
     * the stored type string, then check the Java class. Any mismatch, including an old
     * releaseToken or a reference to an already released resource, throws.
     */
    private <T extends Resource> T lookup(JSONObject reference, String type,
            Class<T> resourceType) throws JSONException {
        Resource resource = resources.get(reference.getString("id"));
        require(resource != null && resource.matches(reference)
                && resource.reference.getString("type").equals(type)
                && resourceType.isInstance(resource),
                "OVXN live resource is stale or has the wrong type");
        return resourceType.cast(resource);
    }

    /**
     * May be called from any thread.
     */
    private void deliverEvent(Resource resource, String name,
            JSONObject payload) {
        // The sequence is taken on the calling thread, so events are numbered in the order they
        // were raised. If post refuses, that number is simply skipped.
        int sequence = resource.nextEventSequence.getAndIncrement();
        post(resource, () -> {
            try {
                // eventId joins the id and the sequence, for example microphone-1:event:3.
                JSONObject event = object(
                        "schemaVersion",
                        "ovxn.capability-resource-event/1",
                        "eventId",
                        resource.id() + ":event:" + sequence,
                        "resource", resource.ref(),
                        "sequence", sequence,
                        "name", name,
                        "payload", payload);
                JSONObject receipt = owner.deliverLiveResourceEvent(event);
                notifyTransactionChanged(receipt);
                // A receipt other than accepted is only logged; the event is not retried.
                if (!"accepted".equals(receipt.optString("state"))) {
                    Log.w(TAG, "OVXN live resource event was not accepted: state="
                            + receipt.optString("state")
                            + " name=" + name
                            + " resource=" + resource.id());
                }
            } catch (RuntimeException | JSONException error) {
                Log.w(TAG, "OVXN live resource event delivery failed", error);
            }
        });
    }

    /**
     * Called from audio and network threads. Frames that are empty or over 262,144 bytes are
     * dropped silently.
     */
    private void deliverBinary(Resource resource, byte[] bytes) {
        if (bytes.length == 0 || bytes.length > MAX_BINARY_BYTES) {
            return;
        }
        // Counts this frame in before posting. A ninth pending frame is undone and dropped, and
        // only the first drop since the last completed delivery raises a backpressure event.
        if (resource.pendingIngress.incrementAndGet() > MAX_PENDING_INGRESS) {
            resource.pendingIngress.decrementAndGet();
            if (resource.ingressOverflow.compareAndSet(false, true)) {
                deliverEvent(resource, "backpressure", new JSONObject());
            }
            return;
        }
        // Binary sequences are separate from event sequences and count only frames accepted past
        // the limit.
        int sequence = resource.nextBinarySequence.getAndIncrement();
        // The microphone worker refills the same array for every frame, so a copy must be posted.
        byte[] owned = Arrays.copyOf(bytes, bytes.length);
        boolean posted = ownerHandler.post(() -> {
            // The resource may have been released or closed between posting and running; the
            // counter is still returned.
            if (!accepting || resource.released.get()
                    || resources.get(resource.id()) != resource) {
                resource.pendingIngress.decrementAndGet();
                return;
            }
            try {
                JSONObject receipt = owner.deliverLiveResourceBinary(
                        resource.ref(), sequence, owned);
                notifyTransactionChanged(receipt);
                if (!receipt.getString("state").equals("accepted")) {
                    Log.w(TAG, "OVXN live resource binary was not accepted: "
                            + receipt);
                }
            } catch (RuntimeException | JSONException error) {
                Log.w(TAG, "OVXN live resource binary delivery failed", error);
            } finally {
                resource.pendingIngress.decrementAndGet();
                resource.ingressOverflow.set(false);
            }
        });
        // A refused post never runs its lambda, so the slot is returned here.
        if (!posted) {
            Log.w(TAG, "OVXN owner queue rejected live resource binary");
            resource.pendingIngress.decrementAndGet();
        }
    }

    /**
     * getBoolean throws if the field is missing; callers catch and log that.
     */
    private void notifyTransactionChanged(JSONObject receipt)
            throws JSONException {
        if (receipt.getBoolean("transactionChanged")) {
            transactionChanged.run();
        }
    }

    /**
     * Checks twice: once before posting to avoid queuing after release, and again when the task
     * runs, because release or close may happen in between. Returns whether the handler accepted
     * the task, not whether the action ran.
     */
    private boolean post(Resource resource, Runnable action) {
        if (!accepting || resource.released.get()) {
            return false;
        }
        boolean posted = ownerHandler.post(() -> {
            if (accepting && !resource.released.get()
                    && resources.get(resource.id()) == resource) {
                action.run();
            }
        });
        if (!posted) {
            Log.w(TAG, "OVXN owner queue rejected live resource callback");
        }
        return posted;
    }

    private static void exactAudioFormat(JSONObject input, int sampleRate)
            throws JSONException {
        // Exactly three keys, so an extra field such as bitDepth is rejected even when the three
        // required values match.
        require(input.length() == 3
                && positiveInt(input, "sampleRate") == sampleRate
                && positiveInt(input, "channels") == 1
                && input.getString("format").equals("pcm16le"),
                "OVXN PCM format is unsupported");
    }

    /**
     * Reasons are 1 to 256 characters.
     */
    private static String reason(JSONObject input) throws JSONException {
        return bounded(input.getString("reason"), 256, "resource reason");
    }

    private static String bounded(String value, int maxLength, String name) {
        require(value != null && !value.isEmpty()
                && value.length() <= maxLength, "OVXN " + name + " is invalid");
        return value;
    }

    /**
     * Accepts a JSON number with an integral value from 1 to Integer.MAX_VALUE. The double check
     * rejects fractions: 2.5 gives longValue 2 but doubleValue 2.5, so it fails, while 3.0 passes
     * as 3. A string such as "7" fails the instanceof check.
     */
    private static int positiveInt(JSONObject value, String key)
            throws JSONException {
        Object raw = value.get(key);
        require(raw instanceof Number, "OVXN integer is invalid: " + key);
        long number = ((Number) raw).longValue();
        require(number > 0 && number <= Integer.MAX_VALUE
                && ((Number) raw).doubleValue() == number,
                "OVXN integer is invalid: " + key);
        return (int) number;
    }

    /**
     * Keeps failure reasons in disconnected events to at most 512 characters.
     */
    private static String boundedMessage(Throwable error) {
        String value = error == null ? "unknown" : error.toString();
        return value.length() <= 512 ? value : value.substring(0, 512);
    }

    /**
     * One client is shared by every network resource; it pings every 15 seconds and retries failed
     * connections.
     */
    private OkHttpClient networkClient() {
        assertOwnerThread();
        if (webSocketClient == null) {
            webSocketClient = new OkHttpClient.Builder()
                    .pingInterval(15, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        return webSocketClient;
    }

    /**
     * Takes alternating keys and values; an odd count fails. A value JSONObject rejects, such as a
     * NaN double, becomes an IllegalStateException.
     */
    private static JSONObject object(Object... entries) {
        require(entries.length % 2 == 0,
                "OVXN JSON object entries are invalid");
        JSONObject value = new JSONObject();
        try {
            for (int index = 0; index < entries.length; index += 2) {
                value.put(String.valueOf(entries[index]), entries[index + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalStateException("OVXN JSON object value is invalid",
                    error);
        }
        return value;
    }

    /**
     * Used both to compare references in matches and to serialize control payloads.
     */
    private static String canonical(JSONObject value) {
        try {
            return CapabilityHost.canonical(value, false);
        } catch (JSONException error) {
            throw new IllegalStateException("OVXN JSON value is invalid", error);
        }
    }

    /**
     * Waits up to one second. Joining the current thread is skipped because it would never finish.
     */
    private static void join(Thread worker) {
        if (worker == null || worker == Thread.currentThread()) {
            return;
        }
        try {
            worker.join(1_000);
        } catch (InterruptedException error) {
            // The interrupt flag is restored before the wait is turned into an
            // IllegalStateException.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("OVXN audio worker stop was interrupted",
                    error);
        }
        // A worker still alive after the wait makes stop throw; the caller then skips the release
        // that would have followed the join.
        require(!worker.isAlive(), "OVXN audio worker did not stop");
    }

    private void assertOwnerThread() {
        require(Thread.currentThread() == ownerThread,
                "OVXN live resource host used from wrong thread");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Base of all three kinds. The flags and counters are atomics because worker and OkHttp
     * threads read and update them while the owner thread releases the resource.
     */
    private abstract class Resource {

        /**
         * The reference returned at open; it is never handed out directly, only through ref
         * copies.
         */
        final JSONObject reference;

        final AtomicBoolean released = new AtomicBoolean();

        /**
         * Event and binary sequences both start at 1 and advance independently.
         */
        final AtomicInteger nextEventSequence = new AtomicInteger(1);

        final AtomicInteger nextBinarySequence = new AtomicInteger(1);

        /**
         * Frames posted by deliverBinary and not yet finished.
         */
        final AtomicInteger pendingIngress = new AtomicInteger();

        /**
         * Set when a frame is dropped for overflow so only one backpressure event is raised until
         * a delivery completes.
         */
        final AtomicBoolean ingressOverflow = new AtomicBoolean();

        Resource(JSONObject reference) {
            this.reference = reference;
        }

        final String id() {
            // optString yields an empty string if the id is missing, though newRef always sets
            // one.
            return reference.optString("id");
        }

        final JSONObject ref() {
            // Round-trips through text to give a deep copy, so callers cannot change the stored
            // reference or its nested values.
            try {
                return new JSONObject(reference.toString());
            } catch (JSONException error) {
                throw new IllegalStateException("OVXN live resource reference is invalid",
                        error);
            }
        }

        /**
         * Compares the whole canonical form, so every field, including releaseToken and
         * ownerGeneration, must match.
         */
        final boolean matches(JSONObject candidate) {
            return canonical(reference).equals(canonical(candidate));
        }

        /**
         * Default for resources that cannot take outbound binary; the microphone relies on it.
         */
        boolean sendBinary(byte[] bytes) {
            return false;
        }

        /**
         * The compare-and-set lets onRelease run at most once, whether reached through release or
         * close.
         */
        final void release() {
            if (!released.compareAndSet(false, true)) {
                return;
            }
            onRelease();
        }

        abstract void onRelease();
    }

    /**
     * Captures 16 kHz mono PCM on a dedicated worker thread and passes 640-byte frames to
     * deliverBinary.
     */
    private final class MicrophoneResource extends Resource {

        /**
         * True from a successful start until stop or a read error; the worker loops only while it
         * holds.
         */
        private final AtomicBoolean recording = new AtomicBoolean();

        /**
         * Set on owner thread only; the worker reads audio through its own captured argument.
         */
        private AudioRecord audioRecord;

        private Thread worker;

        MicrophoneResource(JSONObject reference) {
            super(reference);
        }

        void start(int streamId, int generation) {
            // The compare-and-set claims recording before any setup, so a second start fails until
            // stop or a read error clears it.
            require(!released.get() && recording.compareAndSet(false, true),
                    "OVXN microphone is already recording");
            AudioRecord created = null;
            try {
                // A worker that ended on a read error left its record; it is released first.
                AudioRecord ended = audioRecord;
                if (ended != null) {
                    join(worker);
                    ended.release();
                }
                // The permission is checked before any record is built, and a denial still runs
                // the catch, which resets recording.
                require(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED,
                        "OVXN microphone permission is not granted");
                int minimum = AudioRecord.getMinBufferSize(16_000,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                require(minimum > 0, "OVXN microphone buffer is unavailable");
                // Voice recognition source, 16-bit mono at 16 kHz, buffer at least four frames: 4
                // × 640 = 2,560 bytes, about 80 ms, or the device minimum if larger.
                created = new AudioRecord.Builder()
                        .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(16_000)
                                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                .build())
                        .setBufferSizeInBytes(Math.max(minimum,
                                MICROPHONE_FRAME_BYTES * 4))
                        .build();
                require(created.getState() == AudioRecord.STATE_INITIALIZED,
                        "OVXN microphone failed to initialize");
                // Stored before starting so a later stop can find the record; the catch clears it
                // again on failure.
                audioRecord = created;
                created.startRecording();
                require(created.getRecordingState()
                        == AudioRecord.RECORDSTATE_RECORDING,
                        "OVXN microphone failed to start");
                AudioRecord active = created;
                worker = new Thread(() -> capture(active),
                        "ovxn-microphone-" + id());
                worker.start();
                // Raised only after the worker is running; streamId and generation are echoed from
                // the caller for matching the stream.
                deliverEvent(this, "started", object(
                        "streamId", streamId,
                        "generation", generation,
                        "sampleRate", 16_000));
            } catch (RuntimeException error) {
                // Undoes the claim and frees a partly set up record so the microphone can be
                // started again.
                recording.set(false);
                audioRecord = null;
                if (created != null) {
                    created.release();
                }
                throw error;
            }
        }

        /**
         * Runs on the worker thread. Each outer pass fills one whole frame, since a blocking read
         * can return fewer bytes than asked.
         */
        private void capture(AudioRecord audio) {
            byte[] frame = new byte[MICROPHONE_FRAME_BYTES];
            while (recording.get() && !released.get()) {
                int offset = 0;
                // Both flags are rechecked between partial reads so stop or release ends the fill
                // early.
                while (offset < frame.length && recording.get()
                        && !released.get()) {
                    int read = audio.read(frame, offset,
                            frame.length - offset,
                            AudioRecord.READ_BLOCKING);
                    // Zero or a negative error code ends capture; the error event is skipped when
                    // stop has already cleared recording, since its stop is what made the read
                    // fail.
                    if (read <= 0) {
                        if (recording.get()) {
                            deliverEvent(this, "error", object(
                                    "code", "audio-record-read",
                                    "nativeCode", read));
                        }
                        // Clearing recording here means a later stop sees wasRecording false and
                        // emits no stopped event; the record stays in audioRecord for start to
                        // release.
                        recording.set(false);
                        break;
                    }
                    offset += read;
                }
                // A frame cut short by stop or error is discarded rather than sent.
                if (offset == frame.length) {
                    deliverBinary(this, frame);
                }
            }
        }

        /**
         * Order matters: recording is cleared first so the worker exits, the record is stopped so
         * a blocking read returns, the worker is joined, and only then is the record released so
         * the worker is never reading a released record.
         */
        void stop(String reason, boolean emit) {
            boolean wasRecording = recording.getAndSet(false);
            AudioRecord audio = audioRecord;
            audioRecord = null;
            if (audio != null) {
                try {
                    if (audio.getRecordingState()
                            == AudioRecord.RECORDSTATE_RECORDING) {
                        audio.stop();
                    }
                } catch (IllegalStateException error) {
                    Log.w(TAG, "OVXN microphone stop failed", error);
                }
            }
            join(worker);
            worker = null;
            if (audio != null) {
                audio.release();
            }
            // No event is emitted when capture had already ended, for example after a read error.
            if (emit && wasRecording) {
                deliverEvent(this, "stopped", object("reason", reason));
            }
        }

        @Override
        void onRelease() {
            // Release stops silently; the owner gets no stopped event for a released microphone.
            stop("released", false);
        }
    }

    /**
     * Plays 24 kHz mono PCM chunks pushed through sendBinary, queued for a worker thread that
     * writes them to a streaming track.
     */
    private final class PlaybackResource extends Resource {

        private final AtomicBoolean playing = new AtomicBoolean();

        /**
         * Holds at most eight chunks; a full queue makes sendBinary return false rather than block
         * the owner thread.
         */
        private final ArrayBlockingQueue<byte[]> queue =
                new ArrayBlockingQueue<>(8);

        private AudioTrack audioTrack;

        private Thread worker;

        PlaybackResource(JSONObject reference) {
            super(reference);
        }

        void start(int streamId, int generation) {
            // Claims playing before setup, so a second start fails until stop or a write error
            // clears it.
            require(!released.get() && playing.compareAndSet(false, true),
                    "OVXN playback is already active");
            AudioTrack created = null;
            try {
                // A worker that ended on a short write left its track; it is released first.
                AudioTrack ended = audioTrack;
                if (ended != null) {
                    join(worker);
                    ended.release();
                }
                int minimum = AudioTrack.getMinBufferSize(24_000,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                require(minimum > 0, "OVXN playback buffer is unavailable");
                // Assistant speech usage, 16-bit mono at 24 kHz, buffer at least 9,600 bytes:
                // 4,800 samples, 200 ms, or the device minimum if larger.
                created = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(24_000)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .setBufferSizeInBytes(Math.max(minimum, 9_600))
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                require(created.getState()
                        == AudioTrack.STATE_INITIALIZED,
                        "OVXN playback failed to initialize");
                audioTrack = created;
                // The track starts before the worker exists; it plays silence until the first
                // chunk is written.
                created.play();
                AudioTrack active = created;
                worker = new Thread(() -> play(active),
                        "ovxn-playback-" + id());
                worker.start();
                deliverEvent(this, "started", object(
                        "streamId", streamId,
                        "generation", generation,
                        "sampleRate", 24_000));
            } catch (RuntimeException error) {
                // Undoes the claim and frees the partly built track so playback can be started
                // again.
                playing.set(false);
                audioTrack = null;
                if (created != null) {
                    created.release();
                }
                throw error;
            }
        }

        /**
         * Runs on the worker thread. The 100 ms poll timeout bounds how long the loop takes to
         * notice that playing or released changed.
         */
        private void play(AudioTrack track) {
            while (playing.get() && !released.get()) {
                try {
                    byte[] bytes = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (bytes == null) {
                        continue;
                    }
                    int written = track.write(bytes, 0, bytes.length,
                            AudioTrack.WRITE_BLOCKING);
                    // A short or negative write ends playback after reporting the native code. One
                    // cut short by stop, which has already cleared playing, is expected.
                    if (written != bytes.length && playing.get()) {
                        deliverEvent(this, "error", object(
                                "code", "audio-track-write",
                                "nativeCode", written));
                        playing.set(false);
                    }
                } catch (InterruptedException error) {
                    // Interruption comes from stop and ends the worker at once, with the interrupt
                    // flag kept.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        @Override
        boolean sendBinary(byte[] bytes) {
            // Refuses when not playing, when the length is odd and so not whole 16-bit samples, or
            // when the queue is full. A 4,800-byte chunk is 2,400 samples, 100 ms at 24 kHz.
            return !released.get() && playing.get() && bytes.length % 2 == 0
                    && queue.offer(bytes);
        }

        /**
         * Passing emit false, as release does, suppresses the stopped event; with true it fires
         * only if playback was active.
         */
        void stop(String reason, boolean emit) {
            boolean wasPlaying = playing.getAndSet(false);
            // Queued chunks are dropped, the track is paused so that a blocking write returns, then
            // the worker is interrupted to wake it from poll. The track is flushed and released
            // only after join, so the worker is not writing to it then.
            queue.clear();
            AudioTrack track = audioTrack;
            audioTrack = null;
            if (track != null) {
                try {
                    track.pause();
                } catch (IllegalStateException error) {
                    Log.w(TAG, "OVXN playback pause failed", error);
                }
            }
            // Interrupted through a local copy so the same thread is then joined.
            Thread activeWorker = worker;
            if (activeWorker != null) {
                activeWorker.interrupt();
            }
            join(activeWorker);
            worker = null;
            if (track != null) {
                try {
                    track.flush();
                    track.stop();
                } catch (IllegalStateException error) {
                    Log.w(TAG, "OVXN playback stop failed", error);
                }
                track.release();
            }
            // No event when playback had already ended on a write error.
            if (emit && wasPlaying) {
                deliverEvent(this, "stopped", object("reason", reason));
            }
        }

        @Override
        void onRelease() {
            // Release stops silently; the owner gets no stopped event for released playback.
            stop("released", false);
        }
    }

    /**
     * Wraps one WebSocket: text messages become control events, binary messages become ingress
     * frames, and outbound sends go straight to the socket.
     */
    private final class NetworkResource extends Resource {

        private final String url;

        private final String protocol;

        /**
         * True between onOpen and a close or failure; closeSocket uses it to decide whether to
         * report a disconnect.
         */
        private final AtomicBoolean connected = new AtomicBoolean();

        /**
         * Claimed by whichever path reports a disconnect first, so at most one disconnected event
         * is raised per resource.
         */
        private final AtomicBoolean terminalEvent = new AtomicBoolean();

        /**
         * Written and read on the owner thread; closeSocket clears it so later sends return false.
         */
        private WebSocket socket;

        NetworkResource(JSONObject reference, String url, String protocol) {
            super(reference);
            this.url = url;
            this.protocol = protocol;
        }

        /**
         * Starts an asynchronous connect; the listener methods run on OkHttp threads and reach the
         * owner only through deliverEvent and deliverBinary.
         */
        void open() {
            Request request = new Request.Builder().url(url).build();
            socket = networkClient().newWebSocket(request,
                    new WebSocketListener() {
                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    // A connect that completes after release is cancelled and not reported.
                    if (released.get()) {
                        webSocket.cancel();
                        return;
                    }
                    connected.set(true);
                    deliverEvent(NetworkResource.this, "connected",
                            object("protocol", protocol));
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    try {
                        deliverEvent(NetworkResource.this, "control", object(
                                "value", new JSONObject(text)));
                    } catch (JSONException error) {
                        deliverEvent(NetworkResource.this, "error", object(
                                "code", "invalid-control-json"));
                    }
                }

                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    deliverBinary(NetworkResource.this, bytes.toByteArray());
                }

                @Override
                public void onClosed(WebSocket webSocket, int code,
                                     String reason) {
                    // A close that closeSocket already reported finds terminalEvent taken and adds
                    // no second event.
                    connected.set(false);
                    if (terminalEvent.compareAndSet(false, true)) {
                        deliverEvent(NetworkResource.this, "disconnected",
                                object("code", code, "reason", reason));
                    }
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable error,
                                      Response response) {
                    connected.set(false);
                    // Failures after release are not reported; the code is 0 when the failure
                    // carries no HTTP response.
                    if (terminalEvent.compareAndSet(false, true)
                            && !released.get()) {
                        deliverEvent(NetworkResource.this, "disconnected",
                                object("code", response == null
                                                ? 0
                                                : response.code(),
                                        "reason", boundedMessage(error)));
                    }
                }
            });
        }

        /**
         * The payload is sent as its canonical string; the result is false when released, closed
         * or refused by OkHttp.
         */
        boolean sendControl(JSONObject payload) {
            WebSocket current = socket;
            return !released.get() && current != null
                    && current.send(canonical(payload));
        }

        @Override
        boolean sendBinary(byte[] bytes) {
            WebSocket current = socket;
            return !released.get() && current != null
                    && current.send(ByteString.of(bytes));
        }

        /**
         * Clears the socket before closing so no further sends reach it, then closes with normal
         * code 1000.
         */
        void closeSocket(String reason, boolean emit) {
            WebSocket current = socket;
            socket = null;
            boolean wasConnected = connected.getAndSet(false);
            // close returns false when the socket is already closing or closed. It is then
            // cancelled to drop it outright.
            // A close frame holds at most 123 bytes of reason, so a longer one is not sent.
            if (current != null && !current.close(1_000,
                    ByteString.encodeUtf8(reason).size() <= 123 ? reason : null)) {
                current.cancel();
            }
            // A disconnected event is raised only when the socket had connected and no close or
            // failure has reported first.
            if (emit && wasConnected
                    && terminalEvent.compareAndSet(false, true)) {
                deliverEvent(this, "disconnected", object(
                        "code", 1_000, "reason", reason));
            }
        }

        @Override
        void onRelease() {
            // Release closes with reason released and emits nothing; a later OkHttp close callback
            // may still claim terminalEvent, but post drops it because the resource is released.
            closeSocket("released", false);
        }
    }
}
