package dev.brimevik.shell;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

final class ProjectionHost {

    /**
     * Copies the changed identities into an unmodifiable list, so later edits to the caller's list
     * never show up in a patch.
     */
    static final class Patch {
        final String identity;
        final Pending source;
        final Pending next;
        final List<String> changedNodeIdentities;

        Patch(String identity, Pending source, Pending next, List<String> changedNodeIdentities) {
            this.identity = identity;
            this.source = source;
            this.next = next;
            this.changedNodeIdentities = Collections.unmodifiableList(new ArrayList<>(changedNodeIdentities));
        }
    }

    interface EventSink {
        void dispatch(Pending pending, PlatformEvent event);
    }

    // Loads run on two daemon threads with an eight-entry queue; a rejected
    // submission is reported to the request as an error instead of running
    // on the caller.
    private static final class ImageLoader {
        private static final int MAX_QUEUE = 8;
        private static final int MAX_CACHE_BYTES = 16 * 1024 * 1024;
        private static final int MAX_CACHE_ENTRIES = 32;
        private static final int MIN_CACHE_ENTRY_COST = 512 * 1024;
        private static final long DETACH_GRACE_MS = 32L;
        private final ThreadPoolExecutor executor;
        private final ImageSource source;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(MAX_CACHE_BYTES) {
            @Override
            protected int sizeOf(String ignored, Bitmap value) {
                // Each entry costs at least MIN_CACHE_ENTRY_COST and at most
                // the whole budget, so the cache holds at most 32 entries.
                return Math.max(MIN_CACHE_ENTRY_COST, Math.min(MAX_CACHE_BYTES, value.getAllocationByteCount()));
            }
        };
        private final Map<String, Load> inFlight = new HashMap<>();

        ImageLoader() {
            this((sourceIdentity, load) -> loadImage(sourceIdentity, load));
        }

