package dev.brimevik.shell;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProjectionHost {
    /**
     * 4194304 pixels at 4 bytes each is exactly 16777216 bytes, so an image at the pixel cap fills
     * the allocation cap.
     */
    private static final int MAX_IMAGE_ALLOCATION_BYTES = 16777216;
    private static final int MAX_IMAGE_ENCODED_BYTES = 4194304;
    private static final int MAX_IMAGE_PIXELS = 4194304;
    private static final int MAX_NATIVE_VIEW_OPS = 4097;
    private static final ImageLoader IMAGE_LOADER = new ImageLoader();

    static ImageLifecycleProbe beginImageLifecycleProbe(Context context) {
        return new ImageLifecycleProbe(context);
    }

    static void verifyInputControlForTest(Context context) {
        // Views are created and bound here, so the probe must run on the main thread.
        require(Looper.myLooper() == Looper.getMainLooper(),
                "OVXN input control probe must run on the UI thread");
        OwnerEditText input = new OwnerEditText(context);
        Node uncontrolled = new Node("input", "input", null, 0);
        uncontrolled.value = "Draft";
        uncontrolled.controlled = false;
        input.setText(uncontrolled.value);
        input.bind(null, uncontrolled, null);
        input.setText("Draft typed");
        input.setSelection(3);
        Node replay = new Node("input", "input", null, 0);
        replay.value = "Draft";
        replay.controlled = false;
        // Rebinding an uncontrolled input to a compatible node must keep the typed text and caret
        // rather than reset to the node's value.
        input.bind(null, replay, null);
        require(input.getText().toString().equals("Draft typed")
                        && input.getSelectionStart() == 3
                        && input.getSelectionEnd() == 3,
                "OVXN uncontrolled input reset during a compatible projection");
        OwnerEditText replacement = new OwnerEditText(context);
        replacement.setText(replay.value);
        replacement.bind(null, replay, null);
        // A fresh view for the same node only regains typed text through restoreUncontrolledValue.
        replacement.restoreUncontrolledValue("Draft typed");
        replacement.setSelection(3);
        require(replacement.getText().toString().equals("Draft typed")
                        && replacement.getSelectionStart() == 3,
                "OVXN uncontrolled input reset across a compatible reprojection");

        Node controlled = new Node("input", "input", null, 0);
        controlled.value = "Server";
        controlled.controlled = true;
        controlled.selectionStart = 2;
        controlled.selectionEnd = 2;
        // A controlled node overwrites both text and selection from the projection.
        input.bind(null, controlled, null);
        require(input.getText().toString().equals("Server")
                        && input.getSelectionStart() == 2
                        && input.getSelectionEnd() == 2,
                "OVXN controlled input did not apply projected value and selection");
        try {
            JSONObject font = new JSONObject()
                    .put("sizePx", 16).put("lineHeightPx", 20).put("weight", 400)
                    .put("family", "sans-serif").put("fontStyle", "normal")
                    .put("letterSpacingPx", 0).put("textAlign", "start");
            JSONObject base = new JSONObject()
                    .put("text", "one two three four five six seven eight")
                    .put("maxWidthPx", 48).put("font", font)
                    .put("inlineTextRuns", new JSONArray())
                    .put("ellipsizeMode", "tail");
            // Each request is built from a string copy of base, so adding numberOfLines and
            // identity never alters base.
            Metric oneLine = measure(new JSONObject(base.toString())
                    .put("numberOfLines", 1)
                    .put("identity", "measure:0000000000000001"));
            Metric allLines = measure(new JSONObject(base.toString())
                    .put("numberOfLines", 0)
                    .put("identity", "measure:0000000000000002"));
            // Capping at one line must shorten the box but leave the first-line baseline where it
            // was.
            require(oneLine.height < allLines.height
                            && oneLine.baseline == allLines.baseline,
                    "OVXN text measurement ignored numberOfLines or ellipsizeMode");
        } catch (JSONException error) {
            throw new IllegalStateException("OVXN input control probe setup failed", error);
        }
    }

    static void verifyImmediatePaintForTest(Context context) {
        require(Looper.myLooper() == Looper.getMainLooper(),
                "OVXN immediate paint probe must run on the UI thread");
        Node projected = new Node("paint", "container", null, 0);
        projected.opacity = 0.8f;
        projected.background = "#010203";
        projected.borderColor = "#040506";
        projected.borderWidth = 1;
        projected.borderRadius = 2;
        View view = new View(context);
        Map<String, View> views = new HashMap<>();
        views.put("paint", view);
        InteractionHost.Binding binding = new InteractionHost.Binding(
                "paint", Collections.emptySet(), Collections.emptyMap(), false, 1f,
                Arrays.asList(
                        new InteractionHost.PaintRule(
                                Collections.singletonList("focus"), 0.5f, "#112233", "#445566"),
                        new InteractionHost.PaintRule(
                                Collections.singletonList("hover"), 0.25f, null, "#778899")));
        InteractionHost.Node interaction = new InteractionHost.Node(
                "descriptor:paint", "paint", null, 0,
                new InteractionHost.Rect(0, 0, 20, 20), null,
                1, 0, 0, 1, 0, 0, "auto", null, null, 500,
                Collections.emptySet(), Collections.emptyList(), false, binding);
        InteractionHost.Plan plan = new InteractionHost.Plan(
                1, 1, 1, "layout:0000000000000001",
                "interaction:0000000000000001", 1,
                Collections.singletonList(interaction),
                Collections.singletonMap("paint", interaction));
        // A one-element array lets the lambda count calls, because captured locals must be
        // effectively final.
        int[] ownerDispatches = new int[1];
        InteractionHost host = new InteractionHost(
                new Handler(Looper.getMainLooper()),
                event -> {
                    ownerDispatches[0]++;
                    return true;
                }, 8, 1);
        // The paint targets carry the projected opacity and colors that paint rules fall back to
        // when no state matches.
        host.publish(plan.bind(views, interactionPaintTargets(projected, views)));

        View.OnFocusChangeListener focus = view.getOnFocusChangeListener();
        require(focus != null,
                "OVXN local focus paint observer was not installed");
        focus.onFocusChange(view, true);
        // The focus rule must apply synchronously inside the listener call, with no handler round
        // trip.
        require(Math.abs(view.getAlpha() - 0.5f) < 0.0001f
                        && backgroundColorForTest(view) == Color.parseColor("#112233"),
                "OVXN focus paint was not applied immediately");

        MotionEvent enter = MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_HOVER_ENTER, 10, 10, 0);
        host.onHoverEvent(enter);
        enter.recycle();
        // The hover rule overrides opacity but has no background, so the focus background #112233
        // must remain.
        require(Math.abs(view.getAlpha() - 0.25f) < 0.0001f
                        && backgroundColorForTest(view) == Color.parseColor("#112233"),
                "OVXN hover paint did not override local opacity");
        MotionEvent exit = MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_HOVER_EXIT, 10, 10, 0);
        host.onHoverEvent(exit);
        exit.recycle();
        focus.onFocusChange(view, false);
        // With both states cleared, paint returns to the projected 0.8 opacity and #010203. No
        // owner dispatch may have happened, since focus and hover here only repaint.
        require(Math.abs(view.getAlpha() - 0.8f) < 0.0001f
                        && backgroundColorForTest(view) == Color.parseColor("#010203")
                        && ownerDispatches[0] == 0,
                "OVXN paint-only focus or hover entered the owner transaction path");
        // Closing the host ends the probe.
        host.close();
    }

    static void verifyInlineTextRunForTest(Context context) {
        require(Looper.myLooper() == Looper.getMainLooper(),
                "OVXN inline text run probe must run on the UI thread");
        try {
            JSONObject font = new JSONObject()
                    .put("sizePx", 16).put("lineHeightPx", 20).put("weight", 400)
                    .put("family", "sans-serif").put("fontStyle", "normal")
                    .put("letterSpacingPx", 0).put("textAlign", "start");
            TextStyle style = new TextStyle(new JSONObject().put("color", "#2563eb")
                    .put("font", font).put("strikethrough", false).put("underline", true));
            // Offsets 5 to 10 cover "guide" in "Read guide".
            InlineTextRun run = new InlineTextRun("link", 5, 10,
                    Collections.singletonList(new Rect(40, 0, 48, 20)), style,
                    Collections.singleton("press"));
            Node projected = new Node("text", "text", null, 0);
            projected.text = "Read guide";
            projected.inlineTextRuns = Collections.singletonList(run);
            TextView view = new TextView(context);
            view.setText(styledText(projected));
            Spanned spans = (Spanned) view.getText();
            // Color, font and underline each need their own span over exactly the run's range;
            // strikethrough is false, so no strike span is expected.
            require(spans.getSpans(5, 10, ForegroundColorSpan.class).length == 1
                            && spans.getSpans(5, 10, RunFontSpan.class).length == 1
                            && spans.getSpans(5, 10, UnderlineSpan.class).length == 1,
                    "OVXN inline text run did not materialize as spans");
            InteractionHost.Node plain = new InteractionHost.Node(
                    "interaction:0000000000000003", "plain", "text", 1,
                    new InteractionHost.Rect(0, 0, 32, 20), null, 1, 0, 0, 1, 0, 0,
                    "auto", null, null, 500, Collections.emptySet(),
                    Collections.emptyList(), false, null);
            plain.textRun = new InteractionHost.TextRun(
                    "text", 0, 4, Collections.singletonList(new InteractionHost.Rect(0, 0, 32, 20)));
            // A text-run node without a binding still has to pass validation.
            validateInlineTextRun(projected, plain, 1);
            InteractionHost.Node root = new InteractionHost.Node(
                    "interaction:0000000000000001", "text", null, 0,
                    new InteractionHost.Rect(0, 0, 120, 20), null, 1, 0, 0, 1, 0, 0,
                    "auto", null, null, 500, Collections.emptySet(),
                    Collections.emptyList(), false, null);
            InteractionHost.Binding binding = new InteractionHost.Binding(
                    "link", Collections.singleton("press"), Collections.emptyMap(), false, 1f,
                    Collections.emptyList());
            InteractionHost.Binding firstBinding = new InteractionHost.Binding(
                    "first", Collections.singleton("press"), Collections.emptyMap(), false, 1f,
                    Collections.emptyList());
            InteractionHost.Node first = new InteractionHost.Node(
                    "interaction:0000000000000004", "first", "text", 1,
                    new InteractionHost.Rect(0, 0, 32, 20), null, 1, 0, 0, 1, 0, 0,
                    "auto", null, null, 500, Collections.singleton("press"),
                    Collections.emptyList(), false, firstBinding);
            first.textRun = new InteractionHost.TextRun(
                    "text", 0, 4, Collections.singletonList(new InteractionHost.Rect(0, 0, 32, 20)));
            InteractionHost.Node link = new InteractionHost.Node(
                    "interaction:0000000000000002", "link", "text", 1,
                    new InteractionHost.Rect(40, 0, 48, 20), null, 1, 0, 0, 1, 0, 0,
                    "auto", null, null, 500, Collections.singleton("press"),
                    Collections.emptyList(), false, binding);
            link.textRun = new InteractionHost.TextRun(
                    "text", 5, 10, Collections.singletonList(new InteractionHost.Rect(40, 0, 48, 20)));
            root.children.add(first);
            root.children.add(link);
            Map<String, InteractionHost.Node> nodes = new HashMap<>();
            nodes.put("text", root);
            nodes.put("first", first);
            nodes.put("link", link);
            InteractionHost.Plan plan = new InteractionHost.Plan(
                    1, 1, 1, "layout:0000000000000001",
                    "interaction:0000000000000001", 1,
                    Collections.singletonList(root), nodes);
            Map<String, View> views = new HashMap<>();
            views.put("text", view);
            // A one-element array lets the lambda count presses, because captured locals must be
            // effectively final.
            int[] presses = new int[1];
            InteractionHost host = new InteractionHost(
                    new Handler(Looper.getMainLooper()),
                    event -> {
                        if (event.type.equals("press")) {
                            presses[0] += 1;
                        }
                        return true;
                    }, 8, 1);
            host.publish(plan.bind(views));
            long now = SystemClock.uptimeMillis();
            MotionEvent outside = MotionEvent.obtain(
                    now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
            // The down at x=10 lies left of the link's rect (x 40 to 88), and the probe requires
            // that it is not consumed.
            boolean outsideConsumed = host.onMotionEvent(outside);
            outside.recycle();
            // x=50 falls inside the link's rect, so this down/up pair must produce exactly one
            // press.
            MotionEvent down = MotionEvent.obtain(
                    now + 10, now + 10, MotionEvent.ACTION_DOWN, 50, 10, 0);
            MotionEvent up = MotionEvent.obtain(
                    now + 10, now + 20, MotionEvent.ACTION_UP, 50, 10, 0);
            boolean insideConsumed = host.onMotionEvent(down);
            host.onMotionEvent(up);
            down.recycle();
            up.recycle();
            // && evaluates left to right, so the tap count is checked at 1 before the two
            // accessibility actions run; each action must add exactly one press to reach 3.
            require(!outsideConsumed && insideConsumed && presses[0] == 1
                            && view.performAccessibilityAction(16777216, null)
                            && view.performAccessibilityAction(16777217, null)
                            && presses[0] == 3,
                    "OVXN inline text press escaped its measured rect");
            // Closing the host ends the probe.
            host.close();
        } catch (JSONException error) {
            throw new IllegalStateException("OVXN inline text run probe setup failed", error);
        }
    }

    private static int backgroundColorForTest(View view) {
        // The probe reads paint back only through a GradientDrawable; any other background fails
        // here.
        require(view.getBackground() instanceof GradientDrawable,
                "OVXN immediate paint did not install a background drawable");
        ColorStateList color = ((GradientDrawable) view.getBackground()).getColor();
        require(color != null,
                "OVXN immediate paint background is missing its color");
        // The default color is what was set directly, since no per-state colors are expected.
        return color.getDefaultColor();
    }

    private static void awaitProbe(CountDownLatch latch, String message)
            throws InterruptedException {
        // Waits at most one second and fails with message on timeout.
        require(latch.await(1, TimeUnit.SECONDS), message);
    }
    private ProjectionHost() {
    }

    static Pending planPending(OwnerSession session, OwnerSession.StartReceipt owner,
            DeviceFacts facts) throws JSONException {
        // Uses projection revision 1 and records no trace.
        return planPending(session, owner, facts, 1, null);
    }

    static Pending planPending(OwnerSession session, OwnerSession.StartReceipt owner,
            DeviceFacts facts, int projectionRevision, AndroidTrace trace)
            throws JSONException {
        JSONObject device = facts.toJson();
        // Call 1 turns device facts into the intrinsic measurement plan; call 2 below turns facts
        // plus measurements into the projection plan.
        OwnerSession.TimedJson textCall = session.callTimed(1, device);
        if (trace != null) {
            trace.add("owner.text-plan.encode", textCall.encodeMicros);
            trace.add("owner.text-plan.native", textCall.nativeMicros);
            trace.add("owner.text-plan.decode", textCall.decodeMicros);
            trace.add("owner.text-plan", textCall.durationMicros);
        }
        JSONObject measurementPlan = textCall.value;
        exact(measurementPlan, "schemaVersion", "transactionIdentity", "viewportPx",
                "insetsPx", "density", "fontScale", "typefaceIdentity",
                "requests", "identity");
        require(measurementPlan.getString("schemaVersion").equals(
                "ovxn.intrinsic-measurement-plan/1"),
                "OVXN measurement plan schema mismatch");

        JSONArray measurements = new JSONArray();
        Map<String, Metric> metrics = new HashMap<>();
        JSONArray requests = measurementPlan.getJSONArray("requests");
        long measureStarted = trace == null ? 0 : trace.startSpan();
        measureRequests(requests, facts, metrics, measurements, false);
        if (trace != null) {
            trace.endSpan("android.text-measure", measureStarted);
        }
        JSONObject input = facts.toJson()
                .put("projectionRevision", projectionRevision)
                .put("measurementPlan", measurementPlan)
                .put("measurements", measurements)
                .put("motionPreference", ValueAnimator.areAnimatorsEnabled()
                        ? "no-preference" : "reduce");
        // The copy through toString keeps "surface" out of input, which is later handed to
        // parsePending without it.
        JSONObject pendingInput = new JSONObject(input.toString())
                .put("surface", new JSONObject().put("state", "pending"));
        OwnerSession.TimedJson projectionCall = session.callTimed(2, pendingInput);
        if (trace != null) {
            trace.add("owner.projection-plan.encode", projectionCall.encodeMicros);
            trace.add("owner.projection-plan.native", projectionCall.nativeMicros);
            trace.add("owner.projection-plan.decode", projectionCall.decodeMicros);
            trace.add("owner.projection-plan", projectionCall.durationMicros);
        }
        JSONObject projection = projectionCall.value;
        // The owner may ask for one reflow round. Anything but the final plan after that round
        // fails the check below, so no second reflow is attempted.
        if (projection.optString("schemaVersion").equals("ovxn.intrinsic-reflow-plan/1")) {
            exact(projection, "schemaVersion", "transactionIdentity",
                    "measurementPlanIdentity", "requests", "identity");
            // Reflow measurements only count against the same transaction and the same measurement
            // plan that produced the first pass.
            require(projection.getString("transactionIdentity").equals(
                    measurementPlan.getString("transactionIdentity"))
                            && projection.getString("measurementPlanIdentity").equals(
                                    measurementPlan.getString("identity")),
                    "OVXN text reflow binding mismatch");
            JSONArray reflowMeasurements = new JSONArray();
            long reflowMeasureStarted = trace == null ? 0 : trace.startSpan();
            // metrics is shared with the first pass, so parsePending sees both passes' results in
            // one map.
            measureRequests(projection.getJSONArray("requests"), facts, metrics,
                    reflowMeasurements, true);
            if (trace != null) {
                trace.endSpan("android.text-reflow-measure", reflowMeasureStarted);
            }
            // This mutates input itself, so the copy below and parsePending both see the reflow
            // plan and its measurements.
            input.put("reflow", new JSONObject()
                    .put("plan", projection)
                    .put("measurements", reflowMeasurements));
            JSONObject reflowPendingInput = new JSONObject(input.toString())
                    .put("surface", new JSONObject().put("state", "pending"));
            // These timings reuse the same trace keys as the first projection call.
            OwnerSession.TimedJson reflowProjectionCall = session.callTimed(2, reflowPendingInput);
            if (trace != null) {
                trace.add("owner.projection-plan.encode",
                        reflowProjectionCall.encodeMicros);
                trace.add("owner.projection-plan.native",
                        reflowProjectionCall.nativeMicros);
                trace.add("owner.projection-plan.decode",
                        reflowProjectionCall.decodeMicros);
                trace.add("owner.projection-plan", reflowProjectionCall.durationMicros);
            }
            projection = reflowProjectionCall.value;
        }
        require(projection.optString("schemaVersion").equals(
                "ovxn.android-projection-plan/4"),
                "OVXN projection did not settle after text reflow");

        long parseStarted = trace == null ? 0 : trace.startSpan();
        Pending pending = parsePending(
                projection, input, metrics, owner, facts, measurementPlan, trace);
        if (trace != null) {
            trace.endSpan("android.projection-parse", parseStarted);
            trace.appendRuntime(session.drainTraceRecords());
        }
        return pending;
    }

    private static final class InlineTextRun {
        final String nodeIdentity;
        final int start;
        final int end;
        final List<Rect> rects;
        final TextStyle style;
        final Set<String> handlerSlots;

        InlineTextRun(String nodeIdentity, int start, int end, List<Rect> rects,
                TextStyle style, Set<String> handlerSlots) {
            // The identity must be 1 to 256 characters. The run must be non-empty (end > start)
            // and end no later than offset 16384.
            require(nodeIdentity.length() > 0 && nodeIdentity.length() <= 256
                    && start >= 0 && end > start && end <= 16384,
                    "OVXN inline text run is invalid");
            this.nodeIdentity = nodeIdentity;
            this.start = start;
            this.end = end;
            // Rects and handler slots are copied into unmodifiable collections, so later edits to
            // the caller's collections do not reach the run.
            this.rects = Collections.unmodifiableList(new ArrayList<>(rects));
            this.style = style;
            this.handlerSlots = Collections.unmodifiableSet(new HashSet<>(handlerSlots));
        }
    }

    private static final class TextStyle {
        final String color;
        final Font font;
        final boolean strikethrough;
        final boolean underline;

        TextStyle(JSONObject input) throws JSONException {
            // The style object must contain exactly these four keys.
            exact(input, "color", "font", "strikethrough", "underline");
            // A JSON null color means the run sets no color; any other value must pass
            // requireColor.
            color = input.isNull("color") ? null : requireColor(input.getString("color"));
            font = new Font(input.getJSONObject("font"));
            strikethrough = input.getBoolean("strikethrough");
            underline = input.getBoolean("underline");
        }
    }

    /**
     * As a MetricAffectingSpan, the run's font is applied both when text is measured and when it
     * is drawn, so widths match what is painted.
     */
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
            // Letter spacing arrives in pixels; Android letterSpacing is per 1 em.
            paint.setLetterSpacing(font.letterSpacing / font.size);
        }
    }

    private static final class Rect {
        final int x;
        final int y;
        final int width;
        final int height;

        Rect(int x, int y, int width, int height) {
            // Only size must be positive; x and y may be zero or negative.
            require(width > 0 && height > 0, "OVXN frame is empty");
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

}
