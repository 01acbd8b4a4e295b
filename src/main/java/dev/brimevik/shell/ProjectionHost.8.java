package dev.brimevik.shell;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and drives native Android views for a projection, and checks the JSON it reads. Every
 * parse helper here fails with IllegalStateException through require, not JSONException.
 */
final class ProjectionHost {

    interface EventSink {
        void dispatch(Pending pending, PlatformEvent event);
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

    /**
     * One checked projection with its layout slot and interaction plan. Native views and events
     * keep a reference to the Pending they were bound with, so an event always carries the
     * projection it came from.
     */
    static final class Pending {
        final JSONObject projection;
        final JSONObject readyInput;
        final Node root;
        final Map<String, Metric> metrics;
        final String projectionIdentity;
        final String layoutPlanIdentity;
        final int transactionRevision;
        final String transactionIdentity;
        final String slotIdentity;
        final int slotWidth;
        final int slotHeight;
        final double density;
        final InteractionHost.Plan interactionPlan;
        final Map<String, HostCommand.Target> hostCommandTargets;
        final AndroidTrace trace;

        Pending(
            JSONObject projection,
            JSONObject readyInput,
            Node root,
            Map<String, Metric> metrics,
            String projectionIdentity,
            String layoutPlanIdentity,
            int transactionRevision,
            String transactionIdentity,
            String slotIdentity,
            int slotWidth,
            int slotHeight,
            double density,
            InteractionHost.Plan interactionPlan,
            Map<String, HostCommand.Target> hostCommandTargets,
            AndroidTrace trace
        ) {
            this.projection = projection;
            this.readyInput = readyInput;
            this.root = root;
            this.metrics = metrics;
            this.projectionIdentity = projectionIdentity;
            this.layoutPlanIdentity = layoutPlanIdentity;
            this.transactionRevision = transactionRevision;
            this.transactionIdentity = transactionIdentity;
            this.slotIdentity = slotIdentity;
            this.slotWidth = slotWidth;
            this.slotHeight = slotHeight;
            this.density = density;
            this.interactionPlan = interactionPlan;
            // Copies the map, so later changes to the caller's map do not reach this Pending.
            this.hostCommandTargets = Collections.unmodifiableMap(new HashMap<>(hostCommandTargets));
            this.trace = trace;
        }
    }

    static final class Materialized {
        final View root;
        final SurfaceView surface;
        final Map<String, View> views;
        final InteractionHost.Visible interaction;
        final List<ListWindowHost.Candidate> listWindows;
        final EventSink events;