        ImageLoader(ImageSource source) {
            this.source = source;
            executor = new ThreadPoolExecutor(
                2,
                2,
                0,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(MAX_QUEUE),
                runnable -> {
                    Thread thread = new Thread(runnable, "ovxn-image");
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
        }

        /**
         * Requests for the same source share one Load: a cache hit is served at once, a source
         * already in flight gets the request added, and only otherwise is a new Load submitted.
         * All bookkeeping happens under the loader lock, and results are posted after it is
         * released.
         */
        void load(ImageRequest request) {
            Bitmap hit;
            Throwable failure = null;
            synchronized (this) {
                if (request.cancelled) return;
                hit = cache.get(request.sourceIdentity);
                if (hit == null) {
                    Load active = inFlight.get(request.sourceIdentity);
                    if (active == null) {
                        Load created = new Load(request.sourceIdentity);
                        // attach refuses a cancelled request, so a request cancelled after the
                        // check above never joins a load.
                        if (!request.attach(created)) {
                            return;
                        }
                        created.requests.add(request);
                        inFlight.put(request.sourceIdentity, created);
                        try {
                            created.future = executor.submit(created);
                        } catch (RejectedExecutionException error) {
                            inFlight.remove(request.sourceIdentity);
                            created.requests.clear();
                            request.clear(created);
                            failure = new IllegalStateException(
                                    "OVXN image loader queue is saturated", error);
                        }
                    } else if (request.attach(active)) {
                        active.requests.add(request);
                    }
                }
            }
            if (hit != null) request.post(hit, null);
            else if (failure != null) request.post(null, failure);
        }

        /**
         * Only the last request leaving a Load that is still the registered one for its source
         * schedules cancellation. A request that was already removed, or a Load already replaced
         * or completed, is left alone.
         */
        void cancel(Load load, ImageRequest request) {
            synchronized (this) {
                if (!load.requests.remove(request)
                        || !load.requests.isEmpty()
                        || inFlight.get(load.sourceIdentity) != load) {
                    return;
                }
            }
            // Wait a short grace period so a new request for the same source
            // can join the in-flight load before it is cancelled.
            mainHandler.postDelayed(() -> cancelIfIdle(load), DETACH_GRACE_MS);
        }

        /**
         * Checks again after the grace delay, since a request may have joined or the load may have
         * completed meanwhile. Removing the entry here is what lets a queued Load be cancelled
         * before it runs: complete is then never called, so nothing else would remove it.
         */
        private void cancelIfIdle(Load load) {
            synchronized (this) {
                if (!load.requests.isEmpty() || inFlight.get(load.sourceIdentity) != load) return;
                inFlight.remove(load.sourceIdentity);
            }
            // Runs outside the lock because disconnecting the connection and cancelling the future
            // can take time.
            load.cancel();
        }

        private void complete(Load load, Bitmap bitmap, Throwable failure) {
            List<ImageRequest> delivered;
            synchronized (this) {
                // Removes the entry only if it still maps to this Load, since a cancelled Load may
                // already have been replaced by a newer one for the same source.
                Load active = inFlight.get(load.sourceIdentity);
                if (active == load) inFlight.remove(load.sourceIdentity);
                delivered = new ArrayList<>(load.requests);
                load.requests.clear();
                // Unlinks each request from this finished Load so a later cancel on that request
                // does not target it.
                for (ImageRequest request : delivered) request.clear(load);
                // Results of cancelled loads are never cached or delivered.
                if (!load.cancelled && bitmap != null) cache.put(load.sourceIdentity, bitmap);
            }
            if (load.cancelled) return;
            for (ImageRequest request : delivered) request.post(bitmap, failure);
        }

        private final class Load implements Runnable {
            final String sourceIdentity;
            final List<ImageRequest> requests = new ArrayList<>();
            volatile HttpURLConnection connection;
            volatile Future<?> future;
            volatile boolean cancelled;

            Load(String sourceIdentity) {
                this.sourceIdentity = sourceIdentity;
            }

            /**
             * Catches every Throwable so each run ends in complete and its in-flight entry is
             * removed.
             */
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable failure = null;
                try {
                    bitmap = ImageLoader.this.source.load(sourceIdentity, this);
                } catch (Throwable error) {
                    failure = error;
                }
                complete(this, bitmap, failure);
            }

            /**
             * Sets the flag first so a source polling load.cancelled stops. Then it disconnects
             * any open connection to unblock I/O and interrupts the worker, or keeps a queued Load
             * from starting.
             */
            void cancel() {
                cancelled = true;
                HttpURLConnection active = connection;
                if (active != null) active.disconnect();
                Future<?> submitted = future;
                if (submitted != null) submitted.cancel(true);
            }
        }
    }

    private interface ImageSource {
        Bitmap load(String sourceIdentity, ImageLoader.Load load) throws Exception;
    }

    private static final class ImageRequest implements View.OnAttachStateChangeListener {
        final ImageLoader loader;
        final String sourceIdentity;
        final String projectionIdentity;
        final int projectionRevision;
        /**
         * These fields are volatile because the UI thread writes them while loader threads read
         * them in post and attach.
         */
        private volatile ImageView image;
        private volatile Pending pending;
        private volatile Node node;
        private volatile EventSink events;
        private volatile ImageLoader.Load load;
        private boolean started;
        private volatile boolean cancelled;

        ImageRequest(
                ImageLoader loader,
                ImageView image,
                Pending pending,
                Node node,
                EventSink events) {
            this.loader = loader;
            this.sourceIdentity = node.imageUri;
            // Without a Pending the request uses a fixed probe identity and revision 0.
            this.projectionIdentity = pending == null ? "projection:probe" : pending.projectionIdentity;
            this.projectionRevision = pending == null ? 0 : pending.interactionPlan.projectionRevision;
            this.image = image;
            this.pending = pending;
            this.node = node;
            this.events = events;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            if (view == image) start();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            if (view == image) cancel();
        }

        void start() {
            if (cancelled || started) return;
            started = true;
            loader.load(this);
        }

        boolean attach(ImageLoader.Load activeLoad) {
            if (cancelled) return false;
            load = activeLoad;
            return true;
        }

