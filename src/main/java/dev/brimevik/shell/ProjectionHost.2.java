package dev.brimevik.shell;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProjectionHost {

    interface EventSink {
        void dispatch(Pending candidate, PlatformEvent event);
    }

    static final class Ready {
        final JSONObject projection;
        final String staticSceneIdentity;
        final boolean animated;

        Ready(JSONObject projection, String staticSceneIdentity, boolean animated) {
            this.projection = projection;
            this.staticSceneIdentity = staticSceneIdentity;
            this.animated = animated;
        }
    }

    static final class Materialized {
        final View root;
        final SurfaceView surface;
        final Map<String, View> views;
        final InteractionHost.Visible interaction;
        final List<ListWindowHost.Candidate> listWindows;
        final EventSink events;

        Materialized(View root, SurfaceView surface, Map<String, View> views,
                InteractionHost.Visible interaction, List<ListWindowHost.Candidate> listWindows,
                EventSink events) {
            this.root = root;
            this.surface = surface;
            // Views and list windows are copied into unmodifiable collections, so later changes to
            // the caller's map or list do not reach this snapshot.
            this.views = Collections.unmodifiableMap(new HashMap<>(views));
            this.interaction = interaction;
            this.listWindows = Collections.unmodifiableList(new ArrayList<>(listWindows));
            this.events = events;
        }
    }

    static final class Patch {
        final String identity;
        final Pending source;
        final Pending next;
        final List<String> changedNodeIdentities;

        Patch(String identity, Pending source, Pending next,
                List<String> changedNodeIdentities) {
            this.identity = identity;
            this.source = source;
            this.next = next;
            // Copied into an unmodifiable list. The order matters, because rollback walks it
            // backwards.
            this.changedNodeIdentities =
                Collections.unmodifiableList(new ArrayList<>(changedNodeIdentities));
        }
    }

    static final class PatchReceipt {
        final Pending pending;
        final Materialized materialized;

        PatchReceipt(Pending pending, Materialized materialized) {
            this.pending = pending;
            this.materialized = materialized;
        }
    }

    private static final class OwnerSwitch extends Switch {
        private EventSink events;
        private Node node;
        private Pending pending;
        private boolean rebinding;

        OwnerSwitch(Context context) {
            super(context);
            // The switch stays controlled: user changes are reverted and reported as events.
            setOnCheckedChangeListener((ignored, checked) -> {
                // The rebinding flag stops this listener from reacting to its own setChecked
                // calls. Without it, the revert would re-enter and could dispatch a second event.
                if (!rebinding && pending != null && node != null && events != null
                    && checked != node.switchValue) {
                    rebinding = true;
                    // Revert before dispatching so the view keeps showing node.switchValue. The
                    // event carries the value the user asked for, not the one shown.
                    setChecked(node.switchValue);
                    rebinding = false;
                    if (ProjectionHost.acceptsEvent(pending, node.identity, "valueChange")) {
                        events.dispatch(pending,
                            PlatformEvent.bool(node.identity, "valueChange", checked));
                    }
                }
            });
        }

        void bind(Pending pending, Node node, EventSink events) {
            this.pending = pending;
            this.node = node;
            this.events = events;
            // Skip setChecked when the state already matches, so a rebind fires no change callback
            // at all.
            if (isChecked() == node.switchValue) {
                return;
            }
            rebinding = true;
            setChecked(node.switchValue);
            rebinding = false;
        }
    }

    static Ready planReady(
        OwnerSession session,
        Pending pending,
        int surfaceGeneration,
        int width,
        int height
    ) throws JSONException {
        require(pending.slotIdentity != null, "OVXN native projection has no surface slot");
        // The surface must be exactly the slot's planned size. A resized surface is rejected, not
        // adapted.
        require(width == pending.slotWidth && height == pending.slotHeight,
            "OVXN surface size does not match the slot");
        // Parsed from a string copy so that adding "surface" does not modify pending.readyInput.
        JSONObject input = new JSONObject(pending.readyInput.toString())
            .put("surface", new JSONObject()
                .put("state", "ready")
                .put("slotIdentity", pending.slotIdentity)
                .put("generation", surfaceGeneration)
                .put("widthPx", width)
                .put("heightPx", height));
        JSONObject projection = session.call(2, input);
        exactProjection(projection);
        JSONObject previous = pending.projection;
        // The ready projection may differ from the pending one only in its impeller section. Every
        // other field must match the pinned plan. Objects and arrays are compared by their
        // serialized text.
        require(
            projection.getString("schemaVersion").equals(previous.getString("schemaVersion"))
                && projection.getString("ownerScopeId").equals(previous.getString("ownerScopeId"))
                && integer(projection, "ownerGeneration")
                    == integer(previous, "ownerGeneration")
                && integer(projection, "projectionRevision")
                    == integer(previous, "projectionRevision")
                && projection.getString("pageRevisionIdentity").equals(
                    previous.getString("pageRevisionIdentity"))
                && integer(projection, "transactionRevision")
                    == integer(previous, "transactionRevision")
                && projection.getString("transactionIdentity").equals(
                    previous.getString("transactionIdentity"))
                && projection.getString("measurementPlanIdentity").equals(
                    previous.getString("measurementPlanIdentity"))
                && nullableString(projection, "reflowPlanIdentity").equals(
                    nullableString(previous, "reflowPlanIdentity"))
                && projection.getString("layoutPlanIdentity").equals(
                    previous.getString("layoutPlanIdentity"))
                && projection.getJSONObject("viewportPx").toString().equals(
                    previous.getJSONObject("viewportPx").toString())
                && projection.getJSONObject("insetsPx").toString().equals(
                    previous.getJSONObject("insetsPx").toString())
                && Double.compare(number(projection, "density"), number(previous, "density")) == 0
                && Double.compare(number(projection, "fontScale"), number(previous, "fontScale")) == 0
                && projection.getString("motionPreference").equals(
                    previous.getString("motionPreference"))
                && projection.getJSONArray("sceneIdentities").toString().equals(
                    previous.getJSONArray("sceneIdentities").toString())
                && projection.getJSONArray("nativeOps").toString().equals(
                    previous.getJSONArray("nativeOps").toString())
                && projection.getJSONObject("interactionPlan").toString().equals(
                    previous.getJSONObject("interactionPlan").toString())
                && projection.getJSONArray("interactionBindings").toString().equals(
                    previous.getJSONArray("interactionBindings").toString()),
            "OVXN ready projection changed the pinned pending plan"
        );
        JSONObject impeller = projection.getJSONObject("impeller");
        exact(impeller, "state", "slotIdentity", "surfaceGeneration",
            "staticSceneOps", "staticSceneIdentity", "animation");
        require(impeller.getString("state").equals("ready")
            && impeller.getString("slotIdentity").equals(pending.slotIdentity)
            && integer(impeller, "surfaceGeneration") == surfaceGeneration,
            "OVXN ready surface binding mismatch");
        String staticIdentity = requireRuntimeIdentity(
            impeller.getString("staticSceneIdentity"));
        JSONArray ops = impeller.getJSONArray("staticSceneOps");
        // The static scene must have between 1 and 64 ops.
        require(ops.length() > 0 && ops.length() <= 64,
            "OVXN Impeller op count is invalid");
        // Animated whenever the animation entry is present and not JSON null.
        return new Ready(projection, staticIdentity, !impeller.isNull("animation"));
    }

    static Materialized materialize(Context context, Pending pending, EventSink events) {
        // Views must be created and measured on the main looper's thread.
        require(Looper.myLooper() == Looper.getMainLooper(),
            "OVXN native candidate must be materialized on the UI thread");
        AndroidTrace trace = pending.trace;
        long started = trace == null ? 0 : trace.startSpan();
        Map<String, View> views = new HashMap<>();
        // Single-element holder so the recursive materializeNode can hand back the SurfaceView it
        // creates.
        SurfaceView[] surface = new SurfaceView[1];
        ArrayList<ListWindowHost.Candidate> listWindows = new ArrayList<>();
        View root = materializeNode(context, pending, pending.root, views, surface,
            events, listWindows);
        if (trace != null) {
            trace.endSpan("android.materialize.views", started);
            started = trace.startSpan();
        }
        root.setLayoutParams(layout(pending.root.frame));
        // Measure and lay out at the root frame's exact size before verifying, because the
        // TextView layouts and baselines checked below exist only after measure.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(pending.root.frame.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(pending.root.frame.height, View.MeasureSpec.EXACTLY)
        );
        root.layout(0, 0, pending.root.frame.width, pending.root.frame.height);
        if (trace != null) {
            trace.endSpan("android.materialize.layout", started);
            started = trace.startSpan();
        }
        for (Map.Entry<String, Metric> entry : pending.metrics.entrySet()) {
            View view = views.get(entry.getKey());
            Node node = findNode(pending.root, entry.getKey());
            require(node != null, "OVXN measured node is missing");
            Metric metric = entry.getValue();
            if (node.kind.equals("image")) {
                // Measured images carry no text baseline, so their metric baseline must be 0.
                require(view instanceof ImageView && metric.baseline == 0,
                    "OVXN measured Image node is invalid");
                continue;
            }
            require(view instanceof TextView,
                "OVXN measured node is not a TextView");
            TextView text = (TextView) view;
            // The view may be wider than the measurement, but layout height must match exactly.
            // TextView's baseline includes top padding: metric baseline 14 with paddingTop 8 must
            // give getBaseline() == 22.
            boolean matches = text.getLayout() != null
                && text.getMeasuredWidth() >= metric.width
                && text.getLayout().getHeight() == metric.height
                && text.getBaseline() == metric.baseline + node.paddingTop;
            require(matches,
                "OVXN TextView does not match StaticLayout measurement: width="
                    + text.getMeasuredWidth() + "/" + metric.width
                    + ", height=" + (text.getLayout() == null
                    ? -1 : text.getLayout().getHeight()) + "/" + metric.height
                    + ", baseline=" + text.getBaseline() + "/"
                    + (metric.baseline + node.paddingTop));
        }
        // A surface slot in the plan and a created SurfaceView must both be present or both
        // absent.
        require((pending.slotIdentity == null) == (surface[0] == null),
            "OVXN candidate surface shape mismatch");
        if (trace != null) {
            trace.endSpan("android.materialize.verify", started);
            started = trace.startSpan();
        }
        InteractionHost.Visible interaction = pending.interactionPlan.bind(
            views, interactionPaintTargets(pending.root, views));
        Materialized materialized = new Materialized(
            root,
            surface[0],
            views,
            interaction,
            listWindows,
            events
        );
        if (trace != null) {
            trace.endSpan("android.materialize.bind", started);
        }
        return materialized;
    }

    static PatchReceipt applyPatch(Patch patch, Materialized materialized) {
        require(Looper.myLooper() == Looper.getMainLooper(),
            "OVXN stable patch must be applied on the UI thread");
        // Only scenes without a SurfaceView can be patched in place. The result also carries a
        // null surface.
        require(materialized.surface == null,
            "OVXN stable patch source is not a native scene");
        int applied = 0;
        try {
            for (String identity : patch.changedNodeIdentities) {
                View view = materialized.views.get(identity);
                Node next = findNode(patch.next.root, identity);
                require(view != null && next != null,
                    "OVXN stable patch target is not materialized");
                applyPatchedNode(view, next);
                applied += 1;
            }
            // Bind only after every changed node is patched, so retained inputs, switches, images
            // and scrolls see the next pending as a whole.
            bindRetainedNodes(materialized.views, patch.next, materialized.events);
        } catch (Throwable error) {
            // Rebind retained views to the source first, then restore node visuals. Each rollback
            // step catches its own failure so the original error is still rethrown.
            try {
                bindRetainedNodes(materialized.views, patch.source, materialized.events);
            } catch (Throwable rollback) {
                // Throwable.addSuppressed rejects self-suppression, so the same throwable coming
                // back from rollback is not attached to itself.
                if (rollback != error) {
                    error.addSuppressed(rollback);
                }
            }
            // Restore in reverse order, only the nodes that were actually patched. When the
            // failure comes from binding after the loop, applied equals the full list size, so
            // every changed node is reverted.
            for (int index = applied - 1; index >= 0; index -= 1) {
                String identity = patch.changedNodeIdentities.get(index);
                View view = materialized.views.get(identity);
                Node previous = findNode(patch.source.root, identity);
                if (view != null && previous != null) {
                    try {
                        applyPatchedNode(view, previous);
                    } catch (Throwable rollback) {
                        if (rollback != error) {
                            error.addSuppressed(rollback);
                        }
                    }
                }
            }
            throw error;
        }
        Materialized next = new Materialized(
            materialized.root,
            null,
            materialized.views,
            patch.next.interactionPlan.bind(
                materialized.views,
                interactionPaintTargets(patch.next.root, materialized.views)
            ),
            materialized.listWindows,
            materialized.events
        );
        return new PatchReceipt(patch.next, next);
    }

    private static void bindRetainedNodes(
        Map<String, View> views,
        Pending pending,
        EventSink events
    ) {
        for (Map.Entry<String, View> entry : views.entrySet()) {
            Node node = findNode(pending.root, entry.getKey());
            // Every retained view must still map to a node of the same kind in the given pending.
            // Inputs and switches keep the event sink they already hold, while images and scrolls
            // take the one passed in.
            if (entry.getValue() instanceof OwnerEditText) {
                require(node != null && node.kind.equals("input"),
                    "OVXN retained input binding is absent");
                OwnerEditText input = (OwnerEditText) entry.getValue();
                input.bind(pending, node, input.events);
            } else if (entry.getValue() instanceof OwnerSwitch) {
                require(node != null && node.kind.equals("switch"),
                    "OVXN retained switch binding is absent");
                OwnerSwitch toggle = (OwnerSwitch) entry.getValue();
                toggle.bind(pending, node, toggle.events);
            } else if (entry.getValue() instanceof OwnerImageView) {
                require(node != null && node.kind.equals("image"),
                    "OVXN retained Image binding is absent");
                bindImage((OwnerImageView) entry.getValue(), pending, node, events);
            } else if (entry.getValue() instanceof OvnScrollView
                || entry.getValue() instanceof OvnHorizontalScrollView) {
                require(node != null && node.kind.equals("scroll"),
                    "OVXN retained ScrollView binding is absent");
                // Scrolls backing a list window are not given a scroll-event binding here.
                if (node.listWindow == null) {
                    bindScrollEvent(entry.getValue(), pending, node, events);
                }
            }
        }
    }

    private static void bindScrollEvent(
        View view,
        Pending pending,
        Node node,
        EventSink events
    ) {
        // The scroll container must hold exactly one child, which is passed as the scroll content.
        require(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 1,
            "OVXN ScrollView content binding is absent");
        View content = ((ViewGroup) view).getChildAt(0);
        if (view instanceof OvnHorizontalScrollView) {
            ((OvnHorizontalScrollView) view).bindScrollEvent(pending, node, events, content);
        } else {
            require(view instanceof OvnScrollView, "OVXN ScrollView binding is invalid");
            ((OvnScrollView) view).bindScrollEvent(pending, node, events, content);
        }
    }

    private static void applyPatchedNode(View view, Node node) {
        // Start from no background so applyBackground begins with a cleared view for the new node.
        view.setBackground(null);
        applyBackground(view, node);
        applyRipple(view, node);
        applyElevation(view, node);
        if (view instanceof ImageView) {
            ((ImageView) view).setScaleType(imageScaleType(node.resizeMode));
            applyImageTint((ImageView) view, node);
        }
        if (view instanceof OwnerEditText && node.kind.equals("input")) {
            OwnerEditText input = (OwnerEditText) view;
            input.setHint(node.placeholder);
            input.applyHintColor(node.placeholderColor);
            // Any returnKeyType maps to IME_ACTION_DONE. Only a null value gives IME_NULL.
            input.setImeOptions(node.returnKeyType == null ? EditorInfo.IME_NULL
                : EditorInfo.IME_ACTION_DONE);
            applyPadding(input, node);
        }
        if (view instanceof ProgressBar && node.kind.equals("indicator")) {
            // INVISIBLE rather than GONE keeps the indicator's laid-out space.
            view.setVisibility(node.indicatorAnimating ? View.VISIBLE : View.INVISIBLE);
        }
        if (view instanceof TextView && (node.kind.equals("text")
            || node.kind.equals("input"))) {
            applyTextStyle((TextView) view, node);
        }
        applyAccessibility(view, node);
        view.setAlpha(node.opacity);
    }

    private static void applyElevation(View view, Node node) {
        view.setElevation(node.elevationPx);
    }

    private static void applyImageTint(ImageView image, Node node) {
        if (node.tintColor == null) {
            image.setColorFilter(null);
            return;
        }
        // SRC_IN replaces the image colour with the tint while keeping the image's alpha.
        image.setColorFilter(new PorterDuffColorFilter(
            Color.parseColor(node.tintColor),
            PorterDuff.Mode.SRC_IN
        ));
    }

    private static void applyRipple(View view, Node node) {
        if (node.rippleColor == null) {
            view.setForeground(null);
            return;
        }
        // The ripple is built only on API 29 and above. Elsewhere a ripple color fails the whole
        // apply.
        require(Build.VERSION.SDK_INT >= 29,
            "OVXN androidRipple requires Android API 29");
        // A null mask gives an unbounded, borderless ripple. A white ColorDrawable mask clips it
        // to the view bounds.
        RippleDrawable ripple = new RippleDrawable(
            ColorStateList.valueOf(Color.parseColor(node.rippleColor)),
            null,
            node.rippleBorderless ? null : new ColorDrawable(Color.WHITE)
        );
        // Without an explicit radius the ripple keeps its default radius.
        if (node.rippleRadiusPx != null) {
            ripple.setRadius(node.rippleRadiusPx);
        }
        view.setForeground(ripple);
    }

    private static Pending parsePending(JSONObject projection, JSONObject readyInput,
            Map<String, Metric> metrics, OwnerSession.StartReceipt owner,
            DeviceFacts facts, JSONObject measurementPlan, AndroidTrace trace)
            throws JSONException {
        long started = trace == null ? 0 : trace.startSpan();
        exactProjection(projection);
        String transactionIdentity = requireTransactionIdentity(
            projection.getString("transactionIdentity"));
        requireRuntimeIdentity(projection.getString("layoutPlanIdentity"));
        // Binds the projection to this schema version, owner scope and generation, page revision,
        // measurement plan and transaction, and the device's viewport size.
        require(projection.getString("schemaVersion")
            .equals("ovxn.android-projection-plan/4")
            && projection.getString("ownerScopeId").equals(owner.ownerScopeId)
            && integer(projection, "ownerGeneration") == owner.ownerGeneration
            && projection.getString("pageRevisionIdentity")
                .equals(owner.pageRevisionIdentity)
            && projection.getString("measurementPlanIdentity")
                .equals(measurementPlan.getString("identity"))
            && transactionIdentity.equals(
                measurementPlan.getString("transactionIdentity"))
            && integer(projection.getJSONObject("viewportPx"), "width") == facts.width
            && integer(projection.getJSONObject("viewportPx"), "height") == facts.height,
            "OVXN pending projection binding mismatch");
        // A reflow plan in readyInput must be named by the projection. Without one,
        // reflowPlanIdentity must be JSON null.
        String expectedReflow = readyInput.has("reflow")
            ? readyInput.getJSONObject("reflow").getJSONObject("plan")
                .getString("identity")
            : null;
        require(expectedReflow == null
                ? projection.isNull("reflowPlanIdentity")
                : expectedReflow.equals(projection.getString("reflowPlanIdentity")),
            "OVXN pending text reflow binding mismatch");
        JSONObject impeller = projection.getJSONObject("impeller");
        String state = impeller.getString("state");
        String slotIdentity = null;
        // State "none" allows no other keys. Otherwise the state must be "pending-surface" with
        // exactly a slotIdentity.
        if (state.equals("none")) {
            exact(impeller, "state");
        } else {
            exact(impeller, "state", "slotIdentity");
            require(state.equals("pending-surface"),
                "OVXN initial projection is not pending");
            slotIdentity = requireRuntimeIdentity(impeller.getString("slotIdentity"));
        }
        if (trace != null) {
            trace.endSpan("android.projection-parse.binding", started);
            started = trace.startSpan();
        }
        Node root = parseNativeOps(projection.getJSONArray("nativeOps"), slotIdentity);
        if (trace != null) {
            trace.endSpan("android.projection-parse.native", started);
            started = trace.startSpan();
        }
        InteractionHost.Plan interactionPlan = InteractionHost.Plan.parse(projection);
        if (trace != null) {
            trace.endSpan("android.projection-parse.interaction-plan", started);
            started = trace.startSpan();
        }
        parseInteractions(interactionPlan, root);
        if (trace != null) {
            trace.endSpan("android.projection-parse.interaction-bind", started);
            started = trace.startSpan();
        }
        // A declared slot must resolve to a node with a frame, because the slot width and height
        // are taken from it. Without a slot, both are 0.
        Node slot = slotIdentity == null ? null : findSlot(root, slotIdentity);
        require(slotIdentity == null || (slot != null && slot.frame != null),
            "OVXN surface slot is missing");
        Map<String, HostCommand.Target> hostCommandTargets = new HashMap<>();
        collectHostCommandTargets(root, hostCommandTargets);
        Map<String, Metric> metricMap = Collections.unmodifiableMap(
            new HashMap<>(metrics));
        Pending pending = new Pending(projection, readyInput, root, metricMap,
            requireRuntimeIdentity(projection.getString("identity")),
            requireRuntimeIdentity(projection.getString("layoutPlanIdentity")),
            integer(projection, "transactionRevision"),
            transactionIdentity,
            slotIdentity,
            slot == null ? 0 : slot.frame.width,
            slot == null ? 0 : slot.frame.height,
            facts.density,
            interactionPlan,
            hostCommandTargets,
            trace);
        if (trace != null) {
            trace.endSpan("android.projection-parse.finalize", started);
        }
        return pending;
    }

    private static final class OwnerImageView extends ImageView {
        private ImageRequest request;

        OwnerImageView(Context context) {
            super(context);
        }

        void bind(Pending pending, Node node, EventSink events) {
            // Reuse the live request when the image source is unchanged, so rebinding does not
            // reload or flash the image.
            ImageRequest bound = request;
            if (bound != null && !bound.cancelled
                && bound.sourceIdentity.equals(node.imageUri)) {
                bound.rebind(pending, node, events);
                return;
            }
            // Detach and cancel the old request before replacing it, so a late result cannot land
            // on this view.
            if (bound != null) {
                removeOnAttachStateChangeListener(bound);
                bound.cancel();
            }
            // Cleared so the previous image is not shown while the new request runs.
            setImageDrawable(null);
            ImageRequest next = new ImageRequest(
                IMAGE_LOADER, this, pending, node, events
            );
            request = next;
            setTag(next);
            // The request listens for attach-state changes, and it starts here only when the view
            // is already attached.
            addOnAttachStateChangeListener(next);
            if (isAttachedToWindow()) {
                next.start();
            }
        }

    }

}
