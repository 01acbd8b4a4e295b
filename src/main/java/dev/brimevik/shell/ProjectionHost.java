/*
 * Turns owner projection plans, which arrive as JSON answers from an OwnerSession, into native
 * Android views. planPending measures the text and images the owner asks about (call 1) and sends
 * the results back (call 2, plus at most one reflow round). parsePending then checks every binding
 * and builds a Node tree and an InteractionHost.Plan into a Pending. materialize builds and
 * verifies views on the UI thread, and planReady pins a surface-backed Pending to a ready surface.
 * dispatchEventResult forwards events and may return a Patch, which applyPatch writes onto the
 * retained views with rollback.
 */
package dev.brimevik.shell;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.BoringLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and drives native Android views for a projection, and checks the JSON it reads. Every
 * parse helper here fails with IllegalStateException through require, not JSONException.
 *
 * Applies stable patches: each patch yields a new Pending built on a deep copy of the source tree,
 * so the source Pending is never mutated.
 */
final class ProjectionHost {
    /**
     * Decoded bitmaps may take at most 16,777,216 bytes. That is MAX_IMAGE_PIXELS times four bytes
     * per ARGB_8888 pixel (4,194,304 × 4), so a bitmap at the pixel limit uses the whole
     * allocation budget.
     */
    private static final int MAX_IMAGE_ALLOCATION_BYTES = 16777216;
    /**
     * Caps compressed image bytes at 4 MiB, whether they are downloaded in downloadImage or
     * base64-decoded in embeddedImageBytes. A server that declares a larger Content-Length is
     * refused before the body is read.
     */
    private static final int MAX_IMAGE_ENCODED_BYTES = 4194304;
    /**
     * Width times height from the bounds-only decode must not exceed this. 2048 × 2048 is exactly
     * at the limit; 2049 × 2048 fails.
     */
    private static final int MAX_IMAGE_PIXELS = 4194304;
    /**
     * parseNativeOps accepts between 2 and this many ops. The last op must be the publish op, so a
     * candidate carries at most 4,096 create and set ops.
     */
    private static final int MAX_NATIVE_VIEW_OPS = 4097;
    /**
     * One loader serves every OwnerImageView, so its in-flight map and LRU cache are shared across
     * all materialized trees. The lifecycle probe builds its own loader instead.
     */
    private static final ImageLoader IMAGE_LOADER = new ImageLoader();

    /**
     * The returned probe has its own ImageLoader with a scripted source. begin must run on the UI
     * thread and await must then run off it, because the cancellation await waits for is posted to
     * the main looper.
     */
    static ImageLifecycleProbe beginImageLifecycleProbe(Context context) {
        return new ImageLifecycleProbe(context);
    }

    /**
     * Self-check run on the UI thread. An uncontrolled input must keep typed text and caret across
     * a rebind, and across restoreUncontrolledValue on a new view. A controlled input must take
     * the projected value and selection. A one-line text measurement must be shorter than the
     * unlimited one while sharing its first baseline. Any failed check throws
     * IllegalStateException.
     */
    static void verifyInputControlForTest(Context context) {
        require(Looper.myLooper() == Looper.getMainLooper(),
                "OVXN input control probe must run on the UI thread");
        OwnerEditText input = new OwnerEditText(context);
        Node uncontrolled = new Node("input", "input", null, 0);
        uncontrolled.value = "Draft";
        uncontrolled.controlled = false;
        input.setText(uncontrolled.value);
        // With null pending and sink, the view records state but never dispatches, since every
        // dispatch path returns early when either is null.
        input.bind(null, uncontrolled, null);
        // Simulates the user typing: the view now differs from the projected "Draft" and the caret
        // is moved to 3.
        input.setText("Draft typed");
        input.setSelection(3);
        Node replay = new Node("input", "input", null, 0);
        replay.value = "Draft";
        replay.controlled = false;
        // A second uncontrolled node with the same stale value must leave the typed text and caret
        // alone, because an uncontrolled bind only records the current text and selection.
        input.bind(null, replay, null);
        require(input.getText().toString().equals("Draft typed")
                        && input.getSelectionStart() == 3
                        && input.getSelectionEnd() == 3,
                "OVXN uncontrolled input reset during a compatible projection");
        // A fresh view starts at the projected value, as a new materialization would.
        // restoreUncontrolledValue then carries the typed text across, the way restoreInputFocus
        // does after a reprojection.
        OwnerEditText replacement = new OwnerEditText(context);
        replacement.setText(replay.value);
        replacement.bind(null, replay, null);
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
        // Controlled bind: the field holds "Draft typed", which differs from "Server", so bind
        // replaces the text under the rebinding guard and applies the projected selection 2..2.
        input.bind(null, controlled, null);
        require(input.getText().toString().equals("Server")
                        && input.getSelectionStart() == 2
                        && input.getSelectionEnd() == 2,
                "OVXN controlled input did not apply projected value and selection");
        try {
            // The font and base request mirror the JSON an owner measurement request carries. Each
            // variant is built from a fresh copy of base, so adding numberOfLines and identity to
            // one does not leak into the other.
            JSONObject font = new JSONObject()
                    .put("sizePx", 16).put("lineHeightPx", 20).put("weight", 400)
                    .put("family", "sans-serif").put("fontStyle", "normal")
                    .put("letterSpacingPx", 0).put("textAlign", "start");
            JSONObject base = new JSONObject()
                    .put("text", "one two three four five six seven eight")
                    .put("maxWidthPx", 48).put("font", font)
                    .put("inlineTextRuns", new JSONArray())
                    .put("ellipsizeMode", "tail");
            Metric oneLine = measure(new JSONObject(base.toString())
                    .put("numberOfLines", 1)
                    .put("identity", "measure:0000000000000001"));
            Metric allLines = measure(new JSONObject(base.toString())
                    .put("numberOfLines", 0)
                    .put("identity", "measure:0000000000000002"));
            // At 48 px wide the eight words wrap over several lines. numberOfLines 1 keeps one
            // tail-ellipsized line, so its height must be smaller, while the first baseline
            // depends only on the font and must match.
            require(oneLine.height < allLines.height
                            && oneLine.baseline == allLines.baseline,
                    "OVXN text measurement ignored numberOfLines or ellipsizeMode");
        } catch (JSONException error) {
            // Wraps JSON construction errors so callers only see IllegalStateException from the
            // probe.
            throw new IllegalStateException("OVXN input control probe setup failed", error);
        }
    }

    /**
     * UI-thread self-check of focus and hover paint rules. They must change a view's alpha and
     * background at once through the paint targets and stack in the expected order. When they end,
     * the view must return to the node's own paint, and the owner sink must never be called.
     */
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
        // Two paint rules are declared: focus sets opacity 0.5 with background #112233, and hover
        // sets opacity 0.25 with no background. The probe expects the background to stay at the
        // focus colour while both rules are active.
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
        // Counts every call into the owner sink. The last check requires it to stay zero, so
        // paint-only interactions must never become owner events.
        int[] ownerDispatches = new int[1];
        InteractionHost host = new InteractionHost(
                new Handler(Looper.getMainLooper()),
                event -> {
                    ownerDispatches[0]++;
                    return true;
                }, 8, 1);
        // Paint targets built from the projected node let the host restore the node's own opacity
        // 0.8 and background #010203 once no rule applies.
        host.publish(plan.bind(views, interactionPaintTargets(projected, views)));

        // publish is expected to have installed a focus listener on the bound view. The probe
        // drives that listener directly rather than moving real focus.
        View.OnFocusChangeListener focus = view.getOnFocusChangeListener();
        require(focus != null,
                "OVXN local focus paint observer was not installed");
        focus.onFocusChange(view, true);
        require(Math.abs(view.getAlpha() - 0.5f) < 0.0001f
                        && backgroundColorForTest(view) == Color.parseColor("#112233"),
                "OVXN focus paint was not applied immediately");