        void rebind(Pending nextPending, Node nextNode, EventSink nextEvents) {
            // A retained request may only be rebound to the same source; a changed source must go
            // through replacement in OwnerImageView.bind.
            require(!cancelled && sourceIdentity.equals(nextNode.imageUri),
                    "OVXN retained Image source binding is invalid");
            pending = nextPending;
            node = nextNode;
            events = nextEvents;
        }

        void clear(ImageLoader.Load expected) {
            if (load == expected) load = null;
        }

        /**
         * Sets cancelled before dropping references so a concurrent post or attach refuses the
         * request. Releasing the view and projection state keeps a finished or shared Load from
         * holding them.
         */
        void cancel() {
            if (cancelled) return;
            cancelled = true;
            ImageLoader.Load activeLoad = load;
            load = null;
            image = null;
            pending = null;
            node = null;
            events = null;
            if (activeLoad != null) loader.cancel(activeLoad, this);
        }

        /**
         * Called from a loader thread; the hop onto the view's thread goes through View.post.
         */
        void post(Bitmap bitmap, Throwable failure) {
            ImageView target = image;
            if (cancelled || target == null) return;
            target.post(() -> deliver(bitmap, failure));
        }

        private void deliver(Bitmap bitmap, Throwable failure) {
            ImageView target = image;
            Pending targetPending = pending;
            Node targetNode = node;
            EventSink targetEvents = events;
            // Delivery is dropped if the view has since been bound to another request (its tag
            // changed), has been detached, or this request was cancelled while the post was
            // queued.
            if (cancelled
                    || target == null
                    || targetPending == null
                    || targetNode == null
                    || targetEvents == null
                    || target.getTag() != this
                    || !target.isAttachedToWindow()) return;
            // The bitmap is applied even when no imageLoad event is accepted for the node.
            if (bitmap != null) {
                applyImageBitmap(target, targetNode, bitmap);
            }
            String type = failure == null ? "imageLoad" : "imageError";
            if (!acceptsEvent(targetPending, targetNode.identity, type)) return;
            if (failure == null) {
                targetEvents.dispatch(targetPending, PlatformEvent.image(
                        targetNode.identity, type, targetNode.imageUri, bitmap.getWidth(), bitmap.getHeight()));
                return;
            }
            // The failure reason falls back to the exception's simple class name and is capped at
            // 512 characters.
            String reason = failure.getMessage();
            if (reason == null || reason.isEmpty()) reason = failure.getClass().getSimpleName();
            if (reason.length() > 512) reason = reason.substring(0, 512);
            targetEvents.dispatch(targetPending, PlatformEvent.image(targetNode.identity, type, reason, 0, 0));
        }
    }

    private static final class OwnerImageView extends ImageView {
        private ImageRequest request;

        OwnerImageView(Context context) {
            super(context);
        }

        /**
         * The same source keeps the existing request and only updates its projection, so no reload
         * occurs. A new source cancels the old request and clears the drawable, so the old image
         * never shows. It also tags the view with the replacement so stale deliveries are
         * rejected.
         */
        void bind(Pending pending, Node node, EventSink events) {
            ImageRequest existing = request;
            if (existing != null && !existing.cancelled
                    && existing.sourceIdentity.equals(node.imageUri)) {
                existing.rebind(pending, node, events);
                return;
            }
            if (existing != null) {
                removeOnAttachStateChangeListener(existing);
                existing.cancel();
            }
            setImageDrawable(null);
            ImageRequest replacement = new ImageRequest(IMAGE_LOADER, this, pending, node, events);
            request = replacement;
            setTag(replacement);
            addOnAttachStateChangeListener(replacement);
            // A detached view starts loading only when the attach listener fires.
            if (isAttachedToWindow()) replacement.start();
        }
    }

    static final class ImageLifecycleProbe {
        private static final String SOURCE = "https://image.ovxn.test/shared";
        private static final String BLOCKED = "https://image.ovxn.test/blocked";
        private final Context context;
        private final ImageLoader loader;
        private final CountDownLatch sharedStarted = new CountDownLatch(1);
        private final CountDownLatch releaseShared = new CountDownLatch(1);
        private final CountDownLatch blockedStarted = new CountDownLatch(1);
        private final AtomicInteger loads = new AtomicInteger();
        private ImageRequest first;
        private ImageRequest second;