        Materialized(
            View root,
            SurfaceView surface,
            Map<String, View> views,
            InteractionHost.Visible interaction,
            List<ListWindowHost.Candidate> listWindows,
            EventSink events
        ) {
            this.root = root;
            this.surface = surface;
            // The views map and listWindows list are copied, so the caller may reuse its own
            // collections.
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

        Patch(
            String identity,
            Pending source,
            Pending next,
            List<String> changedNodeIdentities
        ) {
            this.identity = identity;
            this.source = source;
            this.next = next;
            this.changedNodeIdentities = Collections.unmodifiableList(new ArrayList<>(changedNodeIdentities));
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

    static final class ScrollPosition {
        final boolean horizontal;
        final int x;
        final int y;

        ScrollPosition(boolean horizontal, int x, int y) {
            this.horizontal = horizontal;
            this.x = x;
            this.y = y;
        }
    }

    static final class PlatformEvent {
        final String nodeIdentity;
        final String type;
        final String value;
        final int selectionStart;
        final int selectionEnd;
        final int x;
        final int y;
        final int width;
        final int height;
        final int contentWidth;
        final int contentHeight;

        private PlatformEvent(
            String nodeIdentity,
            String type,
            String value,
            int selectionStart,
            int selectionEnd,
            int x,
            int y,
            int width,
            int height,
            int contentWidth,
            int contentHeight
        ) {
            this.nodeIdentity = nodeIdentity;
            this.type = type;
            this.value = value;
            this.selectionStart = selectionStart;
            this.selectionEnd = selectionEnd;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.contentWidth = contentWidth;
            this.contentHeight = contentHeight;
        }

        static PlatformEvent simple(String nodeIdentity, String type) {
            return new PlatformEvent(nodeIdentity, type, null, 0, 0, 0, 0, 0, 0, 0, 0);
        }

        static PlatformEvent text(
            String nodeIdentity,
            String type,
            String value,
            int selectionStart,
            int selectionEnd
        ) {
            return new PlatformEvent(
                nodeIdentity,
                type,
                value,
                selectionStart,
                selectionEnd,
                0,
                0,
                0,
                0,
                0,
                0
            );
        }

        static PlatformEvent image(
            String nodeIdentity,
            String type,
            String value,
            int width,
            int height
        ) {
            return new PlatformEvent(nodeIdentity, type, value, 0, 0, 0, 0, width, height, 0, 0);
        }

        static PlatformEvent layout(String nodeIdentity, int x, int y, int width, int height) {
            return new PlatformEvent(nodeIdentity, "layout", null, 0, 0, x, y, width, height, 0, 0);
        }

        /**
         * Takes content size and viewport size separately. The viewport goes into width/height and
         * the content goes into contentWidth/contentHeight.
         */
        static PlatformEvent scroll(
            String nodeIdentity,
            int x,
            int y,
            int contentWidth,
            int contentHeight,
            int viewportWidth,
            int viewportHeight
        ) {
            return new PlatformEvent(
                nodeIdentity,
                "scroll",
                null,
                0,
                0,
                x,
                y,
                viewportWidth,
                viewportHeight,
                contentWidth,
                contentHeight
            );
        }

        static PlatformEvent bool(String nodeIdentity, String type, boolean value) {
            return new PlatformEvent(
                nodeIdentity,
                type,
                value ? "true" : "false",
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0
            );
        }

        String queueType() {
            return type.equals("scroll") ? "scroll" : type;
        }
    }

    /**
     * EditText bound to a node. A controlled node forces its value and selection onto the field on
     * each bind. An uncontrolled node keeps whatever the user typed.
     */
    private static final class OwnerEditText extends EditText {
        private EventSink events;
        private Pending pending;
        private Node node;
        private String projectedValue = "";
        private String lastDispatchedValue = "";
        private int inputConnectionGeneration;
        private int lastSelectionStart = -1;
        private int lastSelectionEnd = -1;
        private boolean rebinding;
        /**
         * Captured in the constructor, before any applyTextColor call, so a null color later
         * restores the original theme colors.
         */
        private final ColorStateList defaultTextColors = getTextColors();
        private final ColorStateList defaultHintTextColors = getHintTextColors();

        OwnerEditText(Context context) {
            super(context);
        }

        void applyTextColor(String color) {
            setTextColor(
                color == null
                    ? defaultTextColors
                    : ColorStateList.valueOf(Color.parseColor(color))
            );
        }

        void applyHintColor(String color) {
            setHintTextColor(
                color == null
                    ? defaultHintTextColors
                    : ColorStateList.valueOf(Color.parseColor(color))
            );
        }

        void bind(Pending pending, Node node, EventSink events) {
            this.pending = pending;
            this.node = node;
            this.events = events;
            var actual = getText().toString();
            // For an uncontrolled node the field's own text counts as projected, so
            // onCreateInputConnection treats it as settled.
            projectedValue = node.controlled ? node.value : actual;
            // Set to the field's text, not to node.value. A bind alone therefore never produces a
            // changeText event.
            lastDispatchedValue = actual;
            if (!node.controlled) {
                lastSelectionStart = getSelectionStart();
                lastSelectionEnd = getSelectionEnd();
                return;
            }
            if (!actual.equals(node.value)) {
                // With no selection from the node, the current caret is clamped to the new value's
                // length. For example, a caret at 10 with a 4-character value becomes 4.
                var start = node.selectionStart == null
                    ? Math.min(getSelectionStart(), node.value.length())
                    : node.selectionStart;
                var end = node.selectionEnd == null
                    ? Math.min(getSelectionEnd(), node.value.length())
                    : node.selectionEnd;
                // rebinding makes onSelectionChanged and dispatchCommittedInput ignore changes
                // caused by setText and setSelection. The finally block clears it even if either
                // call throws.
                rebinding = true;
                try {
                    setText(node.value);
                    // getSelectionStart/End give -1 when there is no selection, so both bounds are
                    // raised to 0 first.
                    setSelection(Math.max(0, start), Math.max(0, end));
                } finally {
                    rebinding = false;
                }
            } else {
                setSelectionIfNeeded(node.selectionStart, node.selectionEnd);
            }
            lastSelectionStart = getSelectionStart();
            lastSelectionEnd = getSelectionEnd();
        }

        boolean isControlled() {
            return node != null && node.controlled;
        }

        void restoreUncontrolledValue(String value) {
            // Only applies to uncontrolled nodes, and only when the text differs. It then resets
            // both trackers so the restored value is not reported as user input.
            if (node == null || node.controlled || getText().toString().equals(value)) {
                return;
            }
            rebinding = true;
            try {
                setText(value);
            } finally {
                rebinding = false;
            }
            projectedValue = value;
            lastDispatchedValue = value;
        }

        private void setSelectionIfNeeded(Integer start, Integer end) {
            // A partly specified selection is ignored, and so is one that is already in place.
            if (start == null || end == null) {
                return;
            }
            if (getSelectionStart() == start && getSelectionEnd() == end) {
                return;
            }
            rebinding = true;
            try {
                setSelection(start, end);
            } finally {
                rebinding = false;
            }
        }

        @Override
        protected void onSelectionChanged(int start, int end) {
            super.onSelectionChanged(start, end);
            // Reports only user-driven selection changes that differ from the last one reported.
            // Negative positions, meaning no selection, are never sent.
            if (!rebinding
                && pending != null
                && node != null
                && events != null
                && start >= 0
                && end >= 0
                && (start != lastSelectionStart || end != lastSelectionEnd)
                && acceptsEvent(pending, node.identity, "selectionChange")) {
                lastSelectionStart = start;
                lastSelectionEnd = end;
                events.dispatch(
                    pending,
                    PlatformEvent.text(node.identity, "selectionChange", null, start, end)
                );
            }
        }

        void dispatchCommittedInput() {
            if (rebinding || pending == null || node == null || events == null) {
                return;
            }
            var editable = getText();
            // Nothing is sent while an IME composing span is still present. Only committed text is
            // reported, and an unchanged value is sent once at most.
            if (!node.changeText
                || BaseInputConnection.getComposingSpanStart(editable) >= 0
                || BaseInputConnection.getComposingSpanEnd(editable) >= 0) {
                return;
            }
            var value = editable.toString();
            if (value.equals(lastDispatchedValue)) {
                return;
            }
            lastDispatchedValue = value;
            events.dispatch(
                pending,
                PlatformEvent.text(
                    node.identity,
                    "changeText",
                    value,
                    getSelectionStart(),
                    getSelectionEnd()
                )
            );
        }

        void dispatchFocus(boolean focused) {
            if (pending == null || node == null || events == null) {
                return;
            }
            var type = focused ? "focus" : "blur";
            if (acceptsEvent(pending, node.identity, type)) {
                events.dispatch(pending, PlatformEvent.simple(node.identity, type));
            }
        }

        boolean dispatchSubmit(int actionId) {
            if (pending == null
                || node == null
                || events == null
                || !node.submitEditing
                || actionId == EditorInfo.IME_ACTION_NONE) {
                return false;
            }
            events.dispatch(
                pending,
                PlatformEvent.text(
                    node.identity,
                    "submitEditing",
                    getText().toString(),
                    getSelectionStart(),
                    getSelectionEnd()
                )
            );
            return true;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // When the field still shows the projected value, composing spans left over from an
            // earlier connection are cleared. A new IME session then does not start
            // mid-composition.
            if (getText().toString().equals(projectedValue)) {
                BaseInputConnection.removeComposingSpans(getText());
            }
            var base = super.onCreateInputConnection(outAttrs);
            if (base == null) {
                return null;
            }
            // Each new connection gets a generation number. A wrapper from an older connection
            // sees a mismatch and does nothing, so a stale IME cannot commit or close on the
            // field's behalf.
            var generation = ++inputConnectionGeneration;
            return new InputConnectionWrapper(base, false) {
                @Override
                public boolean finishComposingText() {
                    if (generation != inputConnectionGeneration) {
                        // A stale finishComposingText reports success without touching the text.
                        return true;
                    }
                    var handled = super.finishComposingText();
                    if (handled) {
                        dispatchCommittedInput();
                    }
                    return handled;
                }

                @Override
                public void closeConnection() {
                    if (generation != inputConnectionGeneration) {
                        return;
                    }
                    try {
                        super.closeConnection();
                    } finally {
                        // Runs even if closeing throws, so text committed just before the IME
                        // disconnects is still reported.
                        dispatchCommittedInput();
                    }
                }
            };
        }
    }

    /**
     * Switch whose checked state always follows node.switchValue. A user toggle is reverted at
     * once and reported as a requested value, and the next projection decides the state.
     */
    private static final class OwnerSwitch extends Switch {
        private Pending pending;
        private Node node;
        private EventSink events;
        private boolean rebinding;

        OwnerSwitch(Context context) {
            super(context);
            setOnCheckedChangeListener((view, checked) -> {
                if (rebinding || pending == null || node == null || events == null) {
                    return;
                }
                if (checked == node.switchValue) {
                    return;
                }
                rebinding = true;
                // The switch is reverted under rebinding so this listener does not fire again for
                // its own setChecked.
                setChecked(node.switchValue);
                rebinding = false;
                if (!acceptsEvent(pending, node.identity, "valueChange")) {
                    return;
                }
                // Sends the value the user asked for, not the value the switch was reverted to.
                events.dispatch(
                    pending,
                    PlatformEvent.bool(node.identity, "valueChange", checked)
                );
            });
        }

        void bind(Pending pending, Node node, EventSink events) {
            this.pending = pending;
            this.node = node;
            this.events = events;
            if (isChecked() == node.switchValue) {
                return;
            }
            rebinding = true;
            setChecked(node.switchValue);
            rebinding = false;
        }
    }

    private static final class OwnerImageView extends ImageView {
        private ImageRequest request;

        OwnerImageView(Context context) {
            super(context);
        }

        void bind(Pending pending, Node node, EventSink events) {
            var current = request;
            // A new request is made when there is none, when the current one was cancelled, or
            // when the image URI changed. The old request is cancelled and detached, and the
            // drawable is cleared so the old image is not shown while the new one loads.
            if (current == null || current.cancelled || !current.sourceIdentity.equals(node.imageUri)) {
                if (current != null) {
                    removeOnAttachStateChangeListener(current);
                    current.cancel();
                }
                setImageDrawable(null);
                var next = new ImageRequest(IMAGE_LOADER, this, pending, node, events);
                request = next;
                setTag(next);
                addOnAttachStateChangeListener(next);
                // Starts now only if already attached. Otherwise the request is registered as an
                // attach listener.
                if (isAttachedToWindow()) {
                    next.start();
                }
                return;
            }
            // Same source: the live request is kept and only its bindings are updated.
            current.rebind(pending, node, events);
        }
    }

    private static final class TextStyle {
        final String color;
        final Font font;
        final boolean strikethrough;
        final boolean underline;

        TextStyle(JSONObject json) throws JSONException {
            exact(json, "color", "font", "strikethrough", "underline");
            color = json.isNull("color") ? null : requireColor(json.getString("color"));
            font = new Font(json.getJSONObject("font"));
            strikethrough = json.getBoolean("strikethrough");
            underline = json.getBoolean("underline");
        }
    }

    private static final class TextRunGeometry {
        final String nodeIdentity;
        final int start;
        final int end;
        final List<Rect> rects;

        TextRunGeometry(String nodeIdentity, int start, int end, List<Rect> rects) {
            // At most 32 rectangles per run.
            require(rects.size() <= 32, "OVXN inline text run geometry is invalid");
            this.nodeIdentity = nodeIdentity;
            this.start = start;
            this.end = end;
            this.rects = Collections.unmodifiableList(new ArrayList<>(rects));
        }

        JSONObject toJson() throws JSONException {
            var value = new JSONArray();
            for (var rect : rects) {
                value.put(rectJson(rect.x, rect.y, rect.width, rect.height));
            }
            return new JSONObject()
                .put("nodeIdentity", nodeIdentity)
                .put("start", start)
                .put("end", end)
                .put("rectsPx", value);
        }
    }

    private static final class Rect {
        final int x;
        final int y;
        final int width;
        final int height;

        Rect(int x, int y, int width, int height) {
            // Zero or negative sizes are rejected, so every Rect has a visible area.
            require(width > 0 && height > 0, "OVXN frame is empty");
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    private static final class RunFontSpan extends MetricAffectingSpan {
        private final Font font;

        RunFontSpan(Font font) {
            this.font = font;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(TextPaint paint) {
            paint.setTextSize(font.size);
            paint.setTypeface(font.typeface());
            // Paint takes letter spacing in ems, so the value is divided by the text size. For
            // example, 2 at size 16 gives 0.125.
            paint.setLetterSpacing(font.letterSpacing / font.size);
        }
    }

    /**
     * Turns scroll callbacks into at most one event per animation frame, using the latest offsets.
     */
    private static final class ScrollEventBinding implements View.OnScrollChangeListener {
        private final View view;
        private final View content;
        private final Pending pending;
        private final Node node;
        private final EventSink events;
        private int latestX;
        private int latestY;
        /**
         * Long.MIN_VALUE means nothing has been sent yet, so the first frame is never throttled.
         */
        private long lastDispatch = Long.MIN_VALUE;
        private boolean posted;
        private boolean active = true;

        ScrollEventBinding(
            View view,
            View content,
            Pending pending,
            Node node,
            EventSink events
        ) {
            this.view = view;
            this.content = content;
            this.pending = pending;
            this.node = node;
            this.events = events;
        }

        @Override
        public void onScrollChange(View ignored, int scrollX, int scrollY, int oldX, int oldY) {
            latestX = scrollX;
            latestY = scrollY;
            // A frame callback is already queued and will read latestX/latestY, so later scrolls
            // in the same frame only update those values.
            if (posted) {
                return;
            }
            posted = true;
            view.postOnAnimation(() -> {
                posted = false;
                if (!active) {
                    return;
                }
                var now = SystemClock.uptimeMillis();
                // A frame inside the throttle window is dropped, not rescheduled. A throttle of 0
                // or less sends every frame.
                if (node.scrollEventThrottle > 0
                    && lastDispatch != Long.MIN_VALUE
                    && now - lastDispatch < node.scrollEventThrottle) {
                    return;
                }
                lastDispatch = now;
                events.dispatch(pending, PlatformEvent.scroll(
                    node.identity,
                    latestX,
                    latestY,
                    content.getWidth(),
                    content.getHeight(),
                    view.getWidth(),
                    view.getHeight()
                ));
            });
        }

        /**
         * Stops callbacks that are already queued from dispatching after the binding is replaced.
         */
        void close() {
            active = false;
        }
    }

    private static final ImageLoader IMAGE_LOADER = new ImageLoader();

    private static Rect parseRect(JSONObject json) throws JSONException {
        exact(json, "x", "y", "width", "height");
        return new Rect(
            integer(json, "x"),
            integer(json, "y"),
            positiveInt(json, "width"),
            positiveInt(json, "height")
        );
    }

    private static JSONObject rectJson(int x, int y, int width, int height) throws JSONException {
        return new JSONObject()
            .put("x", x)
            .put("y", y)
            .put("width", width)
            .put("height", height);
    }

    private static JSONObject rectJson(double x, double y, double width, double height)
        throws JSONException {
        return new JSONObject()
            .put("x", x)
            .put("y", y)
            .put("width", width)
            .put("height", height);
    }

    private static void exactProjection(JSONObject json) throws JSONException {
        exact(
            json,
            "schemaVersion",
            "ownerScopeId",
            "ownerGeneration",
            "projectionRevision",
            "pageRevisionIdentity",
            "transactionRevision",
            "transactionIdentity",
            "measurementPlanIdentity",
            "reflowPlanIdentity",
            "layoutPlanIdentity",
            "viewportPx",
            "insetsPx",
            "density",
            "fontScale",
            "motionPreference",
            "sceneIdentities",
            "nativeOps",
            "interactionPlan",
            "interactionBindings",
            "impeller",
            "identity"
        );
    }

    /**
     * Requires exactly these keys. The count must match and each key must be present, so any extra
     * or missing key fails.
     */
    private static void exact(JSONObject json, String... keys) {
        require(json.length() == keys.length, "OVXN JSON object has unexpected keys");
        for (var key : keys) {
            require(json.has(key), "OVXN JSON object is missing " + key);
        }
    }

    private static String nullableString(JSONObject json, String key) throws JSONException {
        // A JSON null becomes "". Any other value must be a runtime identity.
        return json.isNull(key) ? "" : requireRuntimeIdentity(json.getString(key));
    }

    private static int positiveInt(JSONObject json, String key) throws JSONException {
        var result = integer(json, key);
        require(result > 0, "OVXN positive integer is invalid: " + key);
        return result;
    }

    private static int nonNegativeInt(JSONObject json, String key) throws JSONException {
        var result = integer(json, key);
        require(result >= 0, "OVXN non-negative integer is invalid: " + key);
        return result;
    }

    private static float finiteFloat(JSONObject json, String key) throws JSONException {
        var result = number(json, key);
        // Also bounded to the float range, so the cast cannot overflow to infinity. For example,
        // 1e39 is rejected.
        require(Double.isFinite(result) && result >= -Float.MAX_VALUE
            && result <= Float.MAX_VALUE, "OVXN finite number is invalid: " + key);
        return (float) result;
    }

    private static int integer(JSONObject json, String key) throws JSONException {
        var value = json.get(key);
        // Only an Integer is accepted. Values that org.json parses as Long or Double, such as
        // 3000000000 or 1.0, are rejected.
        require(value instanceof Integer, "OVXN integer is invalid: " + key);
        return (Integer) value;
    }

    private static int integer(JSONArray json, int index) throws JSONException {
        var value = json.get(index);
        require(value instanceof Integer, "OVXN array integer is invalid: " + index);
        return (Integer) value;
    }

    private static long nonNegativeSafeLong(JSONObject json, String key) throws JSONException {
        var raw = json.get(key);
        require(raw instanceof Number, "OVXN safe integer is invalid: " + key);
        var floating = ((Number) raw).doubleValue();
        var value = ((Number) raw).longValue();
        // 9007199254740991 is 2^53 - 1, the largest integer a double holds exactly. Checking
        // floating == value rejects fractional input such as 2.5.
        require(
            Double.isFinite(floating)
                && floating == value
                && value >= 0
                && value <= 9007199254740991L,
            "OVXN safe integer is invalid: " + key
        );
        return value;
    }

    private static long positiveSafeLong(JSONObject json, String key) throws JSONException {
        var value = nonNegativeSafeLong(json, key);
        require(value > 0, "OVXN positive safe integer is invalid: " + key);
        return value;
    }

    private static double number(JSONObject json, String key) throws JSONException {
        var value = json.get(key);
        require(value instanceof Number, "OVXN number is invalid: " + key);
        var result = ((Number) value).doubleValue();
        require(Double.isFinite(result), "OVXN number is not finite: " + key);
        return result;
    }

    private static String requireRuntimeIdentity(String value) {
        // Lowercase prefix, a colon, then exactly 16 lowercase hex digits.
        require(value.matches("[a-z][a-z-]*:[a-f0-9]{16}"), "OVXN runtime identity is invalid");
        return value;
    }

    private static String boundedIdentity(String value) {
        require(
            value != null && !value.isEmpty() && value.length() <= 256,
            "OVXN native node identity is invalid"
        );
        return value;
    }

    private static String requireTransactionIdentity(String value) {
        require(
            value.matches("transaction:[a-f0-9]{16}"),
            "OVXN transaction identity is invalid"
        );
        return value;
    }

    private static String requireColor(String value) {
        // Lowercase #rrggbb or 8 digits, which Color.parseColor reads as #aarrggbb.
        require(value.matches("#[a-f0-9]{6}([a-f0-9]{2})?"), "OVXN color is invalid");
        return value;
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable error) throws T {
        throw (T) error;
    }

}