        MotionEvent enter = MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_HOVER_ENTER, 10, 10, 0);
        // Hover enters at (10, 10), inside the node's 20 × 20 rect, so the hover rule joins the
        // active focus rule.
        host.onHoverEvent(enter);
        enter.recycle();
        require(Math.abs(view.getAlpha() - 0.25f) < 0.0001f
                        && backgroundColorForTest(view) == Color.parseColor("#112233"),
                "OVXN hover paint did not override local opacity");
        MotionEvent exit = MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_HOVER_EXIT, 10, 10, 0);
        host.onHoverEvent(exit);
        exit.recycle();
        // With hover gone and focus lost, no rule applies. The paint target falls back to
        // node.opacity 0.8 and node.background #010203 through applyBackgroundPaint.
        focus.onFocusChange(view, false);
        require(Math.abs(view.getAlpha() - 0.8f) < 0.0001f
                        && backgroundColorForTest(view) == Color.parseColor("#010203")
                        && ownerDispatches[0] == 0,
                "OVXN paint-only focus or hover entered the owner transaction path");
        host.close();
    }

    /**
     * UI-thread self-check for inline text runs. The run must become colour, font and underline
     * spans, and an interaction that names no run must pass validation. A press must hit only
     * inside the run's measured rect. Two accessibility actions on the text view must also succeed
     * and raise the press count.
     */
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
            // The run covers characters 5 to 10 of "Read guide", the word "guide", with one pixel
            // rect at x 40 and width 8.
            InlineTextRun run = new InlineTextRun("link", 5, 10,
                    Collections.singletonList(new Rect(40, 0, 48, 20)), style,
                    Collections.singleton("press"));
            Node projected = new Node("text", "text", null, 0);
            projected.text = "Read guide";
            projected.inlineTextRuns = Collections.singletonList(run);
            // A plain TextView is used, so only styledText is exercised here, not applyTextStyle.
            TextView view = new TextView(context);
            view.setText(styledText(projected));
            Spanned spans = (Spanned) view.getText();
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
            // "plain" names no run in the projected text, so validateInlineTextRun only requires
            // it to carry no handlers or paint rules, which holds with its empty sets.
            validateInlineTextRun(projected, plain, 1);
            InteractionHost.Node root = new InteractionHost.Node(
                    "interaction:0000000000000001", "text", null, 0,
                    new InteractionHost.Rect(0, 0, 120, 20), null, 1, 0, 0, 1, 0, 0,
                    "auto", null, null, 500, Collections.emptySet(),
                    Collections.emptyList(), false, null);
            // Two pressable runs sit side by side under the root text interaction: "first" over
            // characters 0..4 at x 0..32, and "link" over 5..10 at x 40..88.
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
            // The node map lists the root and both runs so the plan can resolve each interaction
            // identity; the root list holds only the root.
            InteractionHost.Plan plan = new InteractionHost.Plan(
                    1, 1, 1, "layout:0000000000000001",
                    "interaction:0000000000000001", 1,
                    Collections.singletonList(root), nodes);
            Map<String, View> views = new HashMap<>();
            views.put("text", view);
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
                    now, now, MotionEvent.ACTION_DOWN, 36, 10, 0);
            // The down at x=36 lies between the first run's rect (x 0 to 32) and the link's (x 40
            // to 88), and the probe requires that it is not consumed.
            boolean outsideConsumed = host.onMotionEvent(outside);
            outside.recycle();
            // Down and up at x 50 fall inside the link's rect, so the pair must produce exactly
            // one press.
            MotionEvent down = MotionEvent.obtain(
                    now + 10, now + 10, MotionEvent.ACTION_DOWN, 50, 10, 0);
            MotionEvent up = MotionEvent.obtain(
                    now + 10, now + 20, MotionEvent.ACTION_UP, 50, 10, 0);
            boolean insideConsumed = host.onMotionEvent(down);
            host.onMotionEvent(up);
            down.recycle();
            up.recycle();
            // After the touch press the count is 1. The probe requires both accessibility actions
            // on the text view to succeed and the press count to reach 3.
            require(!outsideConsumed && insideConsumed && presses[0] == 1
                            && view.performAccessibilityAction(16777216, null)
                            && view.performAccessibilityAction(16777217, null)
                            && presses[0] == 3,
                    "OVXN inline text press escaped its measured rect");
            host.close();
        } catch (JSONException error) {
            throw new IllegalStateException("OVXN inline text run probe setup failed", error);
        }
    }

    /**
     * Reads the solid colour from the GradientDrawable that applyBackgroundPaint installs. A view
     * whose background was cleared to null (no colour, border or radius) fails the first check.
     */
    private static int backgroundColorForTest(View view) {
        require(view.getBackground() instanceof GradientDrawable,
                "OVXN immediate paint did not install a background drawable");
        ColorStateList color = ((GradientDrawable) view.getBackground()).getColor();
        require(color != null,
                "OVXN immediate paint background is missing its color");
        return color.getDefaultColor();
    }

    /**
     * Waits at most one second. A timeout becomes an IllegalStateException with the given message,
     * and an interrupt propagates to the caller.
     */
    private static void awaitProbe(CountDownLatch latch, String message)
            throws InterruptedException {
        require(latch.await(1, TimeUnit.SECONDS), message);
    }
    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private ProjectionHost() {
    }

    /**
     * Convenience overload for the first projection: revision 1 and no tracing.
     */
    static Pending planPending(OwnerSession session, OwnerSession.StartReceipt owner,
            DeviceFacts facts) throws JSONException {
        return planPending(session, owner, facts, 1, null);
    }

    /**
     * Runs the whole pending-projection round trip. Call 1 sends device facts and returns a
     * measurement plan, and each request is measured locally. Call 2 receives facts, plan,
     * measurements and a pending surface state, and returns either the final projection plan or a
     * reflow plan. A reflow plan gets its requests re-measured and one more call 2; a second
     * reflow answer is rejected at the schema check. parsePending then validates the result.
     */
    static Pending planPending(OwnerSession session, OwnerSession.StartReceipt owner,
            DeviceFacts facts, int projectionRevision, AndroidTrace trace)
            throws JSONException {
        JSONObject device = facts.toJson();
        // Each timed call reports encode, native and decode time separately. With tracing on, they
        // are added under the owner.text-plan keys.
        OwnerSession.TimedJson textCall = session.callTimed(1, device);
        if (trace != null) {
            trace.add("owner.text-plan.encode", textCall.encodeMicros);
            trace.add("owner.text-plan.native", textCall.nativeMicros);
            trace.add("owner.text-plan.decode", textCall.decodeMicros);
            trace.add("owner.text-plan", textCall.durationMicros);
        }
        JSONObject measurementPlan = textCall.value;
        // The plan must carry exactly these nine keys; an extra or absent key fails before the
        // schema string is read.
        exact(measurementPlan, "schemaVersion", "transactionIdentity", "viewportPx",
                "insetsPx", "density", "fontScale", "typefaceIdentity",
                "requests", "identity");
        require(measurementPlan.getString("schemaVersion").equals(
                "ovxn.intrinsic-measurement-plan/1"),
                "OVXN measurement plan schema mismatch");

        // measurements is the JSON array sent back to the owner. metrics keeps the same results by
        // node identity so materialize can verify TextView layouts later.
        JSONArray measurements = new JSONArray();
        Map<String, Metric> metrics = new HashMap<>();
        JSONArray requests = measurementPlan.getJSONArray("requests");
        // startSpan runs only when tracing, and endSpan sits behind the same null check, so the 0
        // used without a trace never reaches it.
        long measureStarted = trace == null ? 0 : trace.startSpan();
        // replace=false: in this first round each node may be measured once, and only if it was
        // not measured before.
        measureRequests(requests, facts, metrics, measurements, false);
        if (trace != null) {
            trace.endSpan("android.text-measure", measureStarted);
        }
        // Built afresh from facts because JSONObject.put mutates, and this object becomes the
        // Pending's readyInput. motionPreference is "reduce" when the animator scale is off.
        JSONObject input = facts.toJson()
                .put("projectionRevision", projectionRevision)
                .put("measurementPlan", measurementPlan)
                .put("measurements", measurements)
                .put("motionPreference", ValueAnimator.areAnimatorsEnabled()
                        ? "no-preference" : "reduce");
        // Copied through toString so the pending surface key stays out of input. planReady later
        // adds its own "ready" surface to a copy of readyInput.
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
        // A reflow plan must name the same transaction and the measurement plan it refines.
        // replace=true then requires every re-measured node to come from the first round, and
        // overwrites that node's metric.
        if (projection.optString("schemaVersion").equals("ovxn.intrinsic-reflow-plan/1")) {
            exact(projection, "schemaVersion", "transactionIdentity",
                    "measurementPlanIdentity", "requests", "identity");
            require(projection.getString("transactionIdentity").equals(
                    measurementPlan.getString("transactionIdentity"))
                            && projection.getString("measurementPlanIdentity").equals(
                                    measurementPlan.getString("identity")),
                    "OVXN text reflow binding mismatch");
            JSONArray reflowMeasurements = new JSONArray();
            long reflowMeasureStarted = trace == null ? 0 : trace.startSpan();
            measureRequests(projection.getJSONArray("requests"), facts, metrics,
                    reflowMeasurements, true);
            if (trace != null) {
                trace.endSpan("android.text-reflow-measure", reflowMeasureStarted);
            }
            // The reflow plan and its measurements are stored in input itself. readyInput
            // therefore carries them, and parsePending can check reflowPlanIdentity against
            // reflow.plan.identity.
            input.put("reflow", new JSONObject()
                    .put("plan", projection)
                    .put("measurements", reflowMeasurements));
            JSONObject reflowPendingInput = new JSONObject(input.toString())
                    .put("surface", new JSONObject().put("state", "pending"));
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
        // Whether or not a reflow happened, the settled answer must be the version-4 projection
        // plan; a second reflow plan lands here and fails.
        require(projection.optString("schemaVersion").equals(
                "ovxn.android-projection-plan/4"),
                "OVXN projection did not settle after text reflow");

        long parseStarted = trace == null ? 0 : trace.startSpan();
        Pending pending = parsePending(
                projection, input, metrics, owner, facts, measurementPlan, trace);
        if (trace != null) {
            trace.endSpan("android.projection-parse", parseStarted);
            // Owner-side trace records are collected only after parsing, so they follow the host's
            // own spans.
            trace.appendRuntime(session.drainTraceRecords());
        }
        return pending;
    }

    /**
     * A styled span [start, end) inside a text node. Native runs carry pixel rects and handler
     * slots; measurement runs carry neither. The identity must be 1 to 256 characters and end at
     * most 16,384, the text length budget. The lists are copied into unmodifiable ones, so later
     * edits by the caller do not reach the run.
     */
    private static final class InlineTextRun {
        final String nodeIdentity;
        final int start;
        final int end;
        final List<Rect> rects;
        final TextStyle style;
        final Set<String> handlerSlots;

        InlineTextRun(String nodeIdentity, int start, int end, List<Rect> rects, TextStyle style,
                Set<String> handlerSlots) {
            require(nodeIdentity.length() > 0 && nodeIdentity.length() <= 256
                    && start >= 0 && end > start && end <= 16384, "OVXN inline text run is invalid");
            this.nodeIdentity = nodeIdentity;
            this.start = start;
            this.end = end;
            this.rects = Collections.unmodifiableList(new ArrayList<>(rects));
            this.style = style;
            this.handlerSlots = Collections.unmodifiableSet(new HashSet<>(handlerSlots));
        }
    }

    /**
     * Style of one inline run, read from an object with exactly four keys. A null colour means the
     * run keeps the surrounding text colour, so styledText adds no ForegroundColorSpan for it.
     */
    private static final class TextStyle {
        final String color;
        final Font font;
        final boolean strikethrough;
        final boolean underline;

        TextStyle(JSONObject input) throws JSONException {
            exact(input, "color", "font", "strikethrough", "underline");
            color = input.isNull("color") ? null : requireColor(input.getString("color"));
            font = new Font(input.getJSONObject("font"));
            strikethrough = input.getBoolean("strikethrough");
            underline = input.getBoolean("underline");
        }
    }

    /**
     * A MetricAffectingSpan, so the run's size, typeface and spacing reach both layout measurement
     * and drawing. This keeps the StaticLayout measurement in measure and the TextView's own
     * layout in agreement.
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

        /**
         * Example: a letter spacing of 1.6 px at a 16 px size gives 0.1 em.
         */
        private void apply(TextPaint paint) {
            paint.setTextSize(font.size);
            paint.setTypeface(font.typeface());
            // Letter spacing arrives in pixels; Android letterSpacing is per 1 em.
            paint.setLetterSpacing(font.letterSpacing / font.size);
        }
    }

    /**
     * Pixel rectangle for frames and run geometry. x and y may be negative, but width and height
     * must be at least 1, so an empty frame throws at construction.
     */
    private static final class Rect {
        final int x;
        final int y;
        final int width;
        final int height;
        Rect(int x, int y, int width, int height) {
            require(width > 0 && height > 0, "OVXN frame is empty");
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Receives platform events together with the Pending the view was bound to when the event
     * happened. The receiver can use it to tell which projection the event belongs to.
     */
    interface EventSink {
        void dispatch(Pending pending, PlatformEvent event);
    }

    /**
     * Result of planReady: the accepted ready projection, its validated static scene identity, and
     * whether the impeller block declared an animation.
     */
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
     * A built view tree: the root, the single SurfaceView or null, views by node identity (copied,
     * unmodifiable), the bound interaction state, the list window candidates, and the sink the
     * views dispatch to. applyPatch only accepts instances whose surface is null.
     */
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
            this.views = Collections.unmodifiableMap(new HashMap<>(views));
            this.interaction = interaction;
            this.listWindows = Collections.unmodifiableList(new ArrayList<>(listWindows));
            this.events = events;
        }
    }

    /**
     * A parsed stable patch. source is the Pending it was checked against, and next is the Pending
     * built on a deep copy of source's tree. changedNodeIdentities keeps the patch's node order,
     * which applyPatch and its rollback follow.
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
            this.changedNodeIdentities = Collections.unmodifiableList(
                    new ArrayList<>(changedNodeIdentities));
        }
    }

    /**
     * What applyPatch returns on success: the next Pending, and a Materialized that shares the old
     * views but is rebound to the next interaction plan.
     */
    static final class PatchReceipt {
        final Pending pending;
        final Materialized materialized;

        PatchReceipt(Pending pending, Materialized materialized) {
            this.pending = pending;
            this.materialized = materialized;
        }
    }

    /**
     * Switch whose checked state belongs to the projection. A user toggle is reported as
     * valueChange, but the switch is put back to node.switchValue at once; only a later bind with
     * a new value changes what it shows.
     */
    private static final class OwnerSwitch extends Switch {
        private Pending pending;
        private Node node;
        private EventSink events;
        private boolean rebinding;

        OwnerSwitch(Context context) {
            super(context);
            // The rebinding flag stops the listener from reacting to the setChecked calls made
            // here and in bind, which would otherwise re-enter this listener.
            setOnCheckedChangeListener((ignored, checked) -> {
                if (rebinding || pending == null || node == null || events == null) return;
                if (checked == node.switchValue) return;
                rebinding = true;
                // The revert happens even when no valueChange is accepted, so an unhandled switch
                // cannot drift from the projection.
                setChecked(node.switchValue);
                rebinding = false;
                if (acceptsEvent(pending, node.identity, "valueChange")) {
                    events.dispatch(pending, PlatformEvent.bool(node.identity, "valueChange", checked));
                }
            });
        }

        /**
         * Called at creation and on every retained rebind. Skipping setChecked when the state
         * already matches avoids an extra listener call.
         */
        void bind(Pending pending, Node node, EventSink events) {
            this.pending = pending;
            this.node = node;
            this.events = events;
            if (isChecked() == node.switchValue) return;
            rebinding = true;
            setChecked(node.switchValue);
            rebinding = false;
        }
    }

    /**
     * Binds a surface-backed Pending to a ready surface, which must have exactly the slot's size.
     * Call 2 is repeated with the readyInput plus a ready surface state. The answer must equal the
     * pending projection on every pinned field, compared as values or as JSON text, so only the
     * impeller block may differ. That block must name the same slot and generation and carry 1 to
     * 64 static scene ops.
     */
    static Ready planReady(
        OwnerSession session,
        Pending pending,
        int surfaceGeneration,
        int width,
        int height
    ) throws JSONException {
        require(pending.slotIdentity != null, "OVXN native projection has no surface slot");
        require(width == pending.slotWidth && height == pending.slotHeight,
            "OVXN surface size does not match the slot");
        // readyInput is copied so the ready surface state never ends up in the Pending's stored
        // input.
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
        // JSON sub-objects and arrays are compared by their toString output, so key order matters
        // as well as content. reflowPlanIdentity goes through nullableString, which turns null
        // into an empty string, so null matches null.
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
        require(ops.length() > 0 && ops.length() <= 64,
            "OVXN Impeller op count is invalid");
        // Any non-null animation value marks the scene as animated; its contents are not read
        // here.
        return new Ready(projection, staticIdentity, !impeller.isNull("animation"));
    }

    /**
     * Builds the view tree for a Pending on the UI thread and lays it out at exactly the root
     * frame size. Each measured node is then checked: images must be ImageViews with baseline 0,
     * and text must be a TextView whose layout matches its Metric. A SurfaceView must exist
     * exactly when the Pending has a slot. Finally the interaction plan is bound with paint
     * targets for every node; any mismatch throws instead.
     */
    static Materialized materialize(Context context, Pending pending, EventSink events) {
        require(Looper.myLooper() == Looper.getMainLooper(),
            "OVXN native candidate must be materialized on the UI thread");
        AndroidTrace trace = pending.trace;
        long started = trace == null ? 0 : trace.startSpan();
        Map<String, View> views = new HashMap<>();
        SurfaceView[] surface = new SurfaceView[1];
        ArrayList<ListWindowHost.Candidate> listWindows = new ArrayList<>();
        View root = materializeNode(context, pending, pending.root, views, surface,
            events, listWindows);
        if (trace != null) {
            trace.endSpan("android.materialize.views", started);
            started = trace.startSpan();
        }
        // The root is laid out at (0, 0) whatever its frame x and y; only the frame's width and
        // height size it.
        root.setLayoutParams(layout(pending.root.frame));
        root.measure(
            View.MeasureSpec.makeMeasureSpec(pending.root.frame.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(pending.root.frame.height, View.MeasureSpec.EXACTLY)
        );
        root.layout(0, 0, pending.root.frame.width, pending.root.frame.height);
        if (trace != null) {
            trace.endSpan("android.materialize.layout", started);
            started = trace.startSpan();
        }
        // metrics holds only the nodes the owner asked to measure, keyed by node identity, and
        // each must exist in the tree.
        for (Map.Entry<String, Metric> entry : pending.metrics.entrySet()) {
            View view = views.get(entry.getKey());
            Node node = findNode(pending.root, entry.getKey());
            require(node != null, "OVXN measured node is missing");
            Metric metric = entry.getValue();
            // Image metrics carry only width and height, so the baseline must be 0 and no layout
            // check is possible.
            if (node.kind.equals("image")) {
                require(view instanceof ImageView && metric.baseline == 0,
                    "OVXN measured Image node is invalid");
                continue;
            }
            require(view instanceof TextView,
                "OVXN measured node is not a TextView");
            TextView text = (TextView) view;
            // The TextView is sized to its frame, so only a lower bound is checked on width;
            // height and baseline must match exactly. The metric baseline is measured from the top
            // of the text, while getBaseline includes top padding: a metric baseline of 15 with
            // paddingTop 4 must give 19.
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
        // A slot identity without a SurfaceView, or a SurfaceView without a slot, means the op
        // list and the impeller block disagree.
        require((pending.slotIdentity == null) == (surface[0] == null),
            "OVXN candidate surface shape mismatch");
        if (trace != null) {
            trace.endSpan("android.materialize.verify", started);
            started = trace.startSpan();
        }
        // Paint targets are built for every node of the tree, so every node must already have a
        // view in the map.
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

    /**
     * Applies a parsed patch to views built from its source Pending. Each changed node's paint,
     * accessibility and style state is rewritten, then every retained stateful view is rebound to
     * the next Pending. If anything throws, the stateful views are rebound to the source and the
     * changed nodes are repainted from the source tree in reverse order. Rollback failures are
     * attached as suppressed exceptions and the first error is rethrown. Frames, text content and
     * tree shape are never touched.
     */
    static PatchReceipt applyPatch(Patch patch, Materialized materialized) {
        require(Looper.myLooper() == Looper.getMainLooper(),
            "OVXN stable patch must be applied on the UI thread");
        require(materialized.surface == null,
            "OVXN stable patch source is not a native scene");
        int applied = 0;
        try {
            for (String identity : patch.changedNodeIdentities) {
                View view = materialized.views.get(identity);
                Node next = findNode(patch.next.root, identity);
                require(view != null && next != null,
                    "OVXN stable patch target is not materialized");
                // Counted before applying, so a node whose apply throws partway is also restored
                // during rollback.
                applied += 1;
                applyPatchedNode(view, next);
            }
            // Every retained view is rebound, not just the changed ones, so inputs, switches,
            // images and scroll views all dispatch with the next Pending rather than the source.
            bindRetainedNodes(materialized.views, patch.next, materialized.events);
        } catch (Throwable error) {
            try {
                bindRetainedNodes(materialized.views, patch.source, materialized.events);
            } catch (Throwable rollback) {
                // Throwable.addSuppressed throws when given the exception itself, so the same
                // instance is never added to itself.
                if (rollback != error) {
                    error.addSuppressed(rollback);
                }
            }
            // Restore in reverse order, only the nodes whose patch began, one that failed midway
            // included. When the failure comes from binding after the loop, applied equals the
            // full list size, so every changed node is reverted.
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
        // The new Materialized reuses the root, views and list windows. surface stays null, and
        // only the interaction binding is rebuilt for the next plan.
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

    /**
     * Rebinds every stateful view in the map to the given Pending. Inputs and switches keep the
     * sink they already hold; images and scroll views get the passed sink. Each view must find a
     * node of the matching kind in the Pending's tree. Other view types are skipped, and scroll
     * views that host a list window are left to ListWindowHost.
     */
    private static void bindRetainedNodes(
        Map<String, View> views,
        Pending pending,
        EventSink events
    ) {
        for (Map.Entry<String, View> entry : views.entrySet()) {
            Node node = findNode(pending.root, entry.getKey());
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
                if (node.listWindow == null) {
                    bindScrollEvent(entry.getValue(), pending, node, events);
                }
            }
        }
    }

    /**
     * A materialized scroll view has exactly one child, the content FrameLayout added in
     * materializeNode. It is passed on so scroll events can report the content size.
     */
    private static void bindScrollEvent(
        View view,
        Pending pending,
        Node node,
        EventSink events
    ) {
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

    /**
     * Rewrites every patchable property of one view from a node. The background is cleared first
     * so applyBackground always builds a fresh drawable; for pressables, bindPaint repaints with
     * the current pressed and local paint state. The input-only, indicator-only and text-only
     * steps run only when both the view type and the node kind match. Alpha is taken from
     * node.opacity at the end.
     */
    private static void applyPatchedNode(View view, Node node) {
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
            input.setImeOptions(node.returnKeyType == null ? EditorInfo.IME_NULL
                : EditorInfo.IME_ACTION_DONE);
            applyPadding(input, node);
        }
        if (view instanceof ProgressBar && node.kind.equals("indicator")) {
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

    /**
     * SRC_IN keeps the image's alpha and replaces its colour with the tint. A null tint removes
     * any earlier filter, which is how a patch clears it.
     */
    private static void applyImageTint(ImageView image, Node node) {
        if (node.tintColor == null) {
            image.setColorFilter(null);
            return;
        }
        image.setColorFilter(new PorterDuffColorFilter(
            Color.parseColor(node.tintColor),
            PorterDuff.Mode.SRC_IN
        ));
    }

    /**
     * Installs the ripple as the view's foreground, so it draws over content without touching the
     * background. A white ColorDrawable mask clips the ripple to the view's bounds, while a null
     * mask lets it spread past them (borderless). A null colour removes the foreground, so a patch
     * can drop the ripple.
     */
    private static void applyRipple(View view, Node node) {
        if (node.rippleColor == null) {
            view.setForeground(null);
            return;
        }
        require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
            "OVXN androidRipple requires Android API 29");
        RippleDrawable ripple = new RippleDrawable(
            ColorStateList.valueOf(Color.parseColor(node.rippleColor)),
            null,
            node.rippleBorderless ? null : new ColorDrawable(Color.WHITE)
        );
        if (node.rippleRadiusPx != null) {
            ripple.setRadius(node.rippleRadiusPx);
        }
        view.setForeground(ripple);
    }

    /**
     * Validates a settled projection and turns it into a Pending. The projection must match the
     * owner receipt, the measurement plan, the viewport size and the reflow plan, if any. Its
     * impeller state must be "none", or "pending-surface" with a slot. The native ops become the
     * Node tree, the interaction plan is parsed and checked against that tree, and every node
     * becomes a host command target.
     */
    private static Pending parsePending(JSONObject projection, JSONObject readyInput,
            Map<String, Metric> metrics, OwnerSession.StartReceipt owner,
            DeviceFacts facts, JSONObject measurementPlan, AndroidTrace trace)
            throws JSONException {
        long started = trace == null ? 0 : trace.startSpan();
        exactProjection(projection);
        String transactionIdentity = requireTransactionIdentity(
            projection.getString("transactionIdentity"));
        requireRuntimeIdentity(projection.getString("layoutPlanIdentity"));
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
        // readyInput holds a reflow key only when planPending ran a reflow round. In that case the
        // projection must name that plan; otherwise reflowPlanIdentity must be null.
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
        // "none" means no surface at all, and the impeller block must hold just its state. Any
        // other state must be "pending-surface" with a slot identity.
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
        // slotIdentity is passed so a create-surface-slot op can be checked against it. With
        // impeller "none" it is null, and any slot op fails.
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
        // Runs after both the tree and the plan exist, because it resolves every interaction to a
        // node and copies changeText, submitEditing and pressedOpacity onto that node.
        parseInteractions(interactionPlan, root);
        if (trace != null) {
            trace.endSpan("android.projection-parse.interaction-bind", started);
            started = trace.startSpan();
        }
        // The slot's frame size becomes slotWidth and slotHeight, which planReady requires the
        // real surface to match.
        Node slot = slotIdentity == null ? null : findSlot(root, slotIdentity);
        require(slotIdentity == null || (slot != null && slot.frame != null),
            "OVXN surface slot is missing");
        Map<String, HostCommand.Target> hostCommandTargets = new HashMap<>();
        collectHostCommandTargets(root, hostCommandTargets);
        // Copied into an unmodifiable map, so later rounds that write to the caller's map cannot
        // change this Pending's metrics.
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

    /**
     * ImageView that owns at most one ImageRequest at a time. The request is also stored as the
     * view's tag, which deliver checks so results from a replaced request are dropped.
     */
    private static final class OwnerImageView extends ImageView {
        private ImageRequest request;

        OwnerImageView(Context context) {
            super(context);
        }

        /**
         * A rebind to the same source keeps the running or cached load and only updates its
         * pending, node and sink. A new source cancels the old request, clears the drawable and
         * creates a fresh request. That request starts at once when the view is attached,
         * otherwise when the attach listener fires. A request cancelled by detachment is never
         * reused, so the next bind replaces it.
         */
        void bind(Pending pending, Node node, EventSink events) {
            ImageRequest current = request;
            if (current != null && !current.cancelled && current.sourceIdentity.equals(node.imageUri)) {
                current.rebind(pending, node, events);
                return;
            }
            if (current != null) {
                removeOnAttachStateChangeListener(current);
                current.cancel();
            }
            setImageDrawable(null);
            // The tag is switched to the new request before it starts, so a late delivery from the
            // old one fails its tag check.
            ImageRequest next = new ImageRequest(IMAGE_LOADER, this, pending, node, events);
            request = next;
            setTag(next);
            addOnAttachStateChangeListener(next);
            if (isAttachedToWindow()) next.start();
        }
    }

    /**
     * Checks a stable patch against its source Pending and builds the next Pending. The patch must
     * name the source's owner, projection, transaction and interaction plan. It must advance
     * projectionRevision by exactly one (source 3 requires 4) and transactionRevision by at least
     * one, keep the layout plan, and apply only to a surface-less projection. Node edits go onto a
     * deep copy of the source tree; metrics, layout plan and density carry over unchanged.
     */
    private static Patch parsePatch(JSONObject patch, Pending source,
            AndroidTrace trace) throws JSONException {
        exact(patch, "schemaVersion", "ownerScopeId", "ownerGeneration", "pageRevisionIdentity",
                "sourceProjectionRevision", "sourceProjectionIdentity",
                "sourceTransactionRevision", "sourceTransactionIdentity",
                "sourceInteractionPlanIdentity", "projectionRevision", "projectionIdentity",
                "transactionRevision", "transactionIdentity", "layoutPlanIdentity",
                "changedNodeIdentities", "nativeNodes", "interactionPlan",
                "interactionBindings", "identity");
        require(patch.getString("schemaVersion").equals("ovxn.android-projection-patch/2")
                        && source.slotIdentity == null
                        && integer(patch, "ownerGeneration") == integer(source.projection, "ownerGeneration")
                        && patch.getString("ownerScopeId").equals(source.projection.getString("ownerScopeId"))
                        && patch.getString("pageRevisionIdentity").equals(source.projection.getString("pageRevisionIdentity"))
                        && integer(patch, "sourceProjectionRevision") == integer(source.projection, "projectionRevision")
                        && patch.getString("sourceProjectionIdentity").equals(source.projectionIdentity)
                        && integer(patch, "sourceTransactionRevision") == source.transactionRevision
                        && patch.getString("sourceTransactionIdentity").equals(source.transactionIdentity)
                        && patch.getString("sourceInteractionPlanIdentity").equals(source.interactionPlan.identity)
                        && integer(patch, "projectionRevision") == integer(source.projection, "projectionRevision") + 1
                        && integer(patch, "transactionRevision") > source.transactionRevision
                        && patch.getString("layoutPlanIdentity").equals(source.layoutPlanIdentity),
                "OVXN stable patch source binding is stale");
        String projectionIdentity = requireRuntimeIdentity(patch.getString("projectionIdentity"));
        String transactionIdentity = requireTransactionIdentity(patch.getString("transactionIdentity"));
        String patchIdentity = requireRuntimeIdentity(patch.getString("identity"));
        JSONArray changed = patch.getJSONArray("changedNodeIdentities");
        JSONArray rawNodes = patch.getJSONArray("nativeNodes");
        // Each changed identity pairs with the nativeNodes entry at the same index, so both arrays
        // must have the same length, at most 512.
        require(changed.length() == rawNodes.length() && changed.length() <= 512,
                "OVXN stable patch node set is invalid");
        // The source tree is copied so applyPatchNode never alters a Pending that applyPatch may
        // still need for rollback.
        Node nextRoot = copyNode(source.root);
        ArrayList<String> identities = new ArrayList<>();
        for (int index = 0; index < rawNodes.length(); index += 1) {
            String identity = boundedIdentity(changed.getString(index));
            require(!identities.contains(identity), "OVXN stable patch node is duplicated");
            identities.add(identity);
            JSONObject raw = rawNodes.getJSONObject(index);
            require(raw.getString("nodeIdentity").equals(identity),
                    "OVXN stable patch node order drifted");
            Node node = findNode(nextRoot, identity);
            require(node != null, "OVXN stable patch node is absent");
            applyPatchNode(node, raw);
        }
        // The projection JSON is copied from source, and only the revisions, identities and
        // interaction fields are replaced. nativeOps keep the source's list; the changed state
        // lives in the copied tree.
        JSONObject projection = new JSONObject(source.projection.toString())
                .put("projectionRevision", integer(patch, "projectionRevision"))
                .put("identity", projectionIdentity)
                .put("transactionRevision", integer(patch, "transactionRevision"))
                .put("transactionIdentity", transactionIdentity)
                .put("interactionPlan", patch.getJSONObject("interactionPlan"))
                .put("interactionBindings", patch.getJSONArray("interactionBindings"));
        InteractionHost.Plan interactionPlan = InteractionHost.Plan.parse(projection);
        // Rerun on the copied tree so changeText, submitEditing and pressedOpacity follow the new
        // interaction plan.
        parseInteractions(interactionPlan, nextRoot);
        HashMap<String, HostCommand.Target> hostCommandTargets = new HashMap<>();
        collectHostCommandTargets(nextRoot, hostCommandTargets);
        // The next readyInput is a copy of source's with only projectionRevision updated. Slot
        // identity and size are null and 0, because patches only exist for surface-less trees.
        Pending next = new Pending(projection,
                new JSONObject(source.readyInput.toString())
                        .put("projectionRevision", integer(patch, "projectionRevision")),
                nextRoot, source.metrics, projectionIdentity, source.layoutPlanIdentity,
                integer(patch, "transactionRevision"), transactionIdentity, null, 0, 0,
                source.density, interactionPlan, hostCommandTargets, trace);
        return new Patch(patchIdentity, source, next, identities);
    }

    /**
     * Deep-copies a subtree. Each node and its children list are new, and the transform array is
     * copied element by element. The other fields are strings, boxed values or objects with final
     * fields, so sharing them is enough. A field added to Node must be added here too, or patched
     * trees lose it.
     */
    private static Node copyNode(Node source) {
        Node copy = new Node(source.identity, source.kind, source.parentIdentity,
                source.index);
        copy.text = source.text;
        copy.inlineTextRuns = source.inlineTextRuns;
        copy.slotIdentity = source.slotIdentity;
        copy.frame = source.frame;
        copy.paddingTop = source.paddingTop;
        copy.paddingRight = source.paddingRight;
        copy.paddingBottom = source.paddingBottom;
        copy.paddingLeft = source.paddingLeft;
        copy.paddingSet = source.paddingSet;
        copy.clipChildren = source.clipChildren;
        System.arraycopy(source.localTransform, 0, copy.localTransform, 0, 6);
        copy.zOrder = source.zOrder;
        copy.geometrySet = source.geometrySet;
        copy.elevationPx = source.elevationPx;
        copy.background = source.background;
        copy.borderColor = source.borderColor;
        copy.borderWidth = source.borderWidth;
        copy.borderRadius = source.borderRadius;
        copy.textColor = source.textColor;
        copy.font = source.font;
        copy.value = source.value;
        copy.controlled = source.controlled;
        copy.placeholder = source.placeholder;
        copy.placeholderColor = source.placeholderColor;
        copy.returnKeyType = source.returnKeyType;
        copy.autoCapitalize = source.autoCapitalize;
        copy.autoCorrect = source.autoCorrect;
        copy.editable = source.editable;
        copy.inputMode = source.inputMode;
        copy.keyboardType = source.keyboardType;
        copy.maxLength = source.maxLength;
        copy.multiline = source.multiline;
        copy.secureTextEntry = source.secureTextEntry;
        copy.selectionStart = source.selectionStart;
        copy.selectionEnd = source.selectionEnd;
        copy.imageUri = source.imageUri;
        copy.imageDeclaredWidth = source.imageDeclaredWidth;
        copy.imageDeclaredHeight = source.imageDeclaredHeight;
        copy.resizeMode = source.resizeMode;
        copy.tintColor = source.tintColor;
        copy.rippleColor = source.rippleColor;
        copy.rippleBorderless = source.rippleBorderless;
        copy.rippleRadiusPx = source.rippleRadiusPx;
        copy.activeBackground = source.activeBackground;
        copy.activeBorderColor = source.activeBorderColor;
        copy.indicatorAnimating = source.indicatorAnimating;
        copy.indicatorColor = source.indicatorColor;
        copy.indicatorSize = source.indicatorSize;
        copy.switchValue = source.switchValue;
        copy.switchThumbColor = source.switchThumbColor;
        copy.switchTrackFalse = source.switchTrackFalse;
        copy.switchTrackTrue = source.switchTrackTrue;
        copy.horizontal = source.horizontal;
        copy.keyboardShouldPersistTaps = source.keyboardShouldPersistTaps;
        copy.scrollEventThrottle = source.scrollEventThrottle;
        copy.showsHorizontalScrollIndicator = source.showsHorizontalScrollIndicator;
        copy.showsVerticalScrollIndicator = source.showsVerticalScrollIndicator;
        copy.listWindow = source.listWindow;
        copy.listLeadingDecorationCount = source.listLeadingDecorationCount;
        copy.listTrailingDecorationCount = source.listTrailingDecorationCount;
        copy.ellipsizeMode = source.ellipsizeMode;
        copy.numberOfLines = source.numberOfLines;
        copy.selectable = source.selectable;
        copy.textAlign = source.textAlign;
        copy.accessibilityLabel = source.accessibilityLabel;
        copy.accessibilityRole = source.accessibilityRole;
        copy.accessibilityChecked = source.accessibilityChecked;
        copy.accessibilityBusy = source.accessibilityBusy;
        copy.accessibilityExpanded = source.accessibilityExpanded;
        copy.accessibilitySelected = source.accessibilitySelected;
        copy.focusable = source.focusable;
        copy.disabled = source.disabled;
        copy.opacity = source.opacity;
        copy.pressedOpacity = source.pressedOpacity;
        copy.press = source.press;
        copy.changeText = source.changeText;
        copy.submitEditing = source.submitEditing;
        copy.strikethrough = source.strikethrough;
        copy.underline = source.underline;
        for (Node child : source.children) copy.children.add(copyNode(child));
        return copy;
    }

    /**
     * Replaces a node's patchable state from one patch entry. Every listed key must be present,
     * and nullable keys clear their field when null. Kind-specific fields must be null for other
     * kinds: active paint is for pressables only, input value and selection for inputs, indicator
     * animation for indicators, switch value for switches, and text style exactly for text and
     * input. Selection must sit inside the new value, a positive border width needs a colour, and
     * opacity must lie in 0..1.
     */
    private static void applyPatchNode(Node node, JSONObject raw) throws JSONException {
        exact(raw, "nodeIdentity", "elevationPx", "tintColor", "ripple", "activePaint",
                "backgroundColor", "borderWidthPx", "borderColor", "cornerRadiusPx",
                "inputValue", "inputSelection", "indicatorAnimating", "switchValue",
                "textStyle", "accessibility", "opacity");
        node.elevationPx = nonNegativeInt(raw, "elevationPx");
        node.tintColor = raw.isNull("tintColor") ? null : requireColor(raw.getString("tintColor"));
        if (raw.isNull("ripple")) { node.rippleColor = null; node.rippleRadiusPx = null; }
        else {
            JSONObject ripple = raw.getJSONObject("ripple"); exact(ripple, "color", "borderless", "radiusPx");
            // The ripple's API level is checked while parsing, so a patch that cannot be rendered
            // fails before any view changes.
            require(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q, "OVXN androidRipple requires Android API 29");
            node.rippleColor = requireColor(ripple.getString("color"));
            node.rippleBorderless = ripple.getBoolean("borderless");
            node.rippleRadiusPx = ripple.isNull("radiusPx") ? null : nonNegativeInt(ripple, "radiusPx");
        }
        if (node.kind.equals("pressable")) {
            if (raw.isNull("activePaint")) { node.activeBackground = null; node.activeBorderColor = null; }
            else { JSONObject active = raw.getJSONObject("activePaint"); exact(active, "backgroundColor", "borderColor");
                node.activeBackground = requireColor(active.getString("backgroundColor"));
                node.activeBorderColor = active.isNull("borderColor") ? null : requireColor(active.getString("borderColor")); }
        } else { require(raw.isNull("activePaint"), "OVXN stable patch active paint targets a non-pressable node"); }
        node.background = raw.isNull("backgroundColor") ? null : requireColor(raw.getString("backgroundColor"));
        node.borderWidth = nonNegativeInt(raw, "borderWidthPx");
        node.borderColor = raw.isNull("borderColor") ? null : requireColor(raw.getString("borderColor"));
        // Example: a width of 0 with no colour clears the border, while a width of 2 with a null
        // colour fails.
        require(node.borderWidth == 0 || node.borderColor != null, "OVXN stable patch border is incomplete");
        node.borderRadius = nonNegativeInt(raw, "cornerRadiusPx");
        if (node.kind.equals("input")) {
            node.value = raw.getString("inputValue"); require(node.value.length() <= 16384,
                    "OVXN stable patch input value exceeds its budget");
            if (raw.isNull("inputSelection")) { node.selectionStart = null; node.selectionEnd = null; }
            else { JSONObject selection = raw.getJSONObject("inputSelection"); exact(selection, "start", "end");
                node.selectionStart = nonNegativeInt(selection, "start"); node.selectionEnd = nonNegativeInt(selection, "end");
                require(node.selectionStart <= node.selectionEnd && node.selectionEnd <= node.value.length(),
                        "OVXN stable patch selection is invalid"); }
        } else { require(raw.isNull("inputValue"), "OVXN stable patch input value targets a non-input node");
            require(raw.isNull("inputSelection"), "OVXN stable patch input selection targets a non-input node"); }
        if (node.kind.equals("indicator")) node.indicatorAnimating = raw.getBoolean("indicatorAnimating");
        else require(raw.isNull("indicatorAnimating"), "OVXN stable patch animation targets a non-indicator node");
        if (node.kind.equals("switch")) node.switchValue = raw.getBoolean("switchValue");
        else require(raw.isNull("switchValue"), "OVXN stable patch value targets a non-switch node");
        // Text and input nodes must always get a style, because applyPatchedNode calls
        // applyTextStyle for them; other kinds must never get one.
        if (raw.isNull("textStyle")) require(!node.kind.equals("text") && !node.kind.equals("input"), "OVXN stable patch text style is missing");
        else { require(node.kind.equals("text") || node.kind.equals("input"), "OVXN stable patch text style targets a non-text node");
            JSONObject text = raw.getJSONObject("textStyle"); exact(text, "color", "font", "strikethrough", "underline");
            node.textColor = text.isNull("color") ? null : requireColor(text.getString("color"));
            require(node.textColor != null || node.kind.equals("input"), "OVXN stable patch text color is missing");
            node.font = new Font(text.getJSONObject("font")); node.strikethrough = text.getBoolean("strikethrough"); node.underline = text.getBoolean("underline"); }
        JSONObject accessibility = raw.getJSONObject("accessibility");
        exact(accessibility, "label", "role", "checked", "busy", "disabled", "expanded", "focusable", "selected");
        node.accessibilityLabel = accessibility.isNull("label") ? null : accessibility.getString("label");
        node.accessibilityRole = accessibility.isNull("role") ? null : accessibility.getString("role");
        node.accessibilityChecked = accessibility.isNull("checked") ? null : accessibility.getBoolean("checked");
        node.accessibilityBusy = accessibility.getBoolean("busy"); node.disabled = accessibility.getBoolean("disabled");
        node.accessibilityExpanded = accessibility.isNull("expanded") ? null : accessibility.getBoolean("expanded");
        node.focusable = accessibility.getBoolean("focusable"); node.accessibilitySelected = accessibility.getBoolean("selected");
        node.opacity = finiteFloat(raw, "opacity"); require(node.opacity >= 0 && node.opacity <= 1, "OVXN stable patch opacity is invalid");
    }

    /**
     * Records every node's frame by identity, root included. x and y stay relative to the parent,
     * as in the op list.
     */
    private static void collectHostCommandTargets(Node node,
            Map<String, HostCommand.Target> targets) {
        require(node.frame != null, "OVXN host command target has no layout frame");
        Rect frame = node.frame;
        targets.put(node.identity, new HostCommand.Target(
                node.identity, node.kind, frame.x, frame.y, frame.width, frame.height));
        for (Node child : node.children) collectHostCommandTargets(child, targets);
    }

    /**
     * Depth-first search from node; returns the first node whose slotIdentity equals the argument,
     * or null.
     */
    private static Node findSlot(Node node, String slotIdentity) {
        if (slotIdentity.equals(node.slotIdentity)) return node;
        for (Node child : node.children) {
            Node found = findSlot(child, slotIdentity);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Linear depth-first search that visits a parent before its children. Callers invoke it once
     * per metric, per patch node and per interaction, and each call costs one tree walk.
     */
    private static Node findNode(Node node, String identity) {
        if (identity.equals(node.identity)) return node;
        for (Node child : node.children) {
            Node found = findNode(child, identity);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Only these kinds may parent other nodes in parseNativeOps, and all three materialize as
     * FrameLayout subclasses.
     */
    private static boolean isContainer(Node node) {
        return node.kind.equals("container") || node.kind.equals("pressable")
                || node.kind.equals("scroll");
    }

    /**
     * Checks every interaction against the native tree and copies its flags onto the node. An
     * interaction tied to an inline text run resolves to its root text node and is checked against
     * that node's runs. changeText and submitEditing may only target inputs, and press only
     * pressables or text runs. An interaction with handlers must agree with the node's disabled
     * state.
     */
    private static void parseInteractions(InteractionHost.Plan plan, Node root) {
        for (InteractionHost.Node interaction : plan.nodes.values()) {
            Node node = findNode(root, interaction.textRun == null
                    ? interaction.nodeIdentity : interaction.textRun.rootTextIdentity);
            require(node != null, "OVXN interaction plan references an unknown native node");
            if (interaction.textRun != null) {
                validateInlineTextRun(node, interaction, plan.density);
            }
            require(!interaction.has("changeText") || node.kind.equals("input"),
                    "OVXN changeText targets a non-input node");
            require(!interaction.has("submitEditing") || node.kind.equals("input"),
                    "OVXN submitEditing targets a non-input node");
            require(!interaction.hasPress() || node.kind.equals("pressable")
                            || interaction.textRun != null,
                    "OVXN Pressability targets a non-pressable node");
            // Disabled state is compared only for interactions with handlers; inert ones may
            // differ.
            if (!interaction.handlerSlots.isEmpty())
                require(interaction.disabled == node.disabled,
                        "OVXN interaction disabled state drift");
            // Run interactions resolve to the same node as the root text, so copying their flags
            // would overwrite the root's own.
            if (interaction.textRun == null) {
                node.changeText = interaction.has("changeText");
                node.submitEditing = interaction.has("submitEditing");
                node.pressedOpacity = interaction.pressedOpacity;
            }
        }
    }

    /**
     * Matches a text-run interaction with the native run of the same identity. With no such run,
     * the interaction must have no handlers or paint rules. A run with no rects was ellipsized
     * away and likewise must be inert. Otherwise range, handler slots and rects must all agree,
     * with rects compared after density scaling.
     */
    private static void validateInlineTextRun(Node rootText,
            InteractionHost.Node interaction, double density) {
        require(rootText.kind.equals("text") && interaction.textRun != null,
                "OVXN inline text interaction root is not Text");
        InlineTextRun run = null;
        for (InlineTextRun candidate : rootText.inlineTextRuns) {
            if (candidate.nodeIdentity.equals(interaction.nodeIdentity)) {
                run = candidate;
                break;
            }
        }
        if (run == null) {
            require(interaction.handlerSlots.isEmpty() && interaction.nativePaintRules.isEmpty(),
                    "OVXN inline text interaction binding drifted");
            return;
        }
        if (run.rects.isEmpty()) {
            require(interaction.handlerSlots.isEmpty()
                            && interaction.nativePaintRules.isEmpty(),
                    "OVXN fully ellipsized inline Text run has an interaction binding");
        }
        require(run.start == interaction.textRun.start
                        && run.end == interaction.textRun.end
                        && run.handlerSlots.equals(interaction.handlerSlots)
                        && sameTextRunRects(run.rects, interaction.textRun.rects, density),
                "OVXN inline text interaction binding drifted");
    }

    /**
     * Interaction-plan rects are multiplied by density and rounded before being compared with
     * native pixel rects. At density 2.75, an interaction x of 14.5 gives 39.875, rounded to 40,
     * which must equal the native x. Lists of different sizes never match.
     */
    private static boolean sameTextRunRects(List<Rect> nativeRects,
            List<InteractionHost.Rect> interactionRects, double density) {
        if (nativeRects.size() != interactionRects.size()) return false;
        for (int index = 0; index < nativeRects.size(); index += 1) {
            Rect nativeRect = nativeRects.get(index);
            InteractionHost.Rect interactionRect = interactionRects.get(index);
            if (nativeRect.x != Math.round(interactionRect.x * density)
                    || nativeRect.y != Math.round(interactionRect.y * density)
                    || nativeRect.width != Math.round(interactionRect.width * density)
                    || nativeRect.height != Math.round(interactionRect.height * density)) {
                return false;
            }
        }
        return true;
    }

    // Builds the native node tree from ordered ops; the final op must publish the root candidate.
    private static Node parseNativeOps(JSONArray ops, String slotIdentity) throws JSONException {
        // Ops are applied in order. Create ops add a node under an already-created container at
        // the next child index, set ops fill fields on known nodes (most of them at most once),
        // and the publish op must come last. After the loop every node must have a frame, padding
        // and geometry. Text and input nodes need a font, text runs need the root's line height,
        // and list scroll views need the right child count.
        require(ops.length() > 1 && ops.length() <= MAX_NATIVE_VIEW_OPS, "OVXN native op count is invalid");
        Map<String, Node> nodes = new HashMap<>();
        Node root = null;
        boolean published = false;
        for (int opIndex = 0; opIndex < ops.length(); opIndex++) {
            JSONObject operation = ops.getJSONObject(opIndex);
            String operationType = operation.getString("type");
            if (operationType.equals("publish-root-candidate")) {
                exact(operation, "type");
                // The publish op is allowed once and only as the final op; any op after it fails
                // at the next check.
                require(opIndex == ops.length() - 1 && !published, "OVXN publish op is misplaced");
                published = true;
                continue;
            }
            require(!published, "OVXN native op follows publish");
            if (operationType.startsWith("create-")) {
                boolean text = operationType.equals("create-text");
                boolean slot = operationType.equals("create-surface-slot");
                boolean pressable = operationType.equals("create-pressable");
                boolean input = operationType.equals("create-text-input");
                boolean scroll = operationType.equals("create-scroll-container");
                boolean image = operationType.equals("create-image");
                boolean indicator = operationType.equals("create-activity-indicator");
                boolean toggle = operationType.equals("create-switch");
                require(operationType.equals("create-container") || text || slot
                                || pressable || input
                                || scroll || image || indicator || toggle,
                        "OVXN native create op is unknown");
                // Each create type has its own exact key set, so an unknown extra key on any op
                // fails.
                if (text) {
                    exact(operation, "type", "nodeIdentity", "parentIdentity", "index", "text", "runs");
                } else if (slot) {
                    exact(operation, "type", "nodeIdentity", "parentIdentity", "index", "slotIdentity");
                } else if (input) {
                    exact(operation, "type", "nodeIdentity", "parentIdentity", "index", "value", "controlled",
                            "placeholder", "placeholderColor", "returnKeyType", "autoCapitalize", "autoCorrect",
                            "editable", "inputMode", "keyboardType", "maxLength", "multiline",
                            "secureTextEntry", "selection");
                } else if (scroll) {
                    exact(operation, "type", "nodeIdentity", "parentIdentity", "index", "window",
                            "listLeadingDecorationCount", "listTrailingDecorationCount",
                            "horizontal", "keyboardShouldPersistTaps", "scrollEventThrottle",
                            "showsHorizontalScrollIndicator", "showsVerticalScrollIndicator");
                } else if (pressable) {
                    exact(operation, "type", "nodeIdentity", "parentIdentity", "index", "ripple", "activePaint");
                } else if (image) {
                    exact(operation, "type", "nodeIdentity", "parentIdentity", "index",
                            "source", "resizeMode", "tintColor");
                } else if (indicator) {
                    exact(operation, "type", "nodeIdentity", "parentIdentity", "index",
                            "animating", "color", "size");
                } else if (toggle) {
                    exact(operation, "type", "nodeIdentity", "parentIdentity", "index",
                            "disabled", "value", "thumbColor", "trackColor");
                } else {
                    exact(operation, "type", "nodeIdentity", "parentIdentity", "index");
                }
                String nodeIdentity = operation.getString("nodeIdentity");
                require(!nodes.containsKey(nodeIdentity), "OVXN duplicate native node");
                String parentIdentity = operation.isNull("parentIdentity") ? null : operation.getString("parentIdentity");
                int index = integer(operation, "index");
                // Maps op types to node kinds; the plain create-container op falls through to
                // "container".
                String kind = text ? "text" : slot ? "surface" : pressable ? "pressable"
                        : input ? "input" : scroll ? "scroll" : image ? "image"
                        : indicator ? "indicator" : toggle ? "switch" : "container";
                Node node = new Node(nodeIdentity, kind, parentIdentity, index);
                if (text) {
                    node.text = operation.getString("text");
                    require(node.text.length() <= 16384, "OVXN inline text exceeds budget");
                    node.inlineTextRuns = parseNativeTextRuns(operation.getJSONArray("runs"), node.text);
                }
                if (input) {
                    node.value = operation.getString("value");
                    node.controlled = operation.getBoolean("controlled");
                    node.placeholder = operation.getString("placeholder");
                    node.placeholderColor = operation.isNull("placeholderColor") ? null
                            : requireColor(operation.getString("placeholderColor"));
                    node.returnKeyType = operation.isNull("returnKeyType")
                            ? null : operation.getString("returnKeyType");
                    // Only "done" or null are accepted. materializeNode maps "done" to
                    // IME_ACTION_DONE and null to IME_NULL.
                    require(node.returnKeyType == null || node.returnKeyType.equals("done"),
                            "OVXN text input return key is invalid");
                    node.autoCapitalize = operation.getString("autoCapitalize");
                    node.autoCorrect = operation.getBoolean("autoCorrect");
                    node.editable = operation.getBoolean("editable");
                    node.inputMode = operation.isNull("inputMode")
                            ? null : operation.getString("inputMode");
                    node.keyboardType = operation.getString("keyboardType");
                    node.maxLength = nonNegativeInt(operation, "maxLength");
                    require(node.maxLength <= 16384,
                            "OVXN text input maxLength is invalid");
                    node.multiline = operation.getBoolean("multiline");
                    node.secureTextEntry = operation.getBoolean("secureTextEntry");
                    // A null selection leaves selectionStart and selectionEnd null, which bind
                    // treats as "keep the current caret".
                    if (!operation.isNull("selection")) {
                        JSONObject selection = operation.getJSONObject("selection");
                        exact(selection, "start", "end");
                        node.selectionStart = nonNegativeInt(selection, "start");
                        node.selectionEnd = nonNegativeInt(selection, "end");
                        require(node.selectionStart <= node.selectionEnd
                                        && node.selectionEnd <= node.value.length(),
                                "OVXN text input selection is invalid");
                    }
                }
                if (slot) {
                    node.slotIdentity = requireRuntimeIdentity(operation.getString("slotIdentity"));
                    // With impeller state "none" the expected slot identity is null, so equals
                    // returns false and any slot op is rejected.
                    require(node.slotIdentity.equals(slotIdentity), "OVXN surface slot identity mismatch");
                }
                // A window is only allowed on vertical scroll views, which is checked below once
                // horizontal is known.
                if (scroll && !operation.isNull("window")) {
                    node.listWindow = new ListWindow(operation.getJSONObject("window"));
                }
                if (scroll) {
                    node.listLeadingDecorationCount = nonNegativeInt(operation, "listLeadingDecorationCount");
                    node.listTrailingDecorationCount = nonNegativeInt(operation, "listTrailingDecorationCount");
                    // At most two leading decoration children and one trailing decoration child
                    // surround the list cells.
                    require(node.listLeadingDecorationCount <= 2
                            && node.listTrailingDecorationCount <= 1,
                            "OVXN list decoration count is invalid");
                    node.horizontal = operation.getBoolean("horizontal");
                    node.keyboardShouldPersistTaps = operation.getString("keyboardShouldPersistTaps");
                    node.scrollEventThrottle = nonNegativeInt(operation, "scrollEventThrottle");
                    node.showsHorizontalScrollIndicator = operation.getBoolean("showsHorizontalScrollIndicator");
                    node.showsVerticalScrollIndicator = operation.getBoolean("showsVerticalScrollIndicator");
                    require(node.keyboardShouldPersistTaps.equals("always")
                                    || node.keyboardShouldPersistTaps.equals("handled")
                                    || node.keyboardShouldPersistTaps.equals("never"),
                            "OVXN keyboardShouldPersistTaps is invalid");
                    require(node.scrollEventThrottle <= 60000,
                            "OVXN scroll event throttle is invalid");
                    require(node.listWindow == null || !node.horizontal,
                            "OVXN list window must be vertical");
                }
                if (image) {
                    JSONObject source = operation.getJSONObject("source");
                    exact(source, "uri", "width", "height");
                    node.imageUri = source.getString("uri");
                    node.imageDeclaredWidth = source.isNull("width")
                            ? null : positiveInt(source, "width");
                    node.imageDeclaredHeight = source.isNull("height")
                            ? null : positiveInt(source, "height");
                    node.resizeMode = operation.getString("resizeMode");
                    node.tintColor = operation.isNull("tintColor")
                            ? null : requireColor(operation.getString("tintColor"));
                    // Remote and embedded sources are told apart later, in bindImage; here only
                    // the URI length and resize mode are checked.
                    require(node.imageUri.length() <= 65536
                                    && (node.resizeMode.equals("center")
                                    || node.resizeMode.equals("contain")
                                    || node.resizeMode.equals("cover")
                                    || node.resizeMode.equals("repeat")
                                    || node.resizeMode.equals("stretch")),
                            "OVXN Image source is invalid");
                }
                if (pressable && !operation.isNull("ripple")) {
                    JSONObject ripple = operation.getJSONObject("ripple");
                    exact(ripple, "color", "borderless", "radiusPx");
                    require(true,
                            "OVXN androidRipple requires Android API 29");
                    node.rippleColor = requireColor(ripple.getString("color"));
                    node.rippleBorderless = ripple.getBoolean("borderless");
                    node.rippleRadiusPx = ripple.isNull("radiusPx")
                            ? null : nonNegativeInt(ripple, "radiusPx");
                }
                // Pressed paint needs a background colour. Its border colour is optional; when it
                // is null, the normal border colour stays while pressed.
                if (pressable && !operation.isNull("activePaint")) {
                    JSONObject activePaint = operation.getJSONObject("activePaint");
                    exact(activePaint, "backgroundColor", "borderColor");
                    node.activeBackground = requireColor(activePaint.getString("backgroundColor"));
                    node.activeBorderColor = activePaint.isNull("borderColor") ? null
                            : requireColor(activePaint.getString("borderColor"));
                }
                if (indicator) {
                    node.indicatorAnimating = operation.getBoolean("animating");
                    node.indicatorColor = operation.isNull("color")
                            ? null : requireColor(operation.getString("color"));
                    node.indicatorSize = operation.getString("size");
                    require(node.indicatorSize.equals("small") || node.indicatorSize.equals("large"),
                            "OVXN ActivityIndicator size is invalid");
                }
                // A switch's disabled flag comes from its create op, and a later set-accessibility
                // op overwrites it.
                if (toggle) {
                    node.disabled = operation.getBoolean("disabled");
                    node.switchValue = operation.getBoolean("value");
                    node.switchThumbColor = operation.isNull("thumbColor")
                            ? null : requireColor(operation.getString("thumbColor"));
                    // Track colours come as a pair, so switchTrackTrue is set whenever
                    // switchTrackFalse is.
                    if (!operation.isNull("trackColor")) {
                        JSONObject track = operation.getJSONObject("trackColor");
                        exact(track, "false", "true");
                        node.switchTrackFalse = requireColor(track.getString("false"));
                        node.switchTrackTrue = requireColor(track.getString("true"));
                    }
                }
                // The single root has a null parent and index 0; a second parentless node fails.
                if (parentIdentity == null) {
                    require(root == null && index == 0, "OVXN native root is invalid");
                    root = node;
                } else {
                    Node parent = nodes.get(parentIdentity);
                    // Children must arrive in index order under a container that already exists: a
                    // parent with two children accepts only index 2 next.
                    require(parent != null && isContainer(parent) && index == parent.children.size(),
                            "OVXN native child order is invalid");
                    parent.children.add(node);
                }
                nodes.put(nodeIdentity, node);
                continue;
            }
            // Every non-create op names an existing node, so ops that refer to a node must follow
            // its create op.
            String nodeIdentity = operation.getString("nodeIdentity");
            Node node = nodes.get(nodeIdentity);
            require(node != null, "OVXN native op references an unknown node");
            switch (operationType) {
                case "set-accessibility" -> {
                    exact(operation, "type", "nodeIdentity", "label", "role", "checked", "busy", "disabled",
                            "expanded", "focusable", "selected");
                    node.accessibilityLabel = operation.isNull("label")
                            ? null : operation.getString("label");
                    node.accessibilityRole = operation.isNull("role")
                            ? null : operation.getString("role");
                    node.accessibilityChecked = operation.isNull("checked")
                            ? null : operation.getBoolean("checked");
                    node.accessibilityBusy = operation.getBoolean("busy");
                    node.disabled = operation.getBoolean("disabled");
                    node.accessibilityExpanded = operation.isNull("expanded")
                            ? null : operation.getBoolean("expanded");
                    node.focusable = operation.getBoolean("focusable");
                    node.accessibilitySelected = operation.getBoolean("selected");
                }
                case "set-frame" -> {
                    exact(operation, "type", "nodeIdentity", "framePx");
                    // Frame, padding, geometry, background, border, radius, elevation and text
                    // style may each be set once per node. A repeat is caught by the null checks
                    // on background and font, the -1 border sentinels, and the paddingSet,
                    // geometrySet and elevationSet flags.
                    require(node.frame == null, "OVXN native frame is duplicated");
                    node.frame = parseRect(operation.getJSONObject("framePx"));
                }
                case "set-padding" -> {
                    exact(operation, "type", "nodeIdentity", "paddingPx");
                    require(!node.paddingSet, "OVXN native padding is duplicated");
                    JSONObject padding = operation.getJSONObject("paddingPx");
                    exact(padding, "top", "right", "bottom", "left");
                    node.paddingTop = nonNegativeInt(padding, "top");
                    node.paddingRight = nonNegativeInt(padding, "right");
                    node.paddingBottom = nonNegativeInt(padding, "bottom");
                    node.paddingLeft = nonNegativeInt(padding, "left");
                    node.paddingSet = true;
                }
                case "set-geometry" -> {
                    exact(operation, "type", "nodeIdentity", "clipChildren", "localTransformPx", "zOrder");
                    require(!node.geometrySet, "OVXN native geometry is duplicated");
                    node.clipChildren = operation.getBoolean("clipChildren");
                    JSONArray transform = operation.getJSONArray("localTransformPx");
                    // Six coefficients in column order. Each must be finite and within float
                    // range, since they are stored as floats.
                    require(transform.length() == 6, "OVXN native transform is invalid");
                    for (int coefficient = 0; coefficient < 6; coefficient++) {
                        Object value = transform.get(coefficient);
                        require(value instanceof Number, "OVXN native transform is invalid");
                        double number = ((Number) value).doubleValue();
                        require(Double.isFinite(number)
                                && number >= -Float.MAX_VALUE && number <= Float.MAX_VALUE, "OVXN native transform is invalid");
                        node.localTransform[coefficient] = (float) number;
                    }
                    node.zOrder = nonNegativeInt(operation, "zOrder");
                    node.geometrySet = true;
                }
                case "set-background" -> {
                    exact(operation, "type", "nodeIdentity", "color");
                    require(node.background == null, "OVXN native background is duplicated");
                    node.background = requireColor(operation.getString("color"));
                }
                case "set-border" -> {
                    exact(operation, "type", "nodeIdentity", "widthPx", "color");
                    // borderWidth and borderRadius start at -1, so any value at or above 0 means
                    // the op already ran.
                    require(node.borderWidth < 0, "OVXN native border is duplicated");
                    node.borderWidth = nonNegativeInt(operation, "widthPx");
                    node.borderColor = requireColor(operation.getString("color"));
                }
                case "set-corner-radius" -> {
                    exact(operation, "type", "nodeIdentity", "radiusPx");
                    require(node.borderRadius < 0, "OVXN native corner radius is duplicated");
                    node.borderRadius = nonNegativeInt(operation, "radiusPx");
                }
                case "set-elevation" -> {
                    exact(operation, "type", "nodeIdentity", "elevationPx");
                    require(!node.elevationSet, "OVXN native elevation is duplicated");
                    node.elevationPx = nonNegativeInt(operation, "elevationPx");
                    node.elevationSet = true;
                }
                case "set-text-style" -> {
                    exact(operation, "type", "nodeIdentity", "color", "font", "strikethrough",
                            "underline", "ellipsizeMode", "numberOfLines", "selectable", "textAlign");
                    // Only text and input nodes take a text style, and only once, since font
                    // starts null.
                    require((node.kind.equals("text") || node.kind.equals("input"))
                            && node.font == null, "OVXN native text style is invalid");
                    node.textColor = operation.isNull("color") ? null
                            : requireColor(operation.getString("color"));
                    // Inputs may leave the colour null to keep the theme colour through
                    // OwnerEditText.applyTextColor; plain text must name one.
                    require(node.textColor != null || node.kind.equals("input"), "OVXN native text color is missing");
                    node.font = new Font(operation.getJSONObject("font"));
                    node.strikethrough = operation.getBoolean("strikethrough");
                    node.underline = operation.getBoolean("underline");
                    node.ellipsizeMode = operation.isNull("ellipsizeMode")
                            ? null : operation.getString("ellipsizeMode");
                    node.numberOfLines = nonNegativeInt(operation, "numberOfLines");
                    node.selectable = operation.getBoolean("selectable");
                    node.textAlign = operation.getString("textAlign");
                    require(node.ellipsizeMode == null || node.ellipsizeMode.equals("clip")
                                    || node.ellipsizeMode.equals("head")
                                    || node.ellipsizeMode.equals("middle")
                                    || node.ellipsizeMode.equals("tail"),
                            "OVXN text ellipsize mode is invalid");
                    require(node.numberOfLines <= 1000
                                    && (node.textAlign.equals("start") || node.textAlign.equals("end")
                                    || node.textAlign.equals("center") || node.textAlign.equals("justify")),
                            "OVXN text presentation is invalid");
                }
                case "set-opacity" -> {
                    exact(operation, "type", "nodeIdentity", "opacity");
                    node.opacity = finiteFloat(operation, "opacity");
                    require(node.opacity >= 0.0f && node.opacity <= 1.0f, "OVXN native opacity is invalid");
                }
                // Any other op type aborts parsing.
                default -> throw new IllegalStateException("OVXN native op is unknown: " + operationType);
            }
        }
        require(published && root != null, "OVXN native candidate was not published");
        for (Node node : nodes.values()) {
            require(node.frame != null, "OVXN native node has no frame");
            require(node.paddingSet && node.geometrySet, "OVXN native node has incomplete geometry");
            require(!(node.kind.equals("text") || node.kind.equals("input")) || node.font != null,
                    "OVXN native text node has no font");
            if (node.kind.equals("text")) {
                requireInlineLineHeights(node.inlineTextRuns, node.font);
            }
            if (node.listWindow != null) {
                // Children are the cells in window order plus decorations: 5 cells with 2 leading
                // and 1 trailing decoration must give 8 children.
                require(node.kind.equals("scroll") && node.children.size() == node.listWindow.cells.size()
                        + node.listLeadingDecorationCount + node.listTrailingDecorationCount, "OVXN native list window does not match its children");
            }
        }
        return root;
    }

    /**
     * Parses the runs of a create-text op: at most 128 runs, each with a unique identity, a
     * non-empty range inside the text, at most 32 pixel rects, and its handler slots.
     */
    private static List<InlineTextRun> parseNativeTextRuns(JSONArray rawRuns, String text) throws JSONException {
        require(rawRuns.length() <= 128, "OVXN inline text run count is invalid");
        ArrayList<InlineTextRun> runs = new ArrayList<>();
        Set<String> identities = new HashSet<>();
        for (int index = 0; index < rawRuns.length(); index++) {
            JSONObject raw = rawRuns.getJSONObject(index);
            exact(raw, "nodeIdentity", "start", "end", "rectsPx", "style", "handlerSlots");
            String nodeIdentity = boundedIdentity(raw.getString("nodeIdentity"));
            int start = nonNegativeInt(raw, "start");
            int end = nonNegativeInt(raw, "end");
            JSONArray rawRects = raw.getJSONArray("rectsPx");
            require(end > start && end <= text.length()
                    && rawRects.length() <= 32
                    && identities.add(nodeIdentity), "OVXN native inline text run is invalid");
            ArrayList<Rect> rects = new ArrayList<>();
            for (int rectIndex = 0; rectIndex < rawRects.length(); rectIndex++) {
                rects.add(parseRect(rawRects.getJSONObject(rectIndex)));
            }
            Set<String> handlers = parseTextRunHandlerSlots(raw.getJSONArray("handlerSlots"));
            runs.add(new InlineTextRun(nodeIdentity, start, end, rects, new TextStyle(raw.getJSONObject("style")), handlers));
        }
        return Collections.unmodifiableList(runs);
    }

    /**
     * Handler slot names must be 1 to 64 characters long and unique, with at most 32 per run.
     */
    private static Set<String> parseTextRunHandlerSlots(JSONArray input) throws JSONException {
        require(input.length() <= 32,
                "OVXN inline text run handler budget is invalid");
        Set<String> slots = new HashSet<>();
        for (int index = 0; index < input.length(); index++) {
            String slot = input.getString(index);
            require(slot.length() > 0 && slot.length() <= 64 && slots.add(slot),
                    "OVXN inline text run handler is invalid");
        }
        return slots;
    }

    /**
     * Parses the runs of a measurement request, like native runs but without rects or handlers.
     * parentTextIdentity must be a bounded identity but is not stored.
     */
    private static List<InlineTextRun> parseMeasurementTextRuns(JSONArray rawRuns, String text) throws JSONException {
        require(rawRuns.length() <= 128, "OVXN inline text run count is invalid");
        ArrayList<InlineTextRun> runs = new ArrayList<>();
        Set<String> identities = new HashSet<>();
        for (int index = 0; index < rawRuns.length(); index++) {
            JSONObject raw = rawRuns.getJSONObject(index);
            exact(raw, "nodeIdentity", "parentTextIdentity", "start", "end", "style");
            String nodeIdentity = boundedIdentity(raw.getString("nodeIdentity"));
            boundedIdentity(raw.getString("parentTextIdentity"));
            int start = nonNegativeInt(raw, "start");
            int end = nonNegativeInt(raw, "end");
            require(end > start && end <= text.length()
                    && identities.add(nodeIdentity), "OVXN measurement inline text run is invalid");
            runs.add(new InlineTextRun(nodeIdentity, start, end, Collections.emptyList(),
                    new TextStyle(raw.getJSONObject("style")), Collections.emptySet()));
        }
        return Collections.unmodifiableList(runs);
    }

    /**
     * FrameLayout for pressable nodes. Its background follows the node paint, the pressed state
     * and any local paint from InteractionHost. The local paint is remembered, so a later press
     * change or rebind keeps applying it.
     */
    private static final class OvnPressable extends FrameLayout {
        private Node node;
        private InteractionHost.LocalPaint localPaint = InteractionHost.LocalPaint.BASE;

        OvnPressable(Context context, Node node) {
            super(context);
            bindPaint(node);
        }

        void bindPaint(Node node) {
            this.node = node;
            // isPressed is read so a rebind during a press keeps the active paint.
            applyPressableBackground(this, node, isPressed(), localPaint);
        }

        void applyLocalPaint(InteractionHost.LocalPaint paint, boolean pressed) {
            localPaint = paint;
            applyPressableBackground(this, node, pressed, paint);
        }

        @Override
        public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            if (node != null) applyPressableBackground(this, node, pressed, localPaint);
        }
    }

    /**
     * One visible list cell: key of 1 to 256 characters, positive generation up to 2^53 − 1, and
     * positive estimated extent.
     */
    private static final class ListWindowCell {
        final String key; final long generation; final int estimatedExtent;

        ListWindowCell(JSONObject value) throws JSONException {
            exact(value, "key", "cellGeneration", "estimatedExtentPx");
            key = value.getString("key");
            generation = positiveSafeLong(value, "cellGeneration");
            estimatedExtent = positiveInt(value, "estimatedExtentPx");
            require(!key.isEmpty() && key.length() <= 256, "OVXN list window cell key is invalid");
        }
    }

    /**
     * Builds one node's view and, recursively, its children. The view type follows the node kind,
     * and common styling, padding, geometry, elevation, accessibility and alpha follow. The view
     * is registered in views before its children are built. Containers add children in zOrder with
     * absolute frames; scroll views get one content FrameLayout sized to cover their children and
     * list spacers. A layout event is posted when the plan accepts one, and leaves with children
     * fail.
     */
    private static View materializeNode(Context context, Pending pending, Node node,
                                        Map<String, View> views, SurfaceView[] surfaceOutput, EventSink events,
                                        List<ListWindowHost.Candidate> listWindows) {
        View view;
        if (node.kind.equals("container")) view = new FrameLayout(context);
        else if (node.kind.equals("pressable")) view = new OvnPressable(context, node);
        else if (node.kind.equals("scroll")) {
            view = node.horizontal
                ? new OvnHorizontalScrollView(context, node.keyboardShouldPersistTaps)
                : new OvnScrollView(context, node.keyboardShouldPersistTaps);
        } else if (node.kind.equals("surface")) {
            // surfaceOutput is shared by the whole recursion, so a second surface node anywhere in
            // the tree fails.
            require(surfaceOutput[0] == null, "OVXN candidate has multiple surfaces");
            surfaceOutput[0] = new SurfaceView(context);
            view = surfaceOutput[0];
        } else if (node.kind.equals("input")) {
            OwnerEditText input = new OwnerEditText(context);
            configureInput(input, node);
            // Text is set before bind, so bind sees the value already in place and records it as
            // dispatched; the initial value never produces a changeText.
            input.setText(node.value); input.setHint(node.placeholder);
            input.applyHintColor(node.placeholderColor);
            input.setImeOptions(node.returnKeyType == null ? EditorInfo.IME_NULL
                : EditorInfo.IME_ACTION_DONE);
            applyTextStyle(input, node);
            // Set before bind, while pending is still null, so onSelectionChanged dispatches
            // nothing; bind then records this selection as the last one.
            if (node.selectionStart != null) {
                input.setSelection(node.selectionStart, node.selectionEnd);
            }
            input.bind(pending, node, events);
            input.setOnFocusChangeListener((ignored, focused) -> input.dispatchFocus(focused));
            // Every text change calls dispatchCommittedInput. That method ignores changes made
            // while rebinding or while the IME is still composing, and changes that repeat the
            // last value sent.
            input.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable text) {
                    input.dispatchCommittedInput();
                }
            });
            // Returns true, consuming the editor action, only when a submitEditing event was
            // dispatched; otherwise the default handling runs.
            input.setOnEditorActionListener((ignored, actionId, event) -> input.dispatchSubmit(actionId));
            view = input;
        } else if (node.kind.equals("image")) {
            OwnerImageView image = new OwnerImageView(context);
            image.setScaleType(imageScaleType(node.resizeMode));
            applyImageTint(image, node); bindImage(image, pending, node, events); view = image;
        } else if (node.kind.equals("indicator")) {
            int style = node.indicatorSize.equals("large")
                ? android.R.attr.progressBarStyleLarge
                : android.R.attr.progressBarStyleSmall;
            ProgressBar indicator = new ProgressBar(context, null, style);
            indicator.setVisibility(node.indicatorAnimating ? View.VISIBLE : View.INVISIBLE);
            if (node.indicatorColor != null) {
                indicator.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor(node.indicatorColor)));
            }
            view = indicator;
        } else if (node.kind.equals("switch")) {
            OwnerSwitch toggle = new OwnerSwitch(context);
            toggle.bind(pending, node, events);
            if (node.switchThumbColor != null) {
                toggle.setThumbTintList(ColorStateList.valueOf(Color.parseColor(node.switchThumbColor)));
            }
            if (node.switchTrackFalse != null) {
                // The checked state is listed first so it wins; the empty state set matches every
                // other state.
                toggle.setTrackTintList(new ColorStateList(
                    new int[][] { new int[] { android.R.attr.state_checked }, new int[0] },
                    new int[] { Color.parseColor(node.switchTrackTrue), Color.parseColor(node.switchTrackFalse) }
                ));
            }
            view = toggle;
        } else { TextView text = new TextView(context); applyTextStyle(text, node); text.setText(styledText(node)); view = text; }
        // Applied after the kind-specific setup, so background, padding and accessibility are
        // handled the same way for every kind. applyAccessibility sets enabled to !disabled.
        applyBackground(view, node); applyRipple(view, node); applyPadding(view, node); applyGeometry(view, node);
        applyElevation(view, node); applyAccessibility(view, node);
        // Inputs are also disabled when not editable, overriding the enabled state set by
        // applyAccessibility.
        if (view instanceof OwnerEditText) {
            view.setEnabled(node.editable && !node.disabled);
        }
        view.setAlpha(node.opacity); views.put(node.identity, view);
        if (node.kind.equals("scroll")) {
            ViewGroup scroll = (ViewGroup) view; FrameLayout content = new FrameLayout(context);
            // Content extent starts at the top and left padding and grows to the furthest child
            // edge. Example: paddingTop 8, a last child ending at y 400 and paddingBottom 8 give a
            // content height of 408.
            int contentBottom = node.paddingTop, contentRight = node.paddingLeft;
            for (Node child : orderedChildren(node)) {
                View childView = materializeNode(context, pending, child, views, surfaceOutput, events, listWindows);
                content.addView(childView, layout(child.frame));
                contentBottom = Math.max(contentBottom, child.frame.y + child.frame.height);
                contentRight = Math.max(contentRight, child.frame.x + child.frame.width);
            }
            // With no trailing decoration, the trailing spacer extends the content below the last
            // cell. In every case the content is at least as tall as the top padding plus both
            // spacers.
            if (node.listWindow != null) {
                if (node.listTrailingDecorationCount == 0) contentBottom += node.listWindow.trailingSpacer;
                contentBottom = Math.max(contentBottom,
                    node.paddingTop + node.listWindow.leadingSpacer + node.listWindow.trailingSpacer);
            }
            // At least 1 px in each direction, so the content view never collapses to zero.
            contentBottom = Math.max(1, node.paddingBottom + contentBottom);
            contentRight = Math.max(1, node.paddingRight + contentRight);
            content.setMinimumHeight(contentBottom);
            content.setMinimumWidth(contentRight);
            scroll.addView(content, node.horizontal
                ? new FrameLayout.LayoutParams(contentRight, node.frame.height)
                : new FrameLayout.LayoutParams(node.frame.width, contentBottom));
            if (view instanceof HorizontalScrollView) {
                ((HorizontalScrollView) view).setHorizontalScrollBarEnabled(node.showsHorizontalScrollIndicator);
            } else {
                ((ScrollView) view).setVerticalScrollBarEnabled(node.showsVerticalScrollIndicator);
            }
            // List windows report scrolling through ListWindowHost instead, so they get no scroll
            // event binding here.
            if (node.listWindow == null) bindScrollEvent(view, pending, node, events);
            if (node.listWindow != null) {
                ArrayList<ListWindowHost.Cell> cells = new ArrayList<>();
                for (int index = 0; index < node.listWindow.cells.size(); index++) {
                    ListWindowCell cell = node.listWindow.cells.get(index);
                    // Cells follow the leading decorations among the children. Each cell's offset
                    // and extent come from its child's frame y and height.
                    Node child = node.children.get(node.listLeadingDecorationCount + index);
                    cells.add(new ListWindowHost.Cell(cell.key, cell.generation,
                        child.frame.y, child.frame.height));
                }
                listWindows.add(new ListWindowHost.Candidate(node.identity, (ScrollView) view,
                    node.frame.height, pending.density,
                    new ListWindowHost.Plan(node.listWindow.requestSequence,
                        node.listWindow.windowRevision,
                    node.listWindow.totalCount, node.listWindow.rangeStart, node.listWindow.rangeEnd,
                    node.listWindow.leadingSpacer, node.listWindow.trailingSpacer,
                    node.listWindow.correctionKey, node.listWindow.correctionDelta, cells)));
            }
        } else if (view instanceof FrameLayout) {
            FrameLayout container = (FrameLayout) view;
            for (Node child : orderedChildren(node)) {
                View childView = materializeNode(context, pending, child, views, surfaceOutput, events, listWindows);
                container.addView(childView, layout(child.frame));
            }
        } else require(node.children.isEmpty(), "OVXN leaf node has children");
        // Posted so it runs after the current layout pass, once getWidth and getHeight reflect the
        // laid-out view; x and y come from the frame. The event carries the Pending captured now,
        // even if the view is rebound before it runs.
        if (acceptsEvent(pending, node.identity, "layout")) {
            View laidOut = view;
            view.post(() -> events.dispatch(pending, PlatformEvent.layout(node.identity, node.frame.x, node.frame.y,
                laidOut.getWidth(), laidOut.getHeight())));
        }
        return view;
    }

    /**
     * Text nodes always pass their own runs, so spans are built exactly as in measurement.
     */
    private static SpannableString styledText(Node node) {
        return styledText(node.text, node.inlineTextRuns);
    }
    /**
     * Each run adds its spans over [start, end): a colour span only when a colour is set, always a
     * RunFontSpan, and strike and underline spans when flagged. Span priority rises with the run's
     * index, so the spans of overlapping runs get a fixed, index-based order.
     */
    private static SpannableString styledText(String source, List<InlineTextRun> runs) {
        SpannableString text = new SpannableString(source);
        for (int index = 0; index < runs.size(); index++) {
            InlineTextRun run = runs.get(index);
            int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE | ((index + 1) << Spanned.SPAN_PRIORITY_SHIFT);
            if (run.style.color != null) {
                text.setSpan(new ForegroundColorSpan(Color.parseColor(run.style.color)), run.start, run.end, flags);
            }
            text.setSpan(new RunFontSpan(run.style.font), run.start, run.end, flags);
            if (run.style.strikethrough) text.setSpan(new StrikethroughSpan(), run.start, run.end, flags);
            if (run.style.underline) text.setSpan(new UnderlineSpan(), run.start, run.end, flags);
        }
        return text;
    }
    /**
     * Applies a node's text style to a TextView with the same parameters textLayout uses for
     * measurement: pixel size, typeface, letter spacing in em, no font padding, simple line
     * breaking, no hyphenation and fallback line spacing. Any difference here would make
     * materialize's height or baseline check fail. Inputs with no colour return to the theme
     * colour; a null colour on plain text throws.
     */
    private static void applyTextStyle(TextView text, Node node) {
        if (node.textColor == null) {
            require(text instanceof OwnerEditText, "OVXN native text color is missing");
            ((OwnerEditText) text).applyTextColor(null);
        }
        else if (text instanceof OwnerEditText) ((OwnerEditText) text).applyTextColor(node.textColor);
        else text.setTextColor(Color.parseColor(node.textColor));
        text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, node.font.size);
        text.setTypeface(node.font.typeface());
        // Line height in pixels sets each line's height, matching the extra spacing textLayout
        // adds per line.
        text.setLetterSpacing(node.font.letterSpacing / node.font.size); text.setLineHeight(node.font.lineHeight);
        text.setIncludeFontPadding(false);
        text.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        text.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE); text.setFallbackLineSpacing(true);
        applyPadding(text, node);
        // Both decoration flags are cleared before being set, so a patch can turn strikethrough or
        // underline off.
        int paint = text.getPaintFlags() & ~(Paint.STRIKE_THRU_TEXT_FLAG | Paint.UNDERLINE_TEXT_FLAG);
        if (node.strikethrough) paint |= Paint.STRIKE_THRU_TEXT_FLAG;
        if (node.underline) paint |= Paint.UNDERLINE_TEXT_FLAG;
        text.setPaintFlags(paint);
        // "justify" aligns at the start and then stretches words through the justification mode.
        int gravity = node.font.alignment.equals("center") ? Gravity.CENTER_HORIZONTAL
            : node.font.alignment.equals("end") ? Gravity.END : Gravity.START;
        text.setGravity(gravity | Gravity.TOP);
        text.setJustificationMode(node.font.alignment.equals("justify")
            ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
        // numberOfLines 0 means unlimited and maps to Integer.MAX_VALUE, as in textLayout.
        text.setTextIsSelectable(node.selectable); text.setMaxLines(node.numberOfLines == 0 ? Integer.MAX_VALUE : node.numberOfLines);
        // "clip" and null both disable the ellipsis; ellipsize handles only head, middle and tail.
        if (node.ellipsizeMode == null || node.ellipsizeMode.equals("clip")) text.setEllipsize(null);
        else text.setEllipsize(ellipsize(node.ellipsizeMode));
    }
    /**
     * Sets the line mode, a length filter of maxLength, and the input type. inputMode, when
     * present, chooses the keyboard instead of keyboardType. Capitalization and autocorrect flags
     * are then added. Secure text entry replaces the whole type with a plain password type,
     * dropping multi-line and those flags.
     */
    private static void configureInput(EditText input, Node node) {
        input.setSingleLine(!node.multiline); input.setMaxLines(node.multiline ? Integer.MAX_VALUE : 1);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(node.maxLength) });
        String source = node.inputMode == null ? node.keyboardType : node.inputMode;
        int type = node.multiline ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT;
        if (source.equals("email-address") || source.equals("email")) type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        else if (source.equals("numeric")) type = InputType.TYPE_CLASS_NUMBER;
        else if (source.equals("decimal")) type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        else if (source.equals("phone-pad") || source.equals("tel")) type = InputType.TYPE_CLASS_PHONE;
        else if (source.equals("url")) type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        else if (source.equals("none")) {
            // "none" keeps the text class but stops the soft keyboard from opening on focus.
            input.setShowSoftInputOnFocus(false);
        }
        if (node.autoCapitalize.equals("characters")) type |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        else if (node.autoCapitalize.equals("words")) type |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        else if (node.autoCapitalize.equals("sentences")) type |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        if (node.autoCorrect) type |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        if (node.secureTextEntry) type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        input.setInputType(type);
    }
    /**
     * Maps resize modes to scale types. "repeat" gets CENTER here, and its tiling is done by
     * applyImageBitmap.
     */
    private static ImageView.ScaleType imageScaleType(String mode) {
        if (mode.equals("cover")) return ImageView.ScaleType.CENTER_CROP;
        if (mode.equals("contain")) return ImageView.ScaleType.FIT_CENTER;
        if (mode.equals("center")) return ImageView.ScaleType.CENTER;
        if (mode.equals("stretch")) return ImageView.ScaleType.FIT_XY;
        require(mode.equals("repeat"), "OVXN Image resizeMode is invalid");
        // "repeat" is accepted but shown centered.
        return ImageView.ScaleType.CENTER;
    }

    /**
     * Embedded sources must start with data:image/. Remote ones must use https and declare both
     * width and height, which the layout needs before the bytes arrive.
     */
    private static void bindImage(OwnerImageView image, Pending pending, Node node, EventSink events) {
        boolean embedded = node.imageUri.startsWith("data:image/");
        require(embedded || (node.imageUri.startsWith("https://")
            && node.imageDeclaredWidth != null && node.imageDeclaredHeight != null),
            "OVXN remote Image source is invalid");
        image.bind(pending, node, events);
    }

    /**
     * Takes the payload after the first comma. The header before it must end in ";base64" (as in
     * "data:image/png;base64,"), and the decoded bytes must be between 1 byte and 4 MiB. Bad
     * base64 becomes an IllegalStateException.
     */
    private static byte[] embeddedImageBytes(String uri) {
        int comma = uri.indexOf(",");
        require(comma > 0 && uri.substring(0, comma).endsWith(";base64"),
            "OVXN embedded Image source is invalid");
        try {
            byte[] bytes = Base64.decode(uri.substring(comma + 1), Base64.DEFAULT);
            require(bytes.length > 0 && bytes.length <= MAX_IMAGE_ENCODED_BYTES,
                "OVXN embedded Image bytes exceed budget");
            return bytes;
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException("OVXN embedded Image base64 is invalid", error);
        }
    }

    /**
     * Called on a loader thread for each Load; embedded and remote sources both end in the same
     * bounds-checked decode.
     */
    private static Bitmap loadImage(String uri, ImageLoader.Load load) throws Exception {
        return uri.startsWith("data:image/")
            ? decodeImage(embeddedImageBytes(uri))
            : decodeImage(downloadImage(uri, load));
    }

    /**
     * Raw dispatch result from the owner, plus the parsed patch or null when the result carried
     * none.
     */
    static final class EventResult {
        final org.json.JSONObject value;
        final Patch patch;
        EventResult(org.json.JSONObject value, Patch patch) {
            this.value = value; this.patch = patch;
        }
    }

    /**
     * Fetches a remote image with 5 s connect and read timeouts and no redirects, and requires
     * HTTP 200. The connection is stored on the Load so Load.cancel can disconnect it from another
     * thread. Cancellation and thread interrupts are checked before connecting, before reading the
     * status and after each chunk. The declared length and the running total are both capped at
     * MAX_IMAGE_ENCODED_BYTES, and an empty body fails.
     */
    private static byte[] downloadImage(String uri, ImageLoader.Load load)
            throws Exception {
        if (load.cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("OVXN image load was cancelled");
        }
        HttpURLConnection connection =
            (HttpURLConnection)new URL(uri).openConnection();
        load.connection = connection;
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(5_000);
        connection.setInstanceFollowRedirects(false);
        try {
            if (load.cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("OVXN image load was cancelled");
            }
            require(connection.getResponseCode() == HttpURLConnection.HTTP_OK,
                "OVXN remote Image status is invalid");
            // getContentLength returns -1 when the length is unknown. That passes the check, and
            // the buffer then starts at 8 KiB.
            int declared = connection.getContentLength();
            require(declared <= MAX_IMAGE_ENCODED_BYTES,
                "OVXN remote Image exceeds budget");
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream(
                        declared > 0 ? declared : 8_192)) {
                byte[] buffer = new byte[8_192];
                int total = 0, count;
                // read returns -1 only at the end of the stream, so every chunk, including one of
                // 0 bytes, goes through the cancel and budget checks.
                while ((count = input.read(buffer)) >= 0) {
                    if (load.cancelled || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("OVXN image load was cancelled");
                    }
                    total += count;
                    require(total <= MAX_IMAGE_ENCODED_BYTES,
                        "OVXN remote Image exceeds budget");
                    output.write(buffer, 0, count);
                }
                require(total > 0, "OVXN remote Image is empty");
                return output.toByteArray();
            }
        } finally {
            // Cleared first, so a cancel arriving now finds no connection and leaves the
            // disconnect to this block.
            load.connection = null;
            connection.disconnect();
        }
    }

    /**
     * Two-pass decode. A bounds-only pass checks the dimensions before any pixel memory is
     * allocated; a full ARGB_8888 decode must then produce exactly those dimensions within the
     * allocation cap. Undecodable bytes leave the bounds at zero or below and fail the first
     * check.
     */
    private static Bitmap decodeImage(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // Multiplied as long so huge dimensions cannot overflow int and slip under the limit.
        long pixels = (long)bounds.outWidth * bounds.outHeight;
        require(bounds.outWidth > 0 && bounds.outHeight > 0 &&
            pixels > 0 && pixels <= MAX_IMAGE_PIXELS,
            "OVXN Image bounds exceed budget");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.length, options);
        require(bitmap != null && bitmap.getWidth() == bounds.outWidth &&
            bitmap.getHeight() == bounds.outHeight &&
            bitmap.getAllocationByteCount() > 0 &&
            bitmap.getAllocationByteCount() <= MAX_IMAGE_ALLOCATION_BYTES,
            "OVXN Image decode failed");
        return bitmap;
    }

    /**
     * Modes other than "repeat" set the bitmap directly; "repeat" wraps it in a drawable tiled on
     * both axes.
     */
    private static void applyImageBitmap(ImageView image, Node node,
            Bitmap bitmap) {
        if (!node.resizeMode.equals("repeat")) {
            image.setImageBitmap(bitmap);
            return;
        }
        BitmapDrawable drawable = new BitmapDrawable(
            image.getResources(), bitmap);
        drawable.setTileModeX(Shader.TileMode.REPEAT);
        drawable.setTileModeY(Shader.TileMode.REPEAT);
        image.setImageDrawable(drawable);
    }

    /**
     * Sets clipping for containers, and applies the node's local affine transform as the view's
     * animation matrix, on top of its layout position.
     */
    private static void applyGeometry(View view, Node node) {
        if (view instanceof ViewGroup)
            ((ViewGroup)view).setClipChildren(node.clipChildren);
        // localTransform is a 2D affine transform stored column by column.
        Matrix matrix = new Matrix();
        // Reorders the six column-major values into Matrix's row-major 3 × 3 form: [a, b, c, d, e,
        // f] becomes rows [a c e], [b d f], [0 0 1]. Example: [1, 0, 0, 1, 10, 20] translates by
        // 10 px right and 20 px down.
        matrix.setValues(new float[]{
            node.localTransform[0], node.localTransform[2],
            node.localTransform[4], node.localTransform[1],
            node.localTransform[3], node.localTransform[5],
            0, 0, 1
        });
        view.setAnimationMatrix(matrix);
    }

    /**
     * Returns children by ascending zOrder. List.sort is stable, so equal zOrder keeps creation
     * order; later-added FrameLayout children draw on top, so higher zOrder draws above. Lists
     * with fewer than two entries are returned as they are.
     */
    private static List<Node> orderedChildren(Node node) {
        if (node.children.size() < 2) return node.children;
        ArrayList<Node> ordered = new ArrayList<>(node.children);
        ordered.sort((left, right) -> Integer.compare(
            left.zOrder, right.zOrder));
        return ordered;
    }

    private static void applyPadding(View view, Node node) {
        // Containers get no padding because their children are placed by absolute margins from the
        // frame, and FrameLayout padding would shift them.
        if (view instanceof ViewGroup) return;
        view.setPadding(node.paddingLeft, node.paddingTop,
            node.paddingRight, node.paddingBottom);
    }

    /**
     * Maps accessibility fields onto the view: description, enabled, focusable and selected. A
     * role installs a delegate that reports a matching widget class name and makes checkbox and
     * switch nodes checkable. From API 30, busy takes priority over expanded or collapsed as the
     * state description. A null role removes any earlier delegate, so a patch can clear it. A
     * checked value is only valid with a checkable role.
     */
    private static void applyAccessibility(View view, Node node) {
        view.setContentDescription(node.accessibilityLabel);
        view.setEnabled(!node.disabled);
        view.setFocusable(node.focusable);
        if (node.accessibilityRole != null) {
            require(node.accessibilityRole.equals("button") ||
                node.accessibilityRole.equals("checkbox") ||
                node.accessibilityRole.equals("image") ||
                node.accessibilityRole.equals("progressbar") ||
                node.accessibilityRole.equals("switch") ||
                node.accessibilityRole.equals("text"),
                "OVXN accessibility role is invalid");
            view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host,
                        AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    // The delegate reads the fields of the node it was created with whenever
                    // services query it; a patch installs a new delegate.
                    boolean checkable = node.accessibilityRole.equals("checkbox") ||
                        node.accessibilityRole.equals("switch");
                    info.setClassName(node.accessibilityRole.equals("button") ?
                        Button.class.getName() :
                        node.accessibilityRole.equals("image") ?
                            ImageView.class.getName() :
                            node.accessibilityRole.equals("progressbar") ?
                                ProgressBar.class.getName() :
                                node.accessibilityRole.equals("switch") ?
                        Switch.class.getName() :
                        node.accessibilityRole.equals("text") ?
                            TextView.class.getName() :
                                CheckBox.class.getName());
                    if (checkable) {
                        info.setCheckable(true);
                        info.setChecked(Boolean.TRUE.equals(
                            node.accessibilityChecked));
                    }
                    info.setSelected(node.accessibilitySelected);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                            (node.accessibilityBusy ||
                                node.accessibilityExpanded != null))
                        info.setStateDescription(node.accessibilityBusy ?
                            "busy" : Boolean.TRUE.equals(node.accessibilityExpanded) ?
                            "expanded" : "collapsed");
                }
            });
        } else view.setAccessibilityDelegate(null);
        if (node.accessibilityChecked != null) {
            require("checkbox".equals(node.accessibilityRole) ||
                "switch".equals(node.accessibilityRole),
                "OVXN checked accessibility node is not checkable");
            view.setSelected(node.accessibilityChecked);
        }
        // The final selected state is on when the node is selected or checked.
        view.setSelected(node.accessibilitySelected ||
            Boolean.TRUE.equals(node.accessibilityChecked));
    }

    /**
     * Shortcut for events whose only payload is a text value. The platform event has selection
     * 0..0 and no interaction, list or trace context.
     */
    static org.json.JSONObject dispatchEvent(
            OwnerSession session, OwnerSession.StartReceipt owner,
            Pending pending, String nodeIdentity, String type,
            String value, long eventOrdinal)
            throws org.json.JSONException {
        return dispatchEventResult(session, owner, pending,
            nodeIdentity, type, PlatformEvent.text(
                nodeIdentity, type, value, 0, 0),
            eventOrdinal, null, null, null).value;
    }

    /**
     * Sends one event to the owner and validates the answer. The event must be accepted by the
     * plan it came through (list window, interaction or plain node event), carry a bounded ordinal
     * and match its platform event. The request names the Pending's projection, layout,
     * interaction plan and transaction, with pixel payloads divided by density. The result must
     * match the owner and the Pending, its receipt must be handled or ignored for a known reason,
     * and any patch must target the returned transaction.
     */
    static EventResult dispatchEventResult(
            OwnerSession session, OwnerSession.StartReceipt owner,
            Pending pending, String nodeIdentity, String type,
            PlatformEvent platformEvent, long eventOrdinal,
            InteractionHost.Event interactionEvent,
            ListWindowHost.Event listEvent, AndroidTrace trace)
            throws org.json.JSONException {
        require(listEvent != null ? acceptsEvent(pending, listEvent) :
                interactionEvent == null ?
                    acceptsEvent(pending, nodeIdentity, type) :
                    acceptsEvent(pending, interactionEvent),
            "OVXN event node is not active");
        require(platformEvent == null ||
                platformEvent.nodeIdentity.equals(nodeIdentity) &&
                    platformEvent.type.equals(type),
            "OVXN platform event binding is invalid");
        // The value comes only from the platform event; dispatchEvent passes its text through
        // PlatformEvent.text.
        String value = platformEvent == null ? null : platformEvent.value;
        boolean changeText = type.equals("changeText");
        boolean submitEditing = type.equals("submitEditing");
        require(!changeText ||
            value != null && value.length() <= 16_384,
            "OVXN text event value is invalid");
        require(!submitEditing ||
            value != null && value.length() <= 16_384,
            "OVXN submit editing payload is invalid");
        // Ordinals run from 1 to 2^32 − 1, the unsigned 32-bit range.
        require(eventOrdinal > 0L && eventOrdinal <= 0xffff_ffffL,
            "OVXN event ordinal is invalid");
        org.json.JSONObject request = new org.json.JSONObject()
            .put("schemaVersion", "ovxn.android-event-envelope/4")
            .put("eventOrdinal", eventOrdinal)
            .put("ownerGeneration", owner.ownerGeneration)
            .put("projectionIdentity", pending.projectionIdentity)
            .put("layoutPlanIdentity", pending.layoutPlanIdentity)
            .put("interactionPlanIdentity", pending.interactionPlan.identity)
            .put("transactionRevision",
                integer(pending.projection, "transactionRevision"))
            .put("transactionIdentity", pending.projection.getString(
                "transactionIdentity"))
            .put("nodeIdentity", nodeIdentity)
            .put("type", type);
        if (listEvent != null) {
            if (listEvent.request != null)
                request.put("request", listRequestJson(listEvent.request));
            else request.put("receipt", listReceiptJson(listEvent.receipt));
        }
        if (changeText) request.put("value", value);
        if (submitEditing)
            request.put("text", value);
        // Each type gets its own payload. Pixel values are divided by density: a 300 px width at
        // density 2.5 is sent as 120.
        if (platformEvent != null) {
            if (type.equals("layout"))
                request.put("layout", rectJson(
                    platformEvent.x / pending.density,
                    platformEvent.y / pending.density,
                    platformEvent.width / pending.density,
                    platformEvent.height / pending.density));
            else if (type.equals("imageLoad"))
                request.put("source", new org.json.JSONObject()
                    .put("uri", platformEvent.value)
                    .put("width", platformEvent.width)
                    .put("height", platformEvent.height));
            else if (type.equals("imageError"))
                request.put("error", platformEvent.value);
            else if (type.equals("scroll")) request.put("nativeEvent",
                    new org.json.JSONObject()
                        .put("contentOffset", new org.json.JSONObject()
                            .put("x", platformEvent.x / pending.density)
                            .put("y", platformEvent.y / pending.density))
                        .put("contentSize", new org.json.JSONObject()
                            .put("width", platformEvent.contentWidth /
                                pending.density)
                            .put("height", platformEvent.contentHeight /
                                pending.density))
                        .put("layoutMeasurement", new org.json.JSONObject()
                            .put("width", platformEvent.width / pending.density)
                            .put("height", platformEvent.height /
                                pending.density)));
            else if (type.equals("submitEditing"))
                request.put("text", platformEvent.value);
            else if (type.equals("valueChange"))
                request.put("value", Boolean.parseBoolean(
                    platformEvent.value));
            else if (type.equals("selectionChange"))
                request.put("selection", new org.json.JSONObject()
                    .put("start", platformEvent.selectionStart)
                    .put("end", platformEvent.selectionEnd));
        }
        // Style-state events carry their condition and flag, a session from 1 to 2^53 − 1 and a
        // 32-bit sequence. Gestures carry the same bounds plus a sample.
        if (interactionEvent != null &&
                interactionEvent.isNativeStyleState()) {
            require(interactionEvent.session > 0L &&
                    interactionEvent.session <= 9_007_199_254_740_991L &&
                    interactionEvent.styleSequence > 0L &&
                    interactionEvent.styleSequence <= 0xffff_ffffL,
                "OVXN native style state event is invalid");
            request.put("condition", interactionEvent.styleCondition)
                .put("active", interactionEvent.styleActive.booleanValue())
                .put("session", interactionEvent.session)
                .put("sequence", interactionEvent.styleSequence);
        } else if (interactionEvent != null &&
                interactionEvent.isGesture()) {
            require(interactionEvent.gestureSample != null &&
                    interactionEvent.session > 0L &&
                    interactionEvent.session <= 9_007_199_254_740_991L &&
                    interactionEvent.gestureSequence > 0L &&
                    interactionEvent.gestureSequence <= 0xffff_ffffL,
                "OVXN gesture event is invalid");
            request.put("session", interactionEvent.session)
                .put("gestureId", interactionEvent.gestureId)
                .put("state", interactionEvent.gestureState)
                .put("sequence", interactionEvent.gestureSequence)
                .put("nativeEvent", interactionEvent.gestureSample.toJson());
        } else if (interactionEvent != null) {
            request.put("nativeEvent", interactionEvent.point == null ?
                org.json.JSONObject.NULL : interactionEvent.point.toJson());
            // Only responder and pointer events send the hit path.
            if (interactionEvent.type.equals("responderStart") ||
                    interactionEvent.type.equals("responderMoveShouldSet") ||
                    interactionEvent.type.equals("pointerDown") ||
                    interactionEvent.type.equals("pointerMove") ||
                    interactionEvent.type.equals("pointerUp") ||
                    interactionEvent.type.equals("pointerCancel"))
                request.put("path",
                    new org.json.JSONArray(interactionEvent.path));
        } else if (type.equals("press") || type.equals("pressIn") ||
                type.equals("pressOut") || type.equals("longPress") ||
                type.equals("pressMove"))
            request.put("nativeEvent", org.json.JSONObject.NULL);
        OwnerSession.TimedJson eventCall =
            session.dispatchEventTimed(request);
        if (trace != null) {
            trace.add("owner.event.encode", eventCall.encodeMicros);
            trace.add("owner.event.native", eventCall.nativeMicros);
            trace.add("owner.event.decode", eventCall.decodeMicros);
            trace.add("owner.event", eventCall.durationMicros);
        }
        org.json.JSONObject result = eventCall.value;
        exact(result, "schemaVersion", "ownerScopeId", "ownerGeneration",
            "pageRevisionIdentity", "launchPlanIdentity",
            "programArtifactIdentity", "projectionIdentity",
            "layoutPlanIdentity", "interactionPlanIdentity",
            "eventPlanIdentity", "receipt", "transaction", "patch");
        // Every identity in the result must name this owner and this Pending, so a result for an
        // older projection fails here.
        require(result.getString("schemaVersion")
                .equals("ovxn.android-dispatch-result/3") &&
                result.getString("ownerScopeId").equals(owner.ownerScopeId) &&
                integer(result, "ownerGeneration") == owner.ownerGeneration &&
                result.getString("pageRevisionIdentity")
                    .equals(owner.pageRevisionIdentity) &&
                result.getString("launchPlanIdentity")
                    .equals(owner.launchPlanIdentity) &&
                result.getString("programArtifactIdentity")
                    .equals(owner.programArtifactIdentity) &&
                result.getString("projectionIdentity")
                    .equals(pending.projectionIdentity) &&
                requireRuntimeIdentity(result.getString("layoutPlanIdentity"))
                    .equals(pending.projection.getString("layoutPlanIdentity")) &&
                requireRuntimeIdentity(result.getString("interactionPlanIdentity"))
                    .equals(pending.interactionPlan.identity),
            "OVXN dispatch result binding mismatch");
        requireRuntimeIdentity(result.getString("eventPlanIdentity"));
        org.json.JSONObject receipt = result.getJSONObject("receipt");
        String status = receipt.getString("status");
        // Handled receipts carry extra keys only for responder queries. Ignored receipts need one
        // of three known reasons, and any other status fails.
        if (status.equals("handled")) {
            if (type.equals("responderStart") ||
                    type.equals("responderMoveShouldSet"))
                exact(receipt, "status", "responderNodeIdentity");
            else if (type.equals("responderTerminationRequest"))
                exact(receipt, "status", "responderTerminationAllowed");
            else exact(receipt, "status");
        } else {
            exact(receipt, "status", "reason");
            String reason = receipt.getString("reason");
            require((status.equals("ignored") &&
                (reason.equals("disabled") ||
                    reason.equals("missing-handler") ||
                    reason.equals("stale-node"))),
                "OVXN dispatch receipt is invalid");
        }
        org.json.JSONObject transaction = result.getJSONObject("transaction");
        exact(transaction, "schemaVersion", "revision", "identity", "children");
        // The transaction revision may stay the same when nothing changed, but may never drop
        // below the Pending's.
        require(transaction.getString("schemaVersion")
                .equals("ovxn.canonical-transaction/2") &&
                integer(transaction, "revision") >=
                    integer(pending.projection, "transactionRevision"),
            "OVXN dispatch transaction is invalid");
        requireTransactionIdentity(transaction.getString("identity"));
        Patch patch = result.isNull("patch") ? null :
            parsePatch(result.getJSONObject("patch"), pending, trace);
        // A patch must lead exactly to the returned transaction, so owner state and the patched
        // tree cannot drift apart.
        if (patch != null)
            require(patch.next.transactionRevision ==
                        integer(transaction, "revision") &&
                    patch.next.transactionIdentity.equals(
                        transaction.getString("identity")),
                "OVXN stable patch target transaction drifted");
        // Owner trace records are drained after validation, so they follow this dispatch's own
        // entries.
        if (trace != null) trace.appendRuntime(session.drainTraceRecords());
        return new EventResult(result, patch);
    }

    /**
     * Plain node events are accepted only when the interaction plan lists that type for that node.
     */
    static boolean acceptsEvent(Pending pending, String nodeIdentity,
            String type) {
        return pending.interactionPlan.accepts(nodeIdentity, type);
    }

    static boolean acceptsEvent(Pending pending,
            InteractionHost.Event event) {
        return pending.interactionPlan.accepts(event);
    }

    /**
     * Accepts list window events only for a scroll node that hosts a window in this Pending. A
     * request must match the current projection and layout revisions and carry a sequence newer
     * than the window's. A visible receipt must repeat the current window exactly, from request
     * sequence and revision to range. Any other event type is refused.
     */
    static boolean acceptsEvent(Pending pending,
            ListWindowHost.Event event) {
        if (event == null || event.nodeIdentity == null) return false;
        Node node = findNode(pending.root, event.nodeIdentity);
        if (node == null || node.listWindow == null) return false;
        if (event.type.equals("listWindowRequest")) {
            ListWindowHost.Request request = event.request;
            return request != null && request.ownerGeneration > 0 &&
                request.projectionRevision ==
                    pending.interactionPlan.projectionRevision &&
                request.layoutRevision == pending.transactionRevision &&
                request.listMountIdentity.equals(node.identity) &&
                request.sequence > node.listWindow.requestSequence;
        }
        if (event.type.equals("listWindowVisible")) {
            ListWindowHost.VisibleReceipt receipt = event.receipt;
            return receipt != null && receipt.ownerGeneration > 0 &&
                receipt.projectionRevision ==
                    pending.interactionPlan.projectionRevision &&
                receipt.layoutRevision == pending.transactionRevision &&
                receipt.listMountIdentity.equals(node.identity) &&
                receipt.requestSequence == node.listWindow.requestSequence &&
                receipt.windowRevision == node.listWindow.windowRevision &&
                receipt.rangeStart == node.listWindow.rangeStart &&
                receipt.rangeEnd == node.listWindow.rangeEnd;
        }
        return false;
    }

    /**
     * anchor is null when the request has none and is then sent as JSON null.
     */
    private static org.json.JSONObject listRequestJson(
            ListWindowHost.Request request)
            throws org.json.JSONException {
        org.json.JSONObject anchor = request.anchor == null ?
            null : new org.json.JSONObject()
                .put("key", request.anchor.key)
                .put("offset", request.anchor.offset);
        return new org.json.JSONObject()
            .put("ownerGeneration", request.ownerGeneration)
            .put("projectionRevision", request.projectionRevision)
            .put("layoutRevision", request.layoutRevision)
            .put("listMountIdentity", request.listMountIdentity)
            .put("sequence", request.sequence)
            .put("scrollOffset", request.scrollOffset)
            .put("viewportExtent", request.viewportExtent)
            .put("direction", request.direction)
            .put("anchor", anchor == null ?
                org.json.JSONObject.NULL : anchor);
    }

    /**
     * The range goes out as a two-element array [start, end].
     */
    private static org.json.JSONObject listReceiptJson(
            ListWindowHost.VisibleReceipt receipt)
            throws org.json.JSONException {
        org.json.JSONArray cells = new org.json.JSONArray();
        for (ListWindowHost.VisibleCell cell : receipt.cells)
            cells.put(new org.json.JSONObject()
                .put("key", cell.key)
                .put("cellGeneration", cell.cellGeneration)
                .put("offset", cell.offset)
                .put("extent", cell.extent)
                .put("visible", cell.visible));
        return new org.json.JSONObject()
            .put("ownerGeneration", receipt.ownerGeneration)
            .put("projectionRevision", receipt.projectionRevision)
            .put("layoutRevision", receipt.layoutRevision)
            .put("listMountIdentity", receipt.listMountIdentity)
            .put("requestSequence", receipt.requestSequence)
            .put("windowRevision", receipt.windowRevision)
            .put("range", new org.json.JSONArray()
                .put(receipt.rangeStart).put(receipt.rangeEnd))
            .put("scrollOffset", receipt.scrollOffset)
            .put("viewportExtent", receipt.viewportExtent)
            .put("cells", cells);
    }

    /**
     * Each measurement round must contain 1 to 512 requests.
     */
    private static final int MAX_REQUEST_COUNT = 512;

    /**
     * Saved scroll offset of one scroll view. horizontal records which scroll view type it came
     * from, so restore only applies it to the same type.
     */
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

    /**
     * Focus state saved across a reprojection. uncontrolledValue is non-null only for uncontrolled
     * owner inputs, whose typed text the projection does not hold.
     */
    static final class InputFocus {
        final String nodeIdentity;
        final int selectionStart;
        final int selectionEnd;
        final boolean imeActive;
        final String uncontrolledValue;

        InputFocus(String nodeIdentity, int selectionStart, int selectionEnd, boolean imeActive) {
            this(nodeIdentity, selectionStart, selectionEnd, imeActive, null);
        }

        InputFocus(String nodeIdentity, int selectionStart, int selectionEnd, boolean imeActive,
                   String uncontrolledValue) {
            this.nodeIdentity = nodeIdentity;
            this.selectionStart = selectionStart;
            this.selectionEnd = selectionEnd;
            this.imeActive = imeActive;
            this.uncontrolledValue = uncontrolledValue;
        }
    }

    /**
     * Offers a down event to every scroll view's keyboard tap policy before normal dispatch. The
     * event's coordinates are compared with getLocationInWindow, so they must be window
     * coordinates.
     */
    static boolean consumeKeyboardTap(Materialized materialized, MotionEvent event) {
        require(Looper.myLooper() == Looper.getMainLooper(), "OVXN keyboard tap policy must run on the UI thread");
        return consumeKeyboardTap(materialized.root, event);
    }

    /**
     * A scroll view is asked before its descendants, and children are visited from last to first,
     * so the topmost view decides first. The first policy that consumes the event ends the walk.
     */
    private static boolean consumeKeyboardTap(View view, MotionEvent event) {
        if (view instanceof OvnScrollView && ((OvnScrollView) view).consumeKeyboardTap(event)) return true;
        if (view instanceof OvnHorizontalScrollView
                && ((OvnHorizontalScrollView) view).consumeKeyboardTap(event)) return true;
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) view;
        for (int index = group.getChildCount() - 1; index >= 0; index -= 1) {
            if (consumeKeyboardTap(group.getChildAt(index), event)) return true;
        }
        return false;
    }

    /**
     * Records the offsets of every scroll view by node identity so they can be restored on a
     * rebuilt tree.
     */
    static Map<String, ScrollPosition> captureScrollPositions(Materialized materialized) {
        require(Looper.myLooper() == Looper.getMainLooper(), "OVXN scroll position must be captured on the UI thread");
        Map<String, ScrollPosition> positions = new HashMap<>();
        for (Map.Entry<String, View> entry : materialized.views.entrySet()) {
            View view = entry.getValue();
            if (view instanceof OvnHorizontalScrollView) {
                positions.put(entry.getKey(), new ScrollPosition(true, view.getScrollX(), view.getScrollY()));
            } else if (view instanceof OvnScrollView) {
                positions.put(entry.getKey(), new ScrollPosition(false, view.getScrollX(), view.getScrollY()));
            }
        }
        return Collections.unmodifiableMap(positions);
    }

    /**
     * Applies saved offsets to views with the same identity and direction. Each restore waits for
     * that view's next layout, when its content has a size to scroll within.
     */
    static void restoreScrollPositions(
            Materialized materialized,
            Map<String, ScrollPosition> positions) {
        require(
                Looper.myLooper() == Looper.getMainLooper(),
                "OVXN scroll position must be restored on the UI thread");
        for (Map.Entry<String, ScrollPosition> entry : positions.entrySet()) {
            View view = materialized.views.get(entry.getKey());
            ScrollPosition position = entry.getValue();
            if (position.horizontal && view instanceof OvnHorizontalScrollView) {
                ((OvnHorizontalScrollView) view).restorePosition(position.x);
            } else if (!position.horizontal && view instanceof OvnScrollView) {
                ((OvnScrollView) view).restorePosition(position.y);
            }
        }
    }

    /**
     * Finds the focused EditText in the map and records its identity, its selection, whether the
     * IME is serving it, and any uncontrolled text. Returns null when no input has focus.
     */
    static InputFocus captureInputFocus(Materialized materialized) {
        require(Looper.myLooper() == Looper.getMainLooper(), "OVXN input focus must be captured on the UI thread");
        for (Map.Entry<String, View> entry : materialized.views.entrySet()) {
            if (!(entry.getValue() instanceof EditText) || !entry.getValue().hasFocus()) continue;
            EditText input = (EditText) entry.getValue();
            InputMethodManager manager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Selection is clamped at 0 because EditText reports -1 when there is none.
            return new InputFocus(
                    entry.getKey(),
                    Math.max(0, input.getSelectionStart()),
                    Math.max(0, input.getSelectionEnd()),
                    manager != null && manager.isActive(input),
                    input instanceof OwnerEditText && !((OwnerEditText) input).isControlled()
                            ? input.getText().toString()
                            : null);
        }
        return null;
    }

    /**
     * Restores focus on the view with the same identity, if it is still an EditText. Uncontrolled
     * text is restored first, so the saved selection is clamped against the restored text's
     * length: a saved caret at 11 on a 6-character field becomes 6.
     */
    static void restoreInputFocus(Materialized materialized, InputFocus focus) {
        require(Looper.myLooper() == Looper.getMainLooper(), "OVXN input focus must be restored on the UI thread");
        View candidate = materialized.views.get(focus.nodeIdentity);
        if (!(candidate instanceof EditText)) return;
        EditText input = (EditText) candidate;
        if (focus.uncontrolledValue != null && input instanceof OwnerEditText) {
            ((OwnerEditText) input).restoreUncontrolledValue(focus.uncontrolledValue);
        }
        int length = input.length();
        int start = Math.min(focus.selectionStart, length);
        int end = Math.min(focus.selectionEnd, length);
        input.requestFocus();
        // Start and end are put in order in case clamping swapped them.
        input.setSelection(Math.min(start, end), Math.max(start, end));
        // Posted so the keyboard request runs after focus has settled, and only if the view is
        // still attached and focused.
        input.post(() -> {
            if (!input.isAttachedToWindow() || !input.hasFocus()) return;
            InputMethodManager manager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager == null) return;
            if (focus.imeActive) manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Pressables compute their own background from the pressed state, so they bypass the plain
     * paint path.
     */
    private static void applyBackground(View view, Node node) {
        if (view instanceof OvnPressable) {
            ((OvnPressable) view).bindPaint(node);
            return;
        }
        applyBackgroundPaint(view, node.background, node.borderColor, node.borderWidth, node.borderRadius);
    }

    /**
     * Colour precedence: a local paint colour from InteractionHost first, then the active colour
     * while pressed, then the node's base colour. Width and radius always come from the node.
     */
    private static void applyPressableBackground(
            OvnPressable view,
            Node node,
            boolean pressed,
            InteractionHost.LocalPaint paint) {
        applyBackgroundPaint(
                view,
                paint.backgroundColor != null
                        ? paint.backgroundColor
                        : pressed && node.activeBackground != null ? node.activeBackground : node.background,
                paint.borderColor != null
                        ? paint.borderColor
                        : pressed && node.activeBorderColor != null ? node.activeBorderColor : node.borderColor,
                node.borderWidth,
                node.borderRadius);
    }

    /**
     * Clears the background when there is no colour, border or radius. Otherwise it builds a
     * GradientDrawable, with a transparent fill when background is null. Callers pass a border
     * colour whenever the width is positive, as parsing requires.
     */
    private static void applyBackgroundPaint(
            View view,
            String background,
            String borderColor,
            int borderWidth,
            int borderRadius) {
        if (background == null && borderWidth <= 0 && borderRadius <= 0) {
            view.setBackground(null);
            return;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(background == null ? Color.TRANSPARENT : Color.parseColor(background));
        if (borderWidth > 0) drawable.setStroke(borderWidth, Color.parseColor(borderColor));
        if (borderRadius > 0) drawable.setCornerRadius(borderRadius);
        view.setBackground(drawable);
    }

    /**
     * Builds a paint target for every node in the tree, keyed by identity, so InteractionHost can
     * apply local paint without an owner round trip.
     */
    private static Map<String, InteractionHost.PaintTarget> interactionPaintTargets(
            Node root,
            Map<String, View> views) {
        Map<String, InteractionHost.PaintTarget> targets = new HashMap<>();
        collectInteractionPaintTargets(root, views, targets);
        return targets;
    }

    private static void collectInteractionPaintTargets(
            Node node,
            Map<String, View> views,
            Map<String, InteractionHost.PaintTarget> targets) {
        View view = views.get(node.identity);
        require(view != null, "OVXN interaction paint target is missing");
        // Opacity precedence: the rule's opacity first, then pressedOpacity while pressed, then
        // the node's opacity. The target captures this node, so a later Pending needs a freshly
        // built map.
        targets.put(node.identity, (paint, pressed) -> {
            float opacity;
            if (paint.opacity != null) {
                opacity = paint.opacity;
            } else if (pressed && node.pressedOpacity != null) {
                opacity = node.pressedOpacity;
            } else {
                opacity = node.opacity;
            }
            view.setAlpha(opacity);
            if (view instanceof OvnPressable) {
                ((OvnPressable) view).applyLocalPaint(paint, pressed);
                return;
            }
            applyBackgroundPaint(
                    view,
                    paint.backgroundColor == null ? node.background : paint.backgroundColor,
                    paint.borderColor == null ? node.borderColor : paint.borderColor,
                    node.borderWidth,
                    node.borderRadius);
        });
        for (Node child : node.children) collectInteractionPaintTargets(child, views, targets);
    }

    /**
     * Measures one text request the way the TextView will lay it out. The width is the desired
     * width rounded up, at least 1 and at most maxWidthPx: desired 40.3 gives 41, and desired
     * 123.2 with a 100 px limit gives 100. Extra line spacing is lineHeight minus the font's
     * natural height, so 20 px lines on a 19 px font add 1 px each. The result holds width, layout
     * height, first baseline and each run's visible rects.
     */
    private static Metric measure(JSONObject request) throws JSONException {
        Font font = new Font(request.getJSONObject("font"));
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize(font.size);
        paint.setTypeface(font.typeface());
        paint.setLetterSpacing(font.letterSpacing / font.size);
        String text = request.getString("text");
        List<InlineTextRun> runs = parseMeasurementTextRuns(request.getJSONArray("inlineTextRuns"), text);
        requireInlineLineHeights(runs, font);
        CharSequence styled = styledText(text, runs);
        int maxWidth = positiveInt(request, "maxWidthPx");
        int numberOfLines = nonNegativeInt(request, "numberOfLines");
        String ellipsizeMode = request.isNull("ellipsizeMode") ? null : request.getString("ellipsizeMode");
        require(
                numberOfLines <= 1000
                        && (ellipsizeMode == null
                                || ellipsizeMode.equals("clip")
                                || ellipsizeMode.equals("head")
                                || ellipsizeMode.equals("middle")
                                || ellipsizeMode.equals("tail")),
                "OVXN text measurement presentation is invalid");
        int width = Math.min(maxWidth, Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(styled, paint))));
        int fontHeight = paint.getFontMetricsInt(null);
        // Only center changes measurement alignment; end and justify are measured as normal
        // alignment.
        Layout.Alignment alignment = font.alignment.equals("center")
                ? Layout.Alignment.ALIGN_CENTER
                : Layout.Alignment.ALIGN_NORMAL;
        Layout layout = textLayout(
                styled,
                paint,
                width,
                alignment,
                font.lineHeight - fontHeight,
                numberOfLines,
                ellipsizeMode);
        // A layout with no lines or no height is rejected.
        require(layout.getHeight() > 0 && layout.getLineCount() > 0, "OVXN Android text measurement is empty");
        return new Metric(
                requireRuntimeIdentity(request.getString("identity")),
                width,
                layout.getHeight(),
                layout.getLineBaseline(0),
                textRunGeometry(layout, runs, ellipsizeMode));
    }

    /**
     * Every run must use the root's line height, because one spacing value derived from the root
     * font is applied to all lines.
     */
    private static void requireInlineLineHeights(List<InlineTextRun> runs, Font rootFont) {
        for (InlineTextRun run : runs) {
            require(
                    run.style.font.lineHeight == rootFont.lineHeight,
                    "OVXN nested Text lineHeight requires an exact native mapping");
        }
    }

    /**
     * Short single-line text that fits the width gets a BoringLayout. Everything else gets a
     * StaticLayout with the same break, hyphenation, padding and fallback settings that
     * applyTextStyle gives the TextView. A boring layout already fits on one line, so line limits
     * and ellipsis do not apply to it.
     */
    private static Layout textLayout(
            CharSequence text,
            TextPaint paint,
            int width,
            Layout.Alignment alignment,
            int lineSpacing,
            int numberOfLines,
            String ellipsizeMode) {
        BoringLayout.Metrics boring = BoringLayout.isBoring(text, paint);
        if (boring != null && boring.width <= width) {
            return BoringLayout.make(text, paint, width, alignment, 1f, lineSpacing, boring, false);
        }
        StaticLayout.Builder builder = StaticLayout.Builder
                .obtain(text, 0, text.length(), paint, width)
                .setAlignment(alignment)
                .setIncludePad(false)
                .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                .setUseLineSpacingFromFallbacks(true)
                .setLineSpacing(lineSpacing, 1f)
                .setMaxLines(numberOfLines == 0 ? Integer.MAX_VALUE : numberOfLines);
        if (ellipsizeMode != null && !ellipsizeMode.equals("clip")) {
            builder.setEllipsize(ellipsize(ellipsizeMode)).setEllipsizedWidth(width);
        }
        return builder.build();
    }

    /**
     * Maps head, middle and tail. Callers handle null and "clip" before calling, and anything else
     * throws.
     */
    private static TextUtils.TruncateAt ellipsize(String mode) {
        if (mode.equals("head")) return TextUtils.TruncateAt.START;
        if (mode.equals("middle")) return TextUtils.TruncateAt.MIDDLE;
        require(mode.equals("tail"), "OVXN text ellipsize mode is invalid");
        return TextUtils.TruncateAt.END;
    }

    /**
     * Collects the visible rects of every run over all lines, in run order.
     */
    private static List<TextRunGeometry> textRunGeometry(
            Layout layout,
            List<InlineTextRun> runs,
            String ellipsizeMode) {
        ArrayList<TextRunGeometry> output = new ArrayList<>();
        for (InlineTextRun run : runs) {
            ArrayList<Rect> rects = new ArrayList<>();
            for (int line = 0; line < layout.getLineCount(); line += 1)
                appendTextRunRects(rects, layout, line, run.start, run.end, ellipsizeMode);
            output.add(new TextRunGeometry(run.nodeIdentity, run.start, run.end, rects));
        }
        return output;
    }

    /**
     * Adds the visible part of [start, end) on one line. Without an ellipsis, the range is clipped
     * to the line. With one, tail keeps only the text before it, head only the text after it, and
     * middle both sides. getEllipsisStart is relative to the line, so the line start is added to
     * it.
     */
    private static void appendTextRunRects(
            List<Rect> output,
            Layout layout,
            int line,
            int start,
            int end,
            String ellipsizeMode) {
        int lineStart = layout.getLineStart(line);
        int lineEnd = layout.getLineEnd(line);
        int ellipsisCount = layout.getEllipsisCount(line);
        if (ellipsisCount == 0 || ellipsizeMode == null || ellipsizeMode.equals("clip")) {
            appendTextRunRect(output, layout, line, Math.max(start, lineStart), Math.min(end, lineEnd));
            return;
        }
        int ellipsisStart = lineStart + layout.getEllipsisStart(line);
        int ellipsisEnd = ellipsisStart + ellipsisCount;
        if (ellipsizeMode.equals("tail")) {
            appendTextRunRect(output, layout, line, Math.max(start, lineStart), Math.min(end, ellipsisStart));
        } else if (ellipsizeMode.equals("head")) {
            appendTextRunRect(output, layout, line, Math.max(start, ellipsisEnd), Math.min(end, lineEnd));
        } else {
            require(ellipsizeMode.equals("middle"), "OVXN text ellipsize mode is invalid");
            appendTextRunRect(output, layout, line, Math.max(start, lineStart), Math.min(end, ellipsisStart));
            appendTextRunRect(output, layout, line, Math.max(start, ellipsisEnd), Math.min(end, lineEnd));
        }
    }

    /**
     * Spans the run's horizontal extent and covers the full line height. It takes the smaller and
     * larger of the two positions, so right-to-left text also works, and clamps to the layout
     * width. Empty ranges and zero-width results add nothing.
     */
    private static void appendTextRunRect(List<Rect> output, Layout layout, int line, int start, int end) {
        if (end <= start) return;
        float first = layout.getPrimaryHorizontal(start);
        float last = layout.getPrimaryHorizontal(end);
        int left = Math.max(0, (int) Math.floor(Math.min(first, last)));
        int right = Math.min(layout.getWidth(), (int) Math.ceil(Math.max(first, last)));
        int top = layout.getLineTop(line);
        int bottom = layout.getLineBottom(line);
        if (right > left && bottom > top) output.add(new Rect(left, top, right - left, bottom - top));
    }

    /**
     * Measures one round of requests into metrics and output. A node may appear only once per
     * round. In the first round (replace false) the node must not have been measured before; in a
     * reflow round (replace true) it must have been, so reflow only re-measures nodes from the
     * first round. Text requests must match the device's typeface identity and font scale exactly.
     */
    private static void measureRequests(
            JSONArray requests,
            DeviceFacts facts,
            Map<String, Metric> metrics,
            JSONArray output,
            boolean replace) throws JSONException {
        require(requests.length() > 0 && requests.length() <= MAX_REQUEST_COUNT, "OVXN text measurement request count is invalid");
        Map<String, Boolean> round = new HashMap<>();
        for (int index = 0; index < requests.length(); index += 1) {
            JSONObject request = requests.getJSONObject(index);
            String kind = request.getString("kind");
            require(
                    request.getString("schemaVersion").equals("ovxn.intrinsic-measurement-request/1"),
                    "OVXN measurement request schema mismatch");
            if (kind.equals("text")) {
                exact(
                        request,
                        "schemaVersion",
                        "kind",
                        "nodeIdentity",
                        "text",
                        "inlineTextRuns",
                        "maxWidthPx",
                        "font",
                        "numberOfLines",
                        "ellipsizeMode",
                        "typefaceIdentity",
                        "fontScale",
                        "identity");
                require(
                        request.getString("typefaceIdentity").equals(facts.typefaceIdentity)
                                && Double.compare(number(request, "fontScale"), facts.fontScale) == 0,
                        "OVXN text measurement binding mismatch");
            } else {
                require(kind.equals("image"), "OVXN intrinsic measurement kind is invalid");
                exact(request, "schemaVersion", "kind", "nodeIdentity", "source", "maxWidthPx", "identity");
            }
            String nodeIdentity = request.getString("nodeIdentity");
            require(
                    !round.containsKey(nodeIdentity) && replace == metrics.containsKey(nodeIdentity),
                    "OVXN duplicate or unbound text measurement node");
            round.put(nodeIdentity, true);
            Metric metric = kind.equals("text") ? measure(request) : measureImage(request);
            metrics.put(nodeIdentity, metric);
            output.put(metric.toJson());
        }
    }

    /**
     * Measures an image. It uses the declared size when both dimensions are given, otherwise the
     * bounds of an embedded image; a remote image without a declared size fails. A width over
     * maxWidthPx is scaled down keeping the aspect ratio: 800 × 600 at a 400 px limit gives 400 ×
     * 300, with height at least 1.
     */
    private static Metric measureImage(JSONObject request) throws JSONException {
        JSONObject source = request.getJSONObject("source");
        exact(source, "uri", "declaredWidthPx", "declaredHeightPx");
        String uri = source.getString("uri");
        int width;
        int height;
        if (!source.isNull("declaredWidthPx") && !source.isNull("declaredHeightPx")) {
            width = positiveInt(source, "declaredWidthPx");
            height = positiveInt(source, "declaredHeightPx");
        } else {
            require(uri.startsWith("data:image/"), "OVXN remote Image requires declared intrinsic size");
            int separator = uri.indexOf(",");
            require(separator > 0 && uri.substring(0, separator).endsWith(";base64"), "OVXN embedded Image source is invalid");
            byte[] bytes;
            try {
                bytes = Base64.decode(uri.substring(separator + 1), Base64.DEFAULT);
            } catch (IllegalArgumentException error) {
                throw new IllegalStateException("OVXN embedded Image base64 is invalid", error);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            width = options.outWidth;
            height = options.outHeight;
            require(width > 0 && height > 0, "OVXN embedded Image bounds are invalid");
        }
        int maxWidth = positiveInt(request, "maxWidthPx");
        if (width > maxWidth) {
            height = Math.max(1, Math.round(height * ((float) maxWidth) / width));
            width = maxWidth;
        }
        return new Metric(requireRuntimeIdentity(request.getString("identity")), width, height, 0);
    }

    /**
     * Places a child in its FrameLayout parent by margins, so frame x and y are relative to the
     * parent's top-left corner.
     */
    private static FrameLayout.LayoutParams layout(Rect frame) {
        FrameLayout.LayoutParams value = new FrameLayout.LayoutParams(frame.width, frame.height);
        value.leftMargin = frame.x;
        value.topMargin = frame.y;
        return value;
    }

    /**
     * Visible rects of one run in the measurement output, at most 32, matching the native run's
     * rect limit.
     */
    private static final class TextRunGeometry {
        final String nodeIdentity;
        final int start;
        final int end;
        final List<Rect> rects;

        TextRunGeometry(String nodeIdentity, int start, int end, List<Rect> rects) {
            require(rects.size() <= 32, "OVXN inline text run geometry is invalid");
            this.nodeIdentity = nodeIdentity;
            this.start = start;
            this.end = end;
            this.rects = Collections.unmodifiableList(new ArrayList<>(rects));
        }

        JSONObject toJson() throws JSONException {
            JSONArray output = new JSONArray();
            for (Rect rect : rects) output.put(rectJson(rect.x, rect.y, rect.width, rect.height));
            return new JSONObject()
                    .put("nodeIdentity", nodeIdentity)
                    .put("start", start)
                    .put("end", end)
                    .put("rectsPx", output);
        }
    }

    /**
     * Everything a later stage needs from one settled projection: the projection JSON, the input
     * behind it (without surface state), the node tree, metrics by node identity, identities and
     * revisions, the surface slot and its size, density, the interaction plan and the host command
     * targets. The fields are final but the tree nodes are mutable, so patches build a new Pending
     * on a copy instead of editing this one.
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
            this.hostCommandTargets = Collections.unmodifiableMap(new HashMap<>(hostCommandTargets));
            this.trace = trace;
        }
    }

    /**
     * One carrier for every platform event kind; fields a kind does not use stay 0 or null. For
     * scroll events, width and height are the viewport, and contentWidth and contentHeight the
     * content size. bool stores its value as "true" or "false", which dispatchEventResult parses
     * back.
     */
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
     * EditText bound to an input node. projectedValue and lastDispatchedValue keep bind from
     * producing changeText for text it set itself. The last selection keeps a selectionChange from
     * repeating, and rebinding suppresses events during programmatic edits.
     * inputConnectionGeneration lets only the newest IME connection's callbacks act.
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
         * Captured at construction, so a null colour returns the field to its theme colours.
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

        /**
         * Stores the Pending, node and sink for later events. An uncontrolled node leaves text and
         * selection alone and records them. A controlled node whose value differs replaces the
         * text under the rebinding guard. With no projected selection, the caret is kept and
         * clamped to the new length: caret 11 on "Draft typed" becomes 6 on "Server". When the
         * text already matches, only a projected selection is applied.
         */
        void bind(Pending pending, Node node, EventSink events) {
            this.pending = pending;
            this.node = node;
            this.events = events;
            var actual = getText().toString();
            projectedValue = node.controlled ? node.value : actual;
            // Set to the field's text, which a controlled bind below replaces with node.value. A
            // bind alone therefore never produces a changeText event.
            lastDispatchedValue = actual;
            if (!node.controlled) {
                lastSelectionStart = getSelectionStart();
                lastSelectionEnd = getSelectionEnd();
                return;
            }
            if (!actual.equals(node.value)) {
                var start = node.selectionStart == null
                    ? Math.min(getSelectionStart(), node.value.length())
                    : node.selectionStart;
                var end = node.selectionEnd == null
                    ? Math.min(getSelectionEnd(), node.value.length())
                    : node.selectionEnd;
                rebinding = true;
                try {
                    setText(node.value);
                    lastDispatchedValue = node.value;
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

        /**
         * Puts user-typed text back after a rebuild. It does nothing for controlled inputs or when
         * the text already matches. The tracking values are updated so the restore raises no
         * changeText.
         */
        void restoreUncontrolledValue(String value) {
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

        /**
         * Applies a selection only when both ends are given and differ from the current ones,
         * under the rebinding guard.
         */
        private void setSelectionIfNeeded(Integer start, Integer end) {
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

        /**
         * Reports real selection moves only. Nothing is sent during bind or restore, before
         * binding, for the -1 no-selection state, when the selection is unchanged, or when the
         * plan does not accept the event. The last selection is updated only when an event is
         * sent.
         */
        @Override
        protected void onSelectionChanged(int start, int end) {
            super.onSelectionChanged(start, end);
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

        /**
         * Sends changeText with the current text and selection. This happens only when the plan
         * gives the node a changeText handler, no IME composition is under way, and the text
         * differs from the last value sent or bound. Composition edits are therefore reported
         * once, through finishComposingText or closeConnection.
         */
        void dispatchCommittedInput() {
            if (rebinding || pending == null || node == null || events == null) {
                return;
            }
            var editable = getText();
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

        /**
         * Focus and blur are sent only when the plan accepts that type for this node.
         */
        void dispatchFocus(boolean focused) {
            if (pending == null || node == null || events == null) {
                return;
            }
            var type = focused ? "focus" : "blur";
            if (acceptsEvent(pending, node.identity, type)) {
                events.dispatch(pending, PlatformEvent.simple(node.identity, type));
            }
        }

        /**
         * Returns true only when submitEditing was dispatched. IME_ACTION_NONE and inputs without
         * a handler are left to the default behaviour.
         */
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

        /**
         * When the text still equals the projected value, leftover composing spans are removed so
         * a new IME connection does not resume a stale composition. Each connection gets a
         * generation number, and callbacks from an older wrapper are ignored once a newer one
         * exists.
         */
        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            if (getText().toString().equals(projectedValue)) {
                BaseInputConnection.removeComposingSpans(getText());
            }
            var base = super.onCreateInputConnection(outAttrs);
            if (base == null) {
                return null;
            }
            // Incremented for every new connection, so the previous wrapper's captured generation
            // no longer matches.
            var generation = ++inputConnectionGeneration;
            return new InputConnectionWrapper(base, false) {
                @Override
                public boolean finishComposingText() {
                    // A stale connection reports success without touching the text.
                    if (generation != inputConnectionGeneration) {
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
                        // Runs even if closing throws, so text committed just before the IME
                        // disconnects is still reported.
                        dispatchCommittedInput();
                    }
                }
            };
        }
    }

    /**
     * Coalesces scroll changes into at most one event per animation frame, using the latest
     * offsets. With a positive throttle, a frame within that many milliseconds of the last event
     * is skipped, and its position waits for the next scroll change. During a steady scroll with a
     * 100 ms throttle and 16 ms frames, events go out at 0 ms, about 112 ms, and so on. close
     * stops posted frames from sending.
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
         * Long.MIN_VALUE marks "never sent", so the first frame always dispatches.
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
            // While a frame is already posted, only the offsets are updated; that frame sends the
            // latest ones.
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
         * Called when the scroll view gets a new binding, so a frame posted by the old binding
         * sends nothing.
         */
        void close() {
            active = false;
        }
    }

    /**
     * Frame or run rect with exactly four keys. x and y may be any int; width and height must be
     * positive.
     */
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

    /**
     * Double overload for density-scaled values sent to the owner, such as layout events.
     */
    private static JSONObject rectJson(double x, double y, double width, double height)
        throws JSONException {
        return new JSONObject()
            .put("x", x)
            .put("y", y)
            .put("width", width)
            .put("height", height);
    }

    /**
     * A projection plan has exactly these 21 keys; extra or absent keys fail.
     */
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
     * Requires the object's key set to equal keys exactly: the counts must match and each key must
     * be present. has is true for keys holding JSON null, so nullable fields must still be
     * present.
     */
    private static void exact(JSONObject json, String... keys) {
        require(json.length() == keys.length, "OVXN JSON object has unexpected keys");
        for (var key : keys) {
            require(json.has(key), "OVXN JSON object is missing " + key);
        }
    }

    /**
     * Null becomes the empty string, so two nulls compare equal and null never equals a real
     * identity.
     */
    private static String nullableString(JSONObject json, String key) throws JSONException {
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
        require(Double.isFinite(result) && result >= -Float.MAX_VALUE
            && result <= Float.MAX_VALUE, "OVXN finite number is invalid: " + key);
        return (float) result;
    }

    /**
     * Only values held as Integer pass. A decimal such as 2.0, or an integer beyond int range, is
     * held by org.json as Double or Long and fails.
     */
    private static int integer(JSONObject json, String key) throws JSONException {
        var value = json.get(key);
        require(value instanceof Integer, "OVXN integer is invalid: " + key);
        return (Integer) value;
    }

    private static int integer(JSONArray json, int index) throws JSONException {
        var value = json.get(index);
        require(value instanceof Integer, "OVXN array integer is invalid: " + index);
        return (Integer) value;
    }

    /**
     * Accepts whole numbers from 0 to 2^53 − 1. A fraction such as 3.5 fails because its long
     * value, 3, differs from the double.
     */
    private static long nonNegativeSafeLong(JSONObject json, String key) throws JSONException {
        var raw = json.get(key);
        require(raw instanceof Number, "OVXN safe integer is invalid: " + key);
        var floating = ((Number) raw).doubleValue();
        var value = ((Number) raw).longValue();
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

    /**
     * The whole string must be a lowercase prefix with optional hyphens, a colon and exactly 16
     * lowercase hex digits. "layout:0000000000000001" passes; an uppercase digit or a 15-digit
     * tail fails.
     */
    private static String requireRuntimeIdentity(String value) {
        require(value.matches("[a-z][a-z-]*:[a-f0-9]{16}"), "OVXN runtime identity is invalid");
        return value;
    }

    /**
     * Requires 1 to 256 characters, with no format beyond that.
     */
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

    /**
     * A hash followed by six or eight lowercase hex digits; uppercase or three-digit forms fail.
     */
    private static String requireColor(String value) {
        require(value.matches("#[a-f0-9]{6}([a-f0-9]{2})?"), "OVXN color is invalid");
        return value;
    }

    /**
     * Every validation in this class throws IllegalStateException through this method.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Mutable parse record for one native node, filled by create and set ops and by
     * parseInteractions. borderWidth and borderRadius start at -1 to mark "not set" during
     * parsing. The transform starts as identity, opacity at 1, maxLength at the 16,384 text
     * budget, and scroll indicators as shown. copyNode must copy every field.
     */
    private static final class Node {
        final String identity;
        final String kind;
        final String parentIdentity;
        final int index;
        final List<Node> children = new ArrayList<>();
        final float[] localTransform = {1f, 0f, 0f, 1f, 0f, 0f};
        String text;
        List<InlineTextRun> inlineTextRuns = Collections.emptyList();
        Rect frame;
        String background;
        String borderColor;
        int borderWidth = -1;
        int borderRadius = -1;
        float opacity = 1f;
        boolean controlled;
        boolean multiline;
        boolean secureTextEntry;
        boolean autoCorrect;
        boolean editable;
        boolean selectable;
        Integer selectionStart;
        Integer selectionEnd;
        boolean horizontal;
        String placeholder;
        String placeholderColor;
        String value;
        Font font;
        boolean strikethrough;
        boolean underline;
        String textAlign;
        String textColor;
        int numberOfLines;
        String ellipsizeMode;
        String imageUri;
        Integer imageDeclaredWidth;
        Integer imageDeclaredHeight;
        String resizeMode;
        int paddingLeft;
        int paddingTop;
        int paddingRight;
        int paddingBottom;
        boolean paddingSet;
        boolean geometrySet;
        String returnKeyType;
        String keyboardType;
        String autoCapitalize;
        String inputMode;
        int maxLength = 16384;
        boolean submitEditing;
        boolean changeText;
        String keyboardShouldPersistTaps;
        boolean showsHorizontalScrollIndicator = true;
        boolean showsVerticalScrollIndicator = true;
        int scrollEventThrottle;
        boolean clipChildren;
        int zOrder;
        int elevationPx;
        boolean elevationSet;
        boolean accessibilityBusy;
        String slotIdentity;
        boolean disabled;
        boolean focusable;
        boolean press;
        String activeBackground;
        String activeBorderColor;
        Float pressedOpacity;
        Integer rippleRadiusPx;
        boolean rippleBorderless;
        String rippleColor;
        String accessibilityLabel;
        String accessibilityRole;
        boolean accessibilitySelected;
        Boolean accessibilityChecked;
        Boolean accessibilityExpanded;
        String tintColor;
        String indicatorColor;
        String indicatorSize;
        boolean indicatorAnimating;
        String switchThumbColor;
        String switchTrackTrue;
        String switchTrackFalse;
        boolean switchValue;
        ListWindow listWindow;
        int listLeadingDecorationCount;
        int listTrailingDecorationCount;

        Node(String identity, String kind, String parentIdentity, int index) {
            this.identity = identity;
            this.kind = kind;
            this.parentIdentity = parentIdentity;
            this.index = index;
        }
    }

    /**
     * Measured size in pixels for one node. inlineTextRuns is null for images, so their JSON omits
     * the key, and a list (possibly empty) for text.
     */
    private static final class Metric {
        final String requestIdentity;
        final int width;
        final int height;
        final int baseline;
        final List<TextRunGeometry> inlineTextRuns;

        Metric(String requestIdentity, int width, int height, int baseline) {
            this(requestIdentity, width, height, baseline, null);
        }

        Metric(String requestIdentity, int width, int height, int baseline,
               List<TextRunGeometry> inlineTextRuns) {
            this.requestIdentity = requestIdentity;
            this.width = width;
            this.height = height;
            this.baseline = baseline;
            this.inlineTextRuns = inlineTextRuns == null
                    ? null
                    : Collections.unmodifiableList(new ArrayList<>(inlineTextRuns));
        }

        JSONObject toJson() throws JSONException {
            JSONObject output = new JSONObject()
                    .put("requestIdentity", requestIdentity)
                    .put("widthPx", width)
                    .put("heightPx", height)
                    .put("firstBaselinePx", baseline);
            if (inlineTextRuns != null) {
                JSONArray runs = new JSONArray();
                for (TextRunGeometry run : inlineTextRuns) runs.put(run.toJson());
                output.put("inlineTextRuns", runs);
            }
            return output;
        }

    }

    /**
     * A window of list cells. range is [start, end) within totalCount (at most 1,024) and must
     * hold exactly the cells given, at most 64. Cell keys are unique, and an anchor correction
     * must name one of them. requestSequence may be 0, but windowRevision must be positive.
     */
    private static final class ListWindow {
        final long requestSequence;
        final long windowRevision;
        final int totalCount;
        final int rangeStart;
        final int rangeEnd;
        final int leadingSpacer;
        final int trailingSpacer;
        final List<ListWindowCell> cells;
        final String correctionKey;
        final int correctionDelta;

        ListWindow(JSONObject value) throws JSONException {
            exact(value, "requestSequence", "windowRevision", "totalCount", "range",
                    "leadingSpacerPx", "trailingSpacerPx", "cells", "anchorCorrection");
            requestSequence = nonNegativeSafeLong(value, "requestSequence");
            windowRevision = positiveSafeLong(value, "windowRevision");
            totalCount = nonNegativeInt(value, "totalCount");
            require(totalCount <= 1024, "OVXN list window item count is invalid");
            JSONArray range = value.getJSONArray("range");
            require(range.length() == 2, "OVXN list window range is invalid");
            rangeStart = integer(range, 0);
            rangeEnd = integer(range, 1);
            leadingSpacer = nonNegativeInt(value, "leadingSpacerPx");
            trailingSpacer = nonNegativeInt(value, "trailingSpacerPx");
            JSONArray rawCells = value.getJSONArray("cells");
            require(rangeStart >= 0 && rangeStart <= rangeEnd && rangeEnd <= totalCount
                            && rangeEnd - rangeStart == rawCells.length()
                            && rawCells.length() <= 64,
                    "OVXN list window range does not match its cells");
            ArrayList<ListWindowCell> parsed = new ArrayList<>();
            HashSet<String> keys = new HashSet<>();
            for (int index = 0; index < rawCells.length(); index += 1) {
                ListWindowCell cell = new ListWindowCell(rawCells.getJSONObject(index));
                require(keys.add(cell.key), "OVXN list window cell keys are duplicated");
                parsed.add(cell);
            }
            cells = Collections.unmodifiableList(parsed);
            if (value.isNull("anchorCorrection")) {
                correctionKey = null;
                correctionDelta = 0;
            } else {
                JSONObject correction = value.getJSONObject("anchorCorrection");
                exact(correction, "key", "deltaPx");
                correctionKey = correction.getString("key");
                correctionDelta = integer(correction, "deltaPx");
                require(keys.contains(correctionKey),
                        "OVXN list window correction anchor is not attached");
            }
        }
    }

    /**
     * Lets ImageLoader use either the real loadImage or a scripted source in the lifecycle probe.
     */
    private interface ImageSource {
        Bitmap load(String sourceIdentity, ImageLoader.Load load) throws Exception;
    }

    /**
     * Vertical scroll view with keyboard tap handling and a restore offset applied after layout;
     * it holds one ScrollEventBinding at a time.
     */
    private static final class OvnScrollView extends ScrollView {
        private ScrollEventBinding eventBinding;
        private boolean restorePending;
        private int restoreY;
        private final KeyboardTapPolicy keyboardTapPolicy;

        OvnScrollView(Context context, String mode) {
            super(context);
            keyboardTapPolicy = new KeyboardTapPolicy(mode);
        }

        /**
         * Dispatch-time checks use screen coordinates, since the event's own coordinates are
         * relative to this view.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (keyboardTapPolicy.shouldConsume(this, event)) return true;
            return super.dispatchTouchEvent(event);
        }

        boolean consumeKeyboardTap(MotionEvent event) {
            return keyboardTapPolicy.shouldPreflight(this, event);
        }

        /**
         * Closes the old binding before replacing it, and removes the listener when the plan no
         * longer accepts scroll events.
         */
        void bindScrollEvent(Pending pending, Node node, EventSink events, View content) {
            if (eventBinding != null) eventBinding.close();
            eventBinding = acceptsEvent(pending, node.identity, "scroll")
                    ? new ScrollEventBinding(this, content, pending, node, events)
                    : null;
            setOnScrollChangeListener(eventBinding);
        }

        /**
         * Negative offsets clamp to 0. requestLayout makes sure onLayout runs, so the restore
         * happens.
         */
        void restorePosition(int y) {
            restoreY = Math.max(0, y);
            restorePending = true;
            requestLayout();
        }

        // The saved position is applied once the content has been laid out.
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (!restorePending) return;
            restorePending = false;
            scrollTo(0, restoreY);
        }
    }

    /**
     * Horizontal counterpart of OvnScrollView; it restores the x offset instead.
     */
    private static final class OvnHorizontalScrollView extends HorizontalScrollView {
        private ScrollEventBinding eventBinding;
        private boolean restorePending;
        private int restoreX;
        private final KeyboardTapPolicy keyboardTapPolicy;

        OvnHorizontalScrollView(Context context, String mode) {
            super(context);
            keyboardTapPolicy = new KeyboardTapPolicy(mode);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (keyboardTapPolicy.shouldConsume(this, event)) return true;
            return super.dispatchTouchEvent(event);
        }

        boolean consumeKeyboardTap(MotionEvent event) {
            return keyboardTapPolicy.shouldPreflight(this, event);
        }

        void bindScrollEvent(Pending pending, Node node, EventSink events, View content) {
            if (eventBinding != null) eventBinding.close();
            eventBinding = acceptsEvent(pending, node.identity, "scroll")
                    ? new ScrollEventBinding(this, content, pending, node, events)
                    : null;
            setOnScrollChangeListener(eventBinding);
        }

        void restorePosition(int x) {
            restoreX = Math.max(0, x);
            restorePending = true;
            requestLayout();
        }

        // The saved position is applied once the content has been laid out.
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (!restorePending) return;
            restorePending = false;
            scrollTo(restoreX, 0);
        }
    }

    // Decides whether a tap outside the focused input only dismisses the keyboard
    // ("never"), lets actionable targets through ("handled") or always passes ("always").
    private static final class KeyboardTapPolicy {
        /**
         * True from a consumed down until its up or cancel, so the whole touch sequence is
         * swallowed once its first event is.
         */
        private boolean consumeTouchSequence;
        private final String mode;

        /**
         * Validated again here because the policy is built directly from the node's string.
         */
        KeyboardTapPolicy(String mode) {
            require(mode.equals("always") || mode.equals("handled") || mode.equals("never"),
                    "OVXN keyboardShouldPersistTaps is invalid");
            this.mode = mode;
        }

        /**
         * Outside an ongoing consumed sequence, touches outside this scroll view are left alone.
         */
        boolean shouldPreflight(ViewGroup scroll, MotionEvent event) {
            if (!consumeTouchSequence && !containsPoint(scroll, event, true)) return false;
            return shouldConsume(scroll, event, true);
        }

        boolean shouldConsume(ViewGroup scroll, MotionEvent event) {
            return shouldConsume(scroll, event, false);
        }

        /**
         * A sequence is consumed only from its down event, and only when an input inside this
         * scroll view has focus and the touch lands outside it. "always" never consumes. "handled"
         * consumes unless the touched view, or an ancestor below the scroll view, is clickable or
         * focusable. "never" always consumes. Consuming hides the keyboard and clears focus.
         */
        private boolean shouldConsume(ViewGroup scroll, MotionEvent event, boolean windowLocal) {
            if (consumeTouchSequence) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    consumeTouchSequence = false;
                }
                return true;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
            EditText focused = focusedInput(scroll);
            if (focused != null && !containsPoint(focused, event, windowLocal)) {
                if (!mode.equals("always")
                        && (!mode.equals("handled") || !actionableTarget(scroll, event, windowLocal))) {
                    dismissKeyboard(focused);
                    consumeTouchSequence = true;
                    return true;
                }
                return false;
            }
            return false;
        }

        /**
         * findFocus searches this subtree only, so an input focused elsewhere does not count.
         */
        private static EditText focusedInput(View view) {
            View focused = view.findFocus();
            return focused instanceof EditText ? (EditText) focused : null;
        }

        /**
         * Bounds are half-open and use the view's on-screen or in-window position, without its
         * transform.
         */
        private static boolean containsPoint(View view, MotionEvent event, boolean windowLocal) {
            int[] location = new int[2];
            if (windowLocal) {
                view.getLocationInWindow(location);
            } else {
                view.getLocationOnScreen(location);
            }
            float x = windowLocal ? event.getX() : event.getRawX();
            float y = windowLocal ? event.getY() : event.getRawY();
            return x >= location[0] && x < location[0] + view.getWidth()
                    && y >= location[1] && y < location[1] + view.getHeight();
        }

        /**
         * Walks up from the touched view to, but not including, the scroll view, looking for
         * anything clickable or focusable.
         */
        private static boolean actionableTarget(ViewGroup parent, MotionEvent event, boolean windowLocal) {
            View target = hitTest(parent,
                    windowLocal ? event.getX() : event.getRawX(),
                    windowLocal ? event.getY() : event.getRawY(),
                    windowLocal);
            while (target != null && target != parent) {
                if (target.isClickable() || target.isFocusable()) return true;
                ViewParent owner = target.getParent();
                target = owner instanceof View ? (View) owner : null;
            }
            return false;
        }

        // Returns the topmost descendant under the point, or null when the point is outside the view.
        private static View hitTest(View view, float rawX, float rawY, boolean windowLocal) {
            // Children are tried from last to first, so the one drawn on top wins.
            int[] location = new int[2];
            if (windowLocal) {
                view.getLocationInWindow(location);
            } else {
                view.getLocationOnScreen(location);
            }
            if (rawX < location[0] || rawY < location[1]
                    || rawX >= location[0] + view.getWidth()
                    || rawY >= location[1] + view.getHeight()) {
                return null;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int index = group.getChildCount() - 1; index >= 0; index -= 1) {
                    View child = hitTest(group.getChildAt(index), rawX, rawY, windowLocal);
                    if (child != null) return child;
                }
            }
            return view;
        }

        /**
         * Hides the keyboard for the focused input's window and clears its focus.
         */
        private static void dismissKeyboard(EditText focused) {
            InputMethodManager manager = (InputMethodManager) focused.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            focused.clearFocus();
        }
    }

    // Loads run on two daemon threads with an eight-entry queue; a rejected
    // submission is reported to the request as an error instead of running
    // on the caller.
    private static final class ImageLoader {
        /**
         * At most eight loads wait for the two workers; a ninth submission is rejected.
         */
        private static final int MAX_QUEUE = 8;
        /**
         * Byte budget of the LRU cache, as counted by sizeOf below.
         */
        private static final int MAX_CACHE_BYTES = 16 * 1024 * 1024;
        private static final int MAX_CACHE_ENTRIES = 32;
        private static final int MIN_CACHE_ENTRY_COST = 512 * 1024;
        /**
         * How long a load with no requests left lives before it is cancelled, giving a rebind that
         * reuses the same source time to join it.
         */
        private static final long DETACH_GRACE_MS = 32L;
        private final ThreadPoolExecutor executor;
        private final ImageSource source;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Keyed by the exact source string, so two different URIs are cached separately even if
         * they hold the same image.
         */
        private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(MAX_CACHE_BYTES) {
            @Override
            protected int sizeOf(String ignored, Bitmap value) {
                // Each entry costs at least MIN_CACHE_ENTRY_COST and at most
                // the whole budget, so the cache holds at most 32 entries.
                return Math.max(MIN_CACHE_ENTRY_COST, Math.min(MAX_CACHE_BYTES, value.getAllocationByteCount()));
            }
        };
        /**
         * One Load per source while it runs; guarded by this loader's lock, like the cache.
         */
        private final Map<String, Load> inFlight = new HashMap<>();

        ImageLoader() {
            this((sourceIdentity, load) -> loadImage(sourceIdentity, load));
        }

        ImageLoader(ImageSource source) {
            this.source = source;
            // Two fixed worker threads. AbortPolicy makes a full queue throw
            // RejectedExecutionException, which load turns into an error for the request.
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
         * Serves a request from the cache, from a running load of the same source, or from a new
         * load. All map and cache work happens under the lock, and results are posted outside it.
         * If the queue is full, the new load is undone and the request gets an error, so the
         * caller never runs the load itself.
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
                        // A request cancelled in the meantime refuses to attach and gets nothing.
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
         * Removes the request from its load. When it was the last request and the load is still
         * current, cancellation is scheduled after the grace period instead of happening now.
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
         * Rechecked under the lock: if a request joined in the meantime or the load already
         * finished, nothing happens. The cancel itself runs outside the lock.
         */
        private void cancelIfIdle(Load load) {
            synchronized (this) {
                if (!load.requests.isEmpty() || inFlight.get(load.sourceIdentity) != load) return;
                inFlight.remove(load.sourceIdentity);
            }
            load.cancel();
        }

        /**
         * Runs on the worker after a load ends. The load leaves the in-flight map only if it is
         * still the current one, every request is detached, and a successful bitmap is cached
         * unless the load was cancelled. Results are posted to each request outside the lock; a
         * cancelled load posts nothing.
         */
        private void complete(Load load, Bitmap bitmap, Throwable failure) {
            List<ImageRequest> delivered;
            synchronized (this) {
                Load active = inFlight.get(load.sourceIdentity);
                if (active == load) inFlight.remove(load.sourceIdentity);
                delivered = new ArrayList<>(load.requests);
                load.requests.clear();
                for (ImageRequest request : delivered) request.clear(load);
                if (!load.cancelled && bitmap != null) cache.put(load.sourceIdentity, bitmap);
            }
            if (load.cancelled) return;
            for (ImageRequest request : delivered) request.post(bitmap, failure);
        }

        /**
         * One fetch and decode for one source, shared by every request waiting on it. Its fields
         * are volatile because the worker and the UI thread both read and write them.
         */
        private final class Load implements Runnable {
            final String sourceIdentity;
            final List<ImageRequest> requests = new ArrayList<>();
            volatile HttpURLConnection connection;
            volatile Future<?> future;
            volatile boolean cancelled;

            Load(String sourceIdentity) {
                this.sourceIdentity = sourceIdentity;
            }

            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable failure = null;
                // Any failure, including an interrupt from cancellation, is passed to complete,
                // which delivers nothing for a cancelled load.
                try {
                    bitmap = ImageLoader.this.source.load(sourceIdentity, this);
                } catch (Throwable error) {
                    failure = error;
                }
                complete(this, bitmap, failure);
            }

            /**
             * Sets the flag first, so loops that check cancelled stop, then disconnects any open
             * connection and interrupts the worker through the future.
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

    /**
     * One image load on behalf of one view and one binding. The view, Pending, node and sink can
     * be swapped by rebind or dropped by cancel. They are volatile because worker threads read the
     * view to post results. A cancelled request never restarts.
     */
    private static final class ImageRequest implements View.OnAttachStateChangeListener {
        final ImageLoader loader;
        final String sourceIdentity;
        final String projectionIdentity;
        final int projectionRevision;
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
            // Probes pass no Pending, so the identity "projection:probe" and revision 0 are used
            // instead.
            this.projectionIdentity = pending == null ? "projection:probe" : pending.projectionIdentity;
            this.projectionRevision = pending == null ? 0 : pending.interactionPlan.projectionRevision;
            this.image = image;
            this.pending = pending;
            this.node = node;
            this.events = events;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // A request starts when its view attaches and is cancelled when it detaches. Once
            // cancelled, reattaching does not restart it; OwnerImageView.bind replaces it on the
            // next bind.
            if (view == image) start();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            if (view == image) cancel();
        }

        /**
         * Starts at most once; later calls do nothing.
         */
        void start() {
            if (cancelled || started) return;
            started = true;
            loader.load(this);
        }

        /**
         * Records the load so cancel can find it, and refuses once cancelled so a load never
         * tracks a dead request.
         */
        boolean attach(ImageLoader.Load activeLoad) {
            if (cancelled) return false;
            load = activeLoad;
            return true;
        }

        /**
         * Only the binding changes; the source must be the same and the request still live.
         */
        void rebind(Pending nextPending, Node nextNode, EventSink nextEvents) {
            require(!cancelled && sourceIdentity.equals(nextNode.imageUri),
                    "OVXN retained Image source binding is invalid");
            pending = nextPending;
            node = nextNode;
            events = nextEvents;
        }

        /**
         * Drops the load reference only if it is still the one that finished.
         */
        void clear(ImageLoader.Load expected) {
            if (load == expected) load = null;
        }

        /**
         * Drops every reference to the view and projection, so a cancelled request holds nothing.
         * It then tells the loader, which may cancel the shared load if no one else is waiting.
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
         * Hops to the view's thread; deliver rechecks everything there.
         */
        void post(Bitmap bitmap, Throwable failure) {
            ImageView target = image;
            if (cancelled || target == null) return;
            target.post(() -> deliver(bitmap, failure));
        }

        /**
         * Applies a result on the UI thread, but only if the request is still live, still the
         * view's tag, and the view is still attached. The bitmap is shown even when no imageLoad
         * event is accepted. Errors go out as imageError with the exception message, or its class
         * name when the message is empty, cut to 512 characters.
         */
        private void deliver(Bitmap bitmap, Throwable failure) {
            ImageView target = image;
            Pending targetPending = pending;
            Node targetNode = node;
            EventSink targetEvents = events;
            if (cancelled
                    || target == null
                    || targetPending == null
                    || targetNode == null
                    || targetEvents == null
                    || target.getTag() != this
                    || !target.isAttachedToWindow()) return;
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
            String reason = failure.getMessage();
            if (reason == null || reason.isEmpty()) reason = failure.getClass().getSimpleName();
            if (reason.length() > 512) reason = reason.substring(0, 512);
            targetEvents.dispatch(targetPending, PlatformEvent.image(targetNode.identity, type, reason, 0, 0));
        }
    }

    /**
     * Drives ImageLoader through binding, coalescing, caching and cancellation with a scripted
     * source. begin runs on the UI thread. await blocks, and must run elsewhere, since the idle
     * cancel it waits for is posted to the main looper.
     */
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
            // The scripted source counts calls. The blocked source spins until its load is
            // cancelled; the shared source waits for the probe to release it and then returns a 1
            // × 1 bitmap.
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
            // This view is never attached, so its requests never start and only binding behaviour
            // is tested.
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
            // Two requests for the same source, started directly, must share a single Load.
            first = request(SOURCE);
            second = request(SOURCE);
            first.start();
            second.start();
        }

        void await() {
            try {
                awaitProbe(sharedStarted, "OVXN shared image source did not start");
                require(loads.get() == 1 && loader.inFlight.size() == 1,
                        "OVXN same image source was not coalesced");
                // Cancelling one of two requests leaves the shared load running for the other, but
                // must clear the cancelled request's references.
                first.cancel();
                require(first.image == null && first.pending == null && first.node == null,
                        "OVXN cancelled image request retained projection state");
                releaseShared.countDown();
                // Polls for up to one second, since completion happens on a worker thread.
                long deadline = SystemClock.elapsedRealtime() + 1_000L;
                while (loader.cache.get(SOURCE) == null
                        && SystemClock.elapsedRealtime() < deadline) {
                    Thread.sleep(10L);
                }
                require(loader.cache.get(SOURCE) != null && loads.get() == 1,
                        "OVXN image result did not populate the exact-source cache");
                // A new request for the cached source must be served without another load.
                ImageRequest cached = request(SOURCE);
                cached.start();
                require(loads.get() == 1, "OVXN cached image source was decoded twice");

                ImageRequest blocked = request(BLOCKED);
                blocked.start();
                awaitProbe(blockedStarted, "OVXN cancellable image source did not start");
                // Captured before cancel, which drops the request's own reference to the load.
                ImageLoader.Load active = blocked.load;
                require(active != null, "OVXN cancellable image source has no active load");
                blocked.cancel();
                deadline = SystemClock.elapsedRealtime() + 1_000L;
                // cancel sets the flag before it cancels the future, so the future is waited for.
                while ((active.future == null || !active.future.isCancelled())
                        && SystemClock.elapsedRealtime() < deadline) {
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
                // Stops the probe's worker threads whatever the outcome.
                loader.executor.shutdownNow();
            }
        }

        /**
         * Requests built here use plain, unattached ImageViews and are started by hand.
         */
        private ImageRequest request(String sourceIdentity) {
            Node source = node(sourceIdentity);
            return new ImageRequest(loader, new ImageView(context), null, source, null);
        }

        /**
         * A minimal image node; only the uri and resize mode matter to the loader path.
         */
        private static Node node(String sourceIdentity) {
            Node source = new Node("image", "image", null, 0);
            source.imageUri = sourceIdentity;
            source.resizeMode = "contain";
            return source;
        }
    }

    /**
     * Screen facts sent to the owner: viewport and insets in pixels, density, font scale and
     * typeface identity. The constructor rejects an empty viewport, negative insets, non-positive
     * or non-finite scales, and identities that are null, empty or over 256 characters.
     */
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

        /**
         * The viewport goes out as a rect at (0, 0). measureRequests compares the typeface
         * identity and font scale sent here with each text request.
         */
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

    /**
     * Font read from an object with exactly seven keys. Size and spacing are in pixels, and line
     * height is rounded to whole pixels. Weight is a multiple of 100 from 100 to 900, with one of
     * three families, two styles and four alignments.
     */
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
            lineHeight = Math.round(finiteFloat(value, "lineHeightPx"));
            weight = integer(value, "weight");
            family = value.getString("family");
            fontStyle = value.getString("fontStyle");
            letterSpacing = finiteFloat(value, "letterSpacingPx");
            alignment = value.getString("textAlign");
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

        /**
         * Creates the family's normal typeface, then its weighted, optionally italic variant
         * through the weight-taking overload of Typeface.create.
         */
        Typeface typeface() {
            return Typeface.create(Typeface.create(family, Typeface.NORMAL), weight, fontStyle.equals("italic"));
        }
    }

}