        ImageLifecycleProbe(Context context) {
            this.context = context;
            // The blocked source spins until its Load is cancelled. The shared source waits for
            // the probe to release it, so coalescing can be observed while the load is in flight.
            this.loader = new ImageLoader((sourceIdentity, load) -> {
                loads.incrementAndGet();
                if (sourceIdentity.equals(BLOCKED)) {
                    blockedStarted.countDown();
                    while (!load.cancelled) Thread.sleep(10L);
                    throw new InterruptedException("OVXN image probe cancelled");
                }
                sharedStarted.countDown();
                awaitProbe(releaseShared, "OVXN image probe did not release shared source");
                if (load.cancelled) throw new InterruptedException("OVXN image probe cancelled");
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            });
        }

        void begin() {
            require(Looper.myLooper() == Looper.getMainLooper(),
                    "OVXN image lifecycle probe must start on the UI thread");
            // This view is never attached, so these binds exercise rebind and replacement without
            // starting any load.
            OwnerImageView replaceable = new OwnerImageView(context);
            Node detachedNode = node(SOURCE);
            replaceable.bind(null, detachedNode, null);
            ImageRequest detachedRequest = replaceable.request;
            Node sameNode = node(SOURCE);
            replaceable.bind(null, sameNode, null);
            require(replaceable.request == detachedRequest && replaceable.request.node == sameNode,
                    "OVXN retained Image did not rebind the current projection");
            replaceable.bind(null, node(BLOCKED), null);
            require(detachedRequest.cancelled && replaceable.request != detachedRequest,
                    "OVXN retained Image did not replace a changed source");
            first = request(SOURCE);
            second = request(SOURCE);
            first.start();
            second.start();
        }

        /**
         * Must run off the main thread: cancelIfIdle is posted to the main looper, so waiting here
         * on that thread would block the cancellation it checks for.
         */
        void await() {
            try {
                awaitProbe(sharedStarted, "OVXN shared image source did not start");
                require(loads.get() == 1 && loader.inFlight.size() == 1,
                        "OVXN same image source was not coalesced");
                // The second request still holds the shared Load, so cancelling the first must not
                // cancel the load.
                first.cancel();
                require(first.image == null && first.pending == null && first.node == null,
                        "OVXN cancelled image request retained projection state");
                releaseShared.countDown();
                // Polls up to one second for the worker to finish and fill the cache.
                long deadline = SystemClock.elapsedRealtime() + 1_000L;
                while (loader.cache.get(SOURCE) == null
                        && SystemClock.elapsedRealtime() < deadline) {
                    Thread.sleep(10L);
                }
                require(loader.cache.get(SOURCE) != null && loads.get() == 1,
                        "OVXN image result did not populate the exact-source cache");
                ImageRequest cached = request(SOURCE);
                cached.start();
                require(loads.get() == 1, "OVXN cached image source was decoded twice");

                ImageRequest blocked = request(BLOCKED);
                blocked.start();
                awaitProbe(blockedStarted, "OVXN cancellable image source did not start");
                ImageLoader.Load active = blocked.load;
                require(active != null, "OVXN cancellable image source has no active load");
                blocked.cancel();
                deadline = SystemClock.elapsedRealtime() + 1_000L;
                while (!active.cancelled && SystemClock.elapsedRealtime() < deadline) {
                    Thread.sleep(10L);
                }
                require(active.cancelled
                                && active.future != null
                                && active.future.isCancelled()
                                && blocked.image == null
                                && blocked.pending == null
                                && blocked.node == null,
                        "OVXN detached image load was not cancelled and released");
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("OVXN image lifecycle probe was interrupted", error);
            } finally {
                // Stops the probe's own executor, including a load still blocked if a check
                // failed.
                loader.executor.shutdownNow();
            }
        }

        private ImageRequest request(String sourceIdentity) {
            Node source = node(sourceIdentity);
            return new ImageRequest(loader, new ImageView(context), null, source, null);
        }

        private static Node node(String sourceIdentity) {
            Node source = new Node("image", "image", null, 0);
            source.imageUri = sourceIdentity;
            source.resizeMode = "contain";
            return source;
        }
    }

    static final class EventResult {
        final JSONObject value;
        final Patch patch;

        EventResult(JSONObject value, Patch patch) {
            this.value = value;
            this.patch = patch;
        }
    }

    final static class DeviceFacts {
        final int width;
        final int height;
        final int insetTop;
        final int insetRight;
        final int insetBottom;
        final int insetLeft;
        final double density;
        final double fontScale;
        final String typefaceIdentity;

        DeviceFacts(
                int width,
                int height,
                int insetTop,
                int insetRight,
                int insetBottom,
                int insetLeft,
                double density,
                double fontScale,
                String typefaceIdentity) {
            // Width and height must be positive, insets non-negative, and both scales finite and
            // positive. The typeface identity must hold 1 to 256 characters.
            require(width > 0 && height > 0, "OVXN viewport is empty");
            require(insetTop >= 0 && insetRight >= 0 && insetBottom >= 0 && insetLeft >= 0,
                    "OVXN insets are invalid");
            require(Double.isFinite(density) && density > 0
                            && Double.isFinite(fontScale) && fontScale > 0,
                    "OVXN display scale is invalid");
            require(typefaceIdentity != null && !typefaceIdentity.isEmpty()
                            && typefaceIdentity.length() <= 256,
                    "OVXN typeface identity is invalid");
            this.width = width;
            this.height = height;
            this.insetTop = insetTop;
            this.insetRight = insetRight;
            this.insetBottom = insetBottom;
            this.insetLeft = insetLeft;
            this.density = density;
            this.fontScale = fontScale;
            this.typefaceIdentity = typefaceIdentity;
        }

        JSONObject toJson() throws org.json.JSONException {
            return new JSONObject()
                    .put("viewportPx", rectJson(0, 0, width, height))
                    .put(
                            "insetsPx",
                            new JSONObject()
                                    .put("top", insetTop)
                                    .put("right", insetRight)
                                    .put("bottom", insetBottom)
                                    .put("left", insetLeft))
                    .put("density", density)
                    .put("fontScale", fontScale)
                    .put("typefaceIdentity", typefaceIdentity);
        }
    }

    private static final class Font {
        final float size;
        final int lineHeight;
        final int weight;
        final String family;
        final String fontStyle;
        final float letterSpacing;
        final String alignment;

        Font(JSONObject value) throws org.json.JSONException {
            exact(value, "sizePx", "lineHeightPx", "weight", "family", "fontStyle", "letterSpacingPx", "textAlign");
            size = finiteFloat(value, "sizePx");
            // The line height is rounded to whole pixels, for example 19.5 becomes 20, and must
            // still be positive afterwards.
            lineHeight = Math.round(finiteFloat(value, "lineHeightPx"));
            weight = integer(value, "weight");
            family = value.getString("family");
            fontStyle = value.getString("fontStyle");
            letterSpacing = finiteFloat(value, "letterSpacingPx");
            alignment = value.getString("textAlign");
            // Weight must be a multiple of 100 from 100 to 900, for example 400 or 700. Family,
            // style and alignment must come from the fixed sets below.
            require(size > 0
                            && lineHeight > 0
                            && weight >= 100
                            && weight <= 900
                            && weight % 100 == 0
                            && (family.equals("sans-serif")
                                    || family.equals("serif")
                                    || family.equals("monospace"))
                            && (fontStyle.equals("normal") || fontStyle.equals("italic"))
                            && (alignment.equals("start")
                                    || alignment.equals("end")
                                    || alignment.equals("center")
                                    || alignment.equals("justify")),
                    "OVXN text font is invalid");
        }

        Typeface typeface() {
            // The weight and italic overload of Typeface.create needs API level 28 or later.
            Typeface base = Typeface.create(Typeface.create(family, Typeface.NORMAL), weight, fontStyle.equals("italic"));
            return base;
        }
    }

}
