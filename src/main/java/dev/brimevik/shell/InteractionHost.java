package dev.brimevik.shell;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consumes the resolved interaction projection. This host performs native hit
 * testing, translates coordinates to the committed local layout descriptor,
 * requests ancestor responders, runs press/long-press timers, and coalesces
 * move events.
 */
final class InteractionHost {
    static final String PROJECTION_NATIVE_OPS = "nativeOps";
    private static final int ACTION_RANGE_BASE = 0x01000000;
    private static final Set<String> KNOWN_SLOTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "blur", "changeText", "focus", "imageError", "imageLoad", "layout", "scroll", "selectionChange",
        "submitEditing", "valueChange", "nativeStyleState", "nativeStyleFocus", "nativeStyleHover", "pointerDown",
        "pointerDownCapture", "pointerMove", "pointerMoveCapture", "pointerUp", "pointerUpCapture",
        "pointerCancel", "pointerCancelCapture", "press", "pressIn", "pressOut", "longPress", "pressMove",
        "startShouldSetResponder", "startShouldSetResponderCapture", "moveShouldSetResponder",
        "moveShouldSetResponderCapture", "responderGrant", "responderMove", "responderRelease",
        "responderTerminate", "responderTerminationRequest", "responderReject")));
    private static final Set<String> KNOWN_GESTURE_SLOTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "start", "update", "end", "finalize")));
    interface Sink { boolean dispatch(Event event); }
    interface PaintTarget { void apply(LocalPaint paint, boolean pressed); }
    static final class LocalPaint {
        static final LocalPaint BASE = new LocalPaint(null, null, null);
        final Float opacity;
        final String backgroundColor;
        final String borderColor;
        LocalPaint(Float opacity, String backgroundColor, String borderColor) {
            this.opacity = opacity; this.backgroundColor = backgroundColor; this.borderColor = borderColor;
        }
        static LocalPaint resolve(List<PaintRule> rules, boolean focused, boolean hovered) {
            Float opacity = null; String background = null; String border = null;
            for (PaintRule rule : rules) if (rule.applies(focused, hovered)) {
                if (rule.opacity != null) opacity = rule.opacity;
                if (rule.backgroundColor != null) background = rule.backgroundColor;
                if (rule.borderColor != null) border = rule.borderColor;
            }
            return opacity == null && background == null && border == null
                ? BASE : new LocalPaint(opacity, background, border);
        }
    }
    private final Handler mainHandler;
    private final Sink sink;
    private final double touchSlopDp;
    private final GestureHost gestureHost;
    private long nextSession;
    private boolean frameScheduled;
    private boolean gestureFrameScheduled;
    private Visible visible;
    private Session session;
    private Runnable longPress;
    private long motionInputStartedNanos;
    private long recognizerStartedNanos;
    private final LinkedHashMap<String, Event> continuous = new LinkedHashMap<>();
    private final Map<Long, PendingResponderTerminal> pendingResponderTerminals = new HashMap<>();
    private final Map<String, NativeState> nativeStates = new HashMap<>();
    private final Set<String> focusedPaintNodes = new HashSet<>();
    private String hoverTarget;
    private final List<ActivationBinding> activationBindings = new ArrayList<>();
    private final List<FocusObserver> focusObservers = new ArrayList<>();

    InteractionHost(Handler handler, Sink sink, double touchSlopPx, double density) {
        mainHandler = handler;
        this.sink = sink;
        require(Double.isFinite(touchSlopPx) && touchSlopPx > 0.0 &&
            Double.isFinite(density) && density > 0.0, "OVXN interaction slop is invalid");
        touchSlopDp = touchSlopPx / density;
        gestureHost = new GestureHost(handler, this::dispatchGesture, touchSlopDp);
    }
    void publish(Visible next) {
        requireMain();
        Map<String, java.util.List<GestureHost.Descriptor>> gestures = new java.util.LinkedHashMap<>();
        for (Node node : next.plan.nodes.values()) {
            if (!node.gestures.isEmpty() && !node.disabled) gestures.put(node.nodeIdentity, node.gestures);
        }
        gestureHost.publish(next.plan.ownerGeneration, gestures);
        Session previousSession = session;
        if (previousSession != null && visible != null) {
            Node old = visible.plan.nodes.get(previousSession.pressTarget);
            Node replacement = next.plan.nodes.get(previousSession.pressTarget);
            // Restore the pressed view explicitly so a moved or removed pressed
            // node cannot stay pressed.
            resetPressed(old);
            if (old == null || replacement == null || replacement.disabled ||
                !old.descriptorIdentity.equals(replacement.descriptorIdentity) ||
                visible.plan.ownerGeneration != next.plan.ownerGeneration) cancelLegacy("projection");
        }
        uninstallActivation();
        uninstallFocusObservers();
        if (hoverTarget != null) {
            Node hovered = next.plan.nodes.get(hoverTarget);
            if (hovered == null || !hovered.hasHoverState()) hoverTarget = null;
        }
        for (String key : new ArrayList<>(nativeStates.keySet())) {
            int separator = key.indexOf('\u0000');
            String identity = separator < 0 ? "" : key.substring(0, separator);
            String condition = separator < 0 ? "" : key.substring(separator + 1);
            Node node = next.plan.nodes.get(identity);
            if (node == null || node.disabled || (condition.equals("active") && !node.has("nativeStyleState")) ||
                (condition.equals("focus") && !node.has("nativeStyleFocus")) ||
                (condition.equals("hover") && !node.has("nativeStyleHover"))) nativeStates.remove(key);
        }
        // Recompute focused paint from the live focus of the new views, then
        // replay the declared paint rules.
        focusedPaintNodes.clear();
        for (Node node : next.plan.nodes.values()) {
            View view = next.views.get(node.nodeIdentity);
            if (node.hasFocusState() && view != null && view.hasFocus()) focusedPaintNodes.add(node.nodeIdentity);
        }
        visible = next;
        // A press that goes on across the projection is pressed again on its replacement.
        if (session != null && session.pressed) applyPressed(next.plan.nodes.get(session.pressTarget));
        installActivation(next);
        installFocusObservers(next);
        for (Node node : next.plan.nodes.values()) applyLocalPaint(node);
    }

    boolean onMotionEvent(MotionEvent event) {
        requireMain();
        long previousInput = motionInputStartedNanos;
        long previousRecognizer = recognizerStartedNanos;
        motionInputStartedNanos = System.nanoTime();
        recognizerStartedNanos = 0;
        try { return onMotionEventNow(event); }
        finally {
            motionInputStartedNanos = previousInput;
            recognizerStartedNanos = previousRecognizer;
        }
    }
    private boolean onMotionEventNow(MotionEvent event) {
        requireMain(); if (visible == null) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            double documentX = event.getX(0) / visible.plan.density, documentY = event.getY(0) / visible.plan.density;
            List<Node> hitPath = hit(documentX, documentY);
            boolean acceptedGesture = hitPath != null && beginGestures(event, hitPath);
            if (begin(event, hitPath) || acceptedGesture) return true;
            return false;
        }
        boolean handledGesture = advanceGestures(event);
        if (handledGesture && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_DOWN ||
            action == MotionEvent.ACTION_POINTER_UP)) scheduleGestureFrame();
        Session current = session; if (current == null) return handledGesture;
        if (action == MotionEvent.ACTION_CANCEL) {
            Point point = pointForActive(event, current);
            emitPointerCancel(current, point);
            cancelLegacy("os-cancel");
            return true;
        }
        // The legacy single-pointer session retires as soon as more than one
        // pointer is involved; multi-touch is left to the gesture recognizer.
        if (event.getPointerCount() != 1) {
            Point point = pointForActive(event, current);
            emitPointerCancel(current, point);
            cancelLegacy("multi-pointer");
            return true;
        }
        int index = event.findPointerIndex(current.pointerId);
        if (index < 0) {
            cancel("pointer-missing");
            return true;
        }
        double documentX = event.getX(index) / visible.plan.density;
        double documentY = event.getY(index) / visible.plan.density;
        Point point = point(event, index, node(current.path.get(current.path.size() - 1)), documentX, documentY);
        if (action == MotionEvent.ACTION_MOVE) {
            if (hasScrollAncestor(current.path) &&
                Math.hypot(documentX - current.startX, documentY - current.startY) > touchSlopDp) {
                emitPointerCancel(current, point);
                cancel("native-scroll");
                return true;
            }
            emitPointer(current, "pointerMove", point, true);
            Node pressed = node(current.pressTarget);
            if (pressed != null) {
                double[] layoutPoint = layoutPoint(pressed, documentX, documentY);
                boolean inside = pressed.retained(documentX, documentY, layoutPoint[0], layoutPoint[1]);
                if (inside != current.pressed) {
                    current.pressed = inside;
                    if (inside) {
                        emitNativeStyleState(pressed, true);
                        applyPressed(pressed);
                        emit(pressed, "pressIn", point, false);
                    } else {
                        cancelLongPress();
                        emitNativeStyleState(pressed, false);
                        resetPressed(pressed);
                        emit(pressed, "pressOut", point, false);
                    }
                }
                if (current.pressed && pressed.has("pressMove")) emit(pressed, "pressMove", point, true);
            }
            Node responder = node(current.responderTarget);
            if (responder == null && !current.responderPending && hasMoveResponderNegotiation(current.path)) {
                requestResponder(current, "responderMoveShouldSet", point);
                responder = node(current.responderTarget);
            }
            if (responder != null && responder.has("responderMove")) emit(responder, "responderMove", point, true);
            return true;
        }
        if (action == MotionEvent.ACTION_UP) { finish(point); return true; }
        return true;
    }

    private boolean beginGestures(MotionEvent event, List<Node> hitPath) {
        long previous = recognizerStartedNanos;
        recognizerStartedNanos = System.nanoTime();
        try {
            return gestureHost.begin(event, visible.plan.density, gestureTargets(hitPath));
        } finally {
            recognizerStartedNanos = previous;
        }
    }

    private boolean advanceGestures(MotionEvent event) {
        long previous = recognizerStartedNanos;
        recognizerStartedNanos = System.nanoTime();
        try {
            return gestureHost.onMotionEvent(event, visible.plan.density);
        } finally {
            recognizerStartedNanos = previous;
        }
    }

    boolean onHoverEvent(MotionEvent event) {
        requireMain(); if (visible == null || event.getPointerCount() == 0) return false;
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_HOVER_ENTER && action != MotionEvent.ACTION_HOVER_MOVE &&
            action != MotionEvent.ACTION_HOVER_EXIT) return false;
        String next = null;
        if (action != MotionEvent.ACTION_HOVER_EXIT) {
            double documentX = event.getX(0) / visible.plan.density;
            double documentY = event.getY(0) / visible.plan.density;
            List<Node> path = hit(documentX, documentY);
            if (path != null) for (int index = path.size() - 1; index >= 0; index--) {
                Node candidate = path.get(index);
                if (!candidate.disabled && candidate.hasHoverState()) { next = candidate.nodeIdentity; break; }
            }
        }
        if (next == null ? hoverTarget == null : next.equals(hoverTarget)) return false;
        String previous = hoverTarget;
        hoverTarget = next;
        Node old = node(previous);
        if (old != null) emitNativeStyleState(old, "hover", false);
        Node added = node(hoverTarget);
        if (added != null) emitNativeStyleState(added, "hover", true);
        return false; // Hover informs the retained style without consuming input.
    }

    void settle(Event request, JSONObject result) throws JSONException {
        requireMain();
        if (!request.type.equals("responderStart") && !request.type.equals("responderMoveShouldSet")) return;
        Session current = session;
        PendingResponderTerminal deferred = pendingResponderTerminals.remove(request.session);
        if ((current == null || request.session != current.token) && deferred == null) return;
        if (current != null && request.session == current.token) current.responderPending = false;
        if (!result.has("responderNodeIdentity") || result.isNull("responderNodeIdentity")) return;
        String responder = result.getString("responderNodeIdentity");
        require(request.path.contains(responder), "OVXN responder result is outside the frozen path");
        if (current != null && request.session == current.token) current.responderTarget = responder;
        else if (deferred != null) {
            Node node = node(responder);
            if (node != null && node.has(deferred.type)) {
                sink.dispatch(new Event(request.session, responder, deferred.type, null, deferred.point));
            }
        }
    }

    void cancel(String reason) {
        requireMain();
        gestureHost.cancel(reason);
        cancelLegacy(reason);
    }

    private void cancelLegacy(String reason) {
        Session current = session; if (current == null) return;
        cancelLongPress(); continuous.clear(); emitPointerCancel(current, null);
        Node pressed = node(current.pressTarget);
        if (pressed != null && current.pressed) {
            current.pressed = false; emitNativeStyleState(pressed, false); resetPressed(pressed); emit(pressed, "pressOut", null, false);
        }
        Node responder = node(current.responderTarget);
        if (responder != null && responder.has("responderTerminate")) emit(responder, "responderTerminate", null, false);
        else if (current.responderPending) deferResponderTerminal(current.token, "responderTerminate", null);
        session = null;
    }
    void close() {
        cancel("dispose");
        gestureHost.close();
        uninstallActivation();
        uninstallFocusObservers();
        visible = null; hoverTarget = null;
        focusedPaintNodes.clear(); nativeStates.clear(); continuous.clear(); pendingResponderTerminals.clear();
    }

    void synchronizeFocusState() {
        requireMain();
        for (FocusObserver observer : focusObservers) {
            if (observer.view.hasFocus()) emitNativeStyleState(observer.node, "focus", true);
        }
    }

    private boolean begin(MotionEvent event, List<Node> path) {
        if (event.getPointerCount() != 1) return false;
        cancelLegacy("new-pointer"); if (path == null) return false;
        double x = event.getX(0) / visible.plan.density, y = event.getY(0) / visible.plan.density;
        Node pressTarget = null; boolean responder = false, hasPointerHandler = false;
        boolean startNegotiation = false;
        for (int index = path.size() - 1; index >= 0; index--) {
            Node node = path.get(index);
            if (pressTarget == null && !node.disabled && node.hasPress()) pressTarget = node;
            startNegotiation |= node.hasStartResponderNegotiation();
            responder |= node.hasStartResponderNegotiation() || node.hasMoveResponderNegotiation();
        }
        hasPointerHandler = hasPointerHandler(path);
        if (pressTarget == null && !responder && !hasPointerHandler) return false;
        List<String> identities = new ArrayList<>(); for (Node node : path) identities.add(node.nodeIdentity);
        long token = ++nextSession;
        require(token > 0, "OVXN interaction session budget is exhausted");
        session = new Session(token, event.getPointerId(0), x, y, identities,
            pressTarget == null ? null : pressTarget.nodeIdentity, hasPointerHandler);
        Point point = point(event, 0, path.get(path.size() - 1), x, y);
        emitPointer(session, "pointerDown", point, false);
        if (startNegotiation) requestResponder(session, "responderStart", point);
        if (pressTarget != null) {
            session.pressed = true;
            emitNativeStyleState(pressTarget, true);
            applyPressed(pressTarget);
            emit(pressTarget, "pressIn", point, false);
            scheduleLongPress(pressTarget, point, token);
        }
        return true;
    }

    private boolean dispatchGesture(GestureHost.Event event) {
        Node node = node(event.nodeIdentity);
        if (node == null) return false;
        String state = event.state.name().toLowerCase(Locale.ROOT);
        if (state.equals("began") && gestureKind(node, event.gestureId).equals("native-scroll")) {
            cancelLegacy("native-scroll");
        }
        // Translate the centroid into the target's local space.
        double[] layoutPoint = layoutPoint(node, event.centroidX, event.centroidY);
        double[] local = node.localPoint(layoutPoint[0], layoutPoint[1]);
        GestureSample sample = new GestureSample(event.sample.pointers.size(), event.sample.timestampMs,
            local[0], local[1], event.centroidX, event.centroidY, event.translationX, event.translationY,
            event.velocityX, event.velocityY, event.scale, event.rotation, event.durationMs);
        return sink.dispatch(new Event(event.session, event.nodeIdentity, event.gestureId, state,
            event.sequence, sample, event.continuous, inputMicros(), recognizerMicros()));
    }

    private static String gestureKind(Node node, String identity) {
        for (GestureHost.Descriptor gesture : node.gestures) {
            if (gesture.gestureId.equals(identity)) return gesture.kind;
        }
        return "";
    }

    private static List<GestureHost.Target> gestureTargets(List<Node> path) {
        List<GestureHost.Target> targets = new ArrayList<>();
        List<String> identities = new ArrayList<>();
        for (Node node : path) {
            identities.add(node.nodeIdentity);
            if (!node.disabled && !node.gestures.isEmpty())
                targets.add(new GestureHost.Target(node.nodeIdentity, identities));
        }
        return targets;
    }

    private void scheduleGestureFrame() {
        if (gestureFrameScheduled) return; gestureFrameScheduled = true;
        Choreographer.getInstance().postFrameCallback(frameTime -> { gestureFrameScheduled = false; gestureHost.flushContinuous(); });
    }

    private void finish(Point point) {
        Session current = session; if (current == null) return;
        cancelLongPress(); continuous.clear();
        emitPointer(current, "pointerUp", point, false);
        Node pressed = node(current.pressTarget);
        if (pressed != null && current.pressed) {
            current.pressed = false; emitNativeStyleState(pressed, false); resetPressed(pressed); emit(pressed, "pressOut", point, false);
            if (!current.longPressed && pressed.has("press")) emit(pressed, "press", point, false);
        }
        Node responder = node(current.responderTarget);
        if (responder != null && responder.has("responderRelease")) emit(responder, "responderRelease", point, false);
        else if (current.responderPending) deferResponderTerminal(current.token, "responderRelease", point);
        session = null;
    }

    private boolean hasMoveResponderNegotiation(List<String> path) {
        for (String identity : path) {
            Node node = node(identity);
            if (node != null && node.hasMoveResponderNegotiation()) return true;
        }
        return false;
    }

    private boolean hasPointerHandler(List<Node> path) {
        for (Node node : path) {
            if (!node.disabled && (hasPointerSlot(node, "pointerDown") ||
                hasPointerSlot(node, "pointerMove") || hasPointerSlot(node, "pointerUp") ||
                hasPointerSlot(node, "pointerCancel"))) return true;
        }
        return false;
    }

    private boolean hasPointerHandlerInPath(List<String> path, String type) {
        for (String identity : path) {
            Node node = node(identity);
            if (node != null && !node.disabled && hasPointerSlot(node, type)) return true;
        }
        return false;
    }

    private static boolean hasPointerSlot(Node node, String type) {
        return node.has(type) || node.has(type + "Capture");
    }

    private void deferResponderTerminal(long token, String type, Point point) {
        require(pendingResponderTerminals.containsKey(token) || pendingResponderTerminals.size() < 32,
            "OVXN pending responder terminal budget is exhausted");
        pendingResponderTerminals.put(token, new PendingResponderTerminal(type, point));
    }

    private void emitPointer(Session current, String type, Point point, boolean coalesced) {
        if (current == null || !current.pointerTracking || !isPointerType(type) ||
            !hasPointerHandlerInPath(current.path, type)) return;
        String target = current.path.get(current.path.size() - 1);
        Event event = new Event(current.token, target, type, current.path, point,
            inputMicros(), recognizerMicros());
        if (!coalesced) {
            sink.dispatch(event);
            return;
        }
        continuous.put(event.session + "\0" + event.nodeIdentity + "\0" + type, event);
        if (frameScheduled) return;
        frameScheduled = true;
        Choreographer.getInstance().postFrameCallback(frameTimeNanos -> {
            frameScheduled = false;
            List<Event> flush = new ArrayList<>(continuous.values()); continuous.clear();
            for (Event item : flush) {
                Session active = session;
                if (active != null && active.token == item.session) sink.dispatch(item);
            }
        });
    }

    private void emitPointerCancel(Session current, Point point) {
        if (current == null || !current.pointerTracking || current.pointerCancelled) return;
        current.pointerCancelled = true;
        emitPointer(current, "pointerCancel", point, false);
    }

    private void emitNativeStyleState(Node node, boolean pressed) {
        Session current = session;
        if (current == null || !node.has("nativeStyleState")) return;
        current.styleSequence++;
        require(current.styleSequence <= 0xffff_ffffL, "OVXN native style state sequence is exhausted");
        sink.dispatch(new Event(current.token, node.nodeIdentity, "active", pressed, current.styleSequence));
    }

    private void emitNativeStyleState(Node node, String condition, boolean active) {
        if (node == null) return;
        if ((condition.equals("focus") && !node.hasFocusState()) || (condition.equals("hover") && !node.hasHoverState())) return;
        updateLocalPaint(node, condition, active);
        // Local paint rules apply without JavaScript; only declared native
        // style slots are dispatched.
        if ((condition.equals("focus") && !node.has("nativeStyleFocus")) ||
            (condition.equals("hover") && !node.has("nativeStyleHover"))) return;
        String key = node.nodeIdentity + "\u0000" + condition;
        NativeState previous = nativeStates.get(key);
        if (previous != null && previous.active == active) return;
        if (!active && previous == null) return;
        NativeState state = previous;
        if (state == null) {
            require(nativeStates.size() < 256, "OVXN native style state budget is exhausted");
            long session = ++nextSession;
            require(session > 0, "OVXN interaction session budget is exhausted");
            state = new NativeState(session);
            nativeStates.put(key, state);
        }
        state.sequence++;
        require(state.sequence <= 0xffff_ffffL, "OVXN native style state sequence is exhausted");
        state.active = active;
        boolean delivered = sink.dispatch(new Event(state.session, node.nodeIdentity, condition, active, state.sequence));
        if (!delivered) { // Undo the optimistic update when the sink rejects the event.
            state.active = !active; state.sequence--; if (previous == null) nativeStates.remove(key);
        } else if (!active) nativeStates.remove(key);
    }
    private void requestResponder(Session current, String type, Point point) {
        if (current.responderPending || current.responderTarget != null) return;
        Event event = new Event(current.token, current.path.get(current.path.size() - 1), type, current.path, point);
        current.responderPending = sink.dispatch(event);
    }

    private void emit(Node node, String slot, Point point, boolean coalescible) {
        if (!node.has(slot)) return; Session current = session; if (current == null) return;
        Event event = new Event(current.token, node.nodeIdentity, slot, null, point,
            inputMicros(), recognizerMicros());
        if (!coalescible) { sink.dispatch(event); return; }
        continuous.put(event.session + "\0" + event.nodeIdentity + "\0" + slot, event);
        if (frameScheduled) return; frameScheduled = true;
        Choreographer.getInstance().postFrameCallback(frameTimeNanos -> {
            frameScheduled = false; List<Event> pending = new ArrayList<>(continuous.values()); continuous.clear();
            for (Event item : pending) {
                Session active = session; if (active != null && active.token == item.session) sink.dispatch(item);
            }
        });
    }

    private void scheduleLongPress(Node node, Point point, long sessionToken) {
        if (!node.has("longPress")) return;
        Runnable scheduled = () -> {
            Session current = session;
            if (current == null || current.token != sessionToken || !current.pressed) return;
            current.longPressed = true; emit(node, "longPress", point, false);
        };
        longPress = scheduled; mainHandler.postDelayed(scheduled, node.delayLongPressMs);
    }
    private void cancelLongPress() { if (longPress == null) return; mainHandler.removeCallbacks(longPress); longPress = null; }

    private List<Node> hit(double x, double y) {
        for (int index = visible.plan.roots.size() - 1; index >= 0; index--) {
            List<Node> path = hit(visible.plan.roots.get(index), x, y, 0, 0, new ArrayList<>()); if (path != null) return path;
        }
        return null;
    }

    // Returns the content description of the innermost interactive node under
    // a device-space point that has one, for instrumentation.
    String hitLabelForInstrumentation(double screenX, double screenY) {
        requireMain();
        if (visible == null) return null;
        List<Node> path = hit(screenX / visible.plan.density, screenY / visible.plan.density);
        if (path == null || path.isEmpty()) return null;
        for (int index = path.size() - 1; index >= 0; index--) {
            Node node = path.get(index);
            if (!node.disabled && (!node.handlerSlots.isEmpty() || !node.gestures.isEmpty())) {
                View view = visible.views.get(node.nodeIdentity);
                if (view != null && view.getContentDescription() != null) {
                    return view.getContentDescription().toString();
                }
            }
        }
        return null;
    }
    private List<Node> hit(Node node, double x, double y, double scrollX, double scrollY, List<Node> ancestors) {
        if (node.pointerEvents.equals("none") || (node.clip != null && !node.clip.contains(x, y))) return null;
        ancestors.add(node);
        if (!node.pointerEvents.equals("box-only")) for (int child = node.children.size() - 1; child >= 0; child--) {
            double[] offset = scrollOffset(node);
            List<Node> hit = hit(node.children.get(child), x, y, scrollX + offset[0], scrollY + offset[1], new ArrayList<>(ancestors));
            if (hit != null) return hit;
        }
        if (!node.pointerEvents.equals("box-none") && node.hit(x, y, x + scrollX, y + scrollY)) return ancestors;
        return null;
    }
    private double[] layoutPoint(Node target, double documentX, double documentY) {
        double layoutX = documentX, layoutY = documentY;
        // Committed frames live in each scroll container's local space, while
        // Android reports touches in document space. Accumulate the offsets of
        // every ancestor along the parent chain.
        for (Node ancestor = node(target.parentIdentity); ancestor != null; ancestor = node(ancestor.parentIdentity)) {
            double[] offset = scrollOffset(ancestor);
            layoutX += offset[0]; layoutY += offset[1];
        }
        return new double[]{ layoutX, layoutY };
    }

    private double[] scrollOffset(Node node) {
        // Only scroll containers contribute their current scroll offset,
        // converted to dp and mapped through the node's transform.
        if (!node.scrollContainer || visible == null) return new double[]{ 0.0, 0.0 };
        View view = visible.views.get(node.nodeIdentity);
        if (view == null) return new double[]{ 0.0, 0.0 };
        double localX = view.getScrollX() / visible.plan.density;
        double localY = view.getScrollY() / visible.plan.density;
        return new double[]{
            node.transformA * localX + node.transformC * localY,
            node.transformB * localX + node.transformD * localY
        };
    }
    private boolean hasScrollAncestor(List<String> path) {
        for (String identity : path) { Node node = node(identity); if (node != null && node.scrollContainer) return true; }
        return false;
    }
    private Point point(MotionEvent event, int index, Node target, double documentX, double documentY) {
        double[] layoutPoint = target == null ? new double[]{ documentX, documentY } : layoutPoint(target, documentX, documentY);
        double[] local = target == null ? layoutPoint : target.localPoint(layoutPoint[0], layoutPoint[1]);
        return new Point(event.getPointerId(index), event.getToolType(index) == MotionEvent.TOOL_TYPE_MOUSE ? "mouse" :
            event.getToolType(index) == MotionEvent.TOOL_TYPE_STYLUS ? "pen" : "touch", event.getEventTime(), documentX, documentY, local[0], local[1]);
    }
    private Point pointForActive(MotionEvent event, Session current) {
        int index = event.findPointerIndex(current.pointerId); if (index < 0 || visible == null) return null;
        double x = event.getX(index) / visible.plan.density, y = event.getY(index) / visible.plan.density;
        return point(event, index, node(current.path.get(current.path.size() - 1)), x, y);
    }
    private Node node(String identity) { return visible == null || identity == null ? null : visible.plan.nodes.get(identity); }
    private void updateLocalPaint(Node node, String condition, boolean active) {
        if (condition.equals("focus")) {
            if (active) focusedPaintNodes.add(node.nodeIdentity);
            else focusedPaintNodes.remove(node.nodeIdentity);
        }
        applyLocalPaint(node);
    }
    private void applyLocalPaint(Node node) {
        if (visible == null || node == null) return;
        LocalPaint paint = LocalPaint.resolve(node.nativePaintRules,
            focusedPaintNodes.contains(node.nodeIdentity), node.nodeIdentity.equals(hoverTarget));
        boolean pressed = session != null && session.pressed && node.nodeIdentity.equals(session.pressTarget);
        PaintTarget target = visible.paintTargets.get(node.nodeIdentity);
        if (target != null) { target.apply(paint, pressed); return; }
        View view = visible.views.get(node.nodeIdentity); Float base = visible.baseAlpha.get(node.nodeIdentity);
        if (view == null || base == null) return;
        view.setAlpha(localOpacity(base, node.pressedOpacity, paint.opacity, pressed));
    }
    private static float localOpacity(float base, Float pressedOpacity, Float conditionOpacity, boolean pressed) {
        if (conditionOpacity != null) return conditionOpacity;
        if (pressed && pressedOpacity != null) return pressedOpacity;
        return base;
    }
    private void applyPressed(Node node) {
        if (visible == null || node == null) return;
        View view = visible.views.get(node.nodeIdentity);
        if (view != null) view.setPressed(true);
        applyLocalPaint(node);
    }
    private void resetPressed(Node node) {
        if (visible == null || node == null) return;
        View view = visible.views.get(node.nodeIdentity);
        if (view != null) view.setPressed(false);
        applyLocalPaint(node);
    }
    private static List<String> identities(List<Node> path) { List<String> identities = new ArrayList<>(); for (Node node : path) identities.add(node.nodeIdentity); return identities; }
    private static boolean isPointerType(String slot) {
        return slot.equals("pointerDown") || slot.equals("pointerMove") ||
            slot.equals("pointerUp") || slot.equals("pointerCancel");
    }

    private long inputMicros() {
        return elapsedMicros(motionInputStartedNanos);
    }

    private long recognizerMicros() {
        return elapsedMicros(recognizerStartedNanos);
    }

    private static long elapsedMicros(long startedNanos) {
        if (startedNanos == 0) return 0;
        return traceMicros((System.nanoTime() - startedNanos) / 1_000L);
    }

    private static long traceMicros(long value) {
        return Math.max(0, Math.min(1_000_000, value));
    }

    private static Set<String> stringSet(JSONArray array, int maximum) throws JSONException {
        require(array.length() <= maximum, "OVXN interaction handler slot budget is invalid");
        Set<String> values = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            String value = array.getString(index);
            // Reject unknown or duplicate slots.
            require(KNOWN_SLOTS.contains(value) && values.add(value), "OVXN interaction handler slot is invalid");
        }
        return values;
    }

    private static Set<String> gestureStringSet(JSONArray array) throws JSONException {
        require(array.length() <= 4, "OVXN gesture handler slot budget is invalid");
        Set<String> values = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            String value = array.getString(index);
            require(KNOWN_GESTURE_SLOTS.contains(value) && values.add(value), "OVXN gesture handler slot is invalid");
        }
        return values;
    }

    private static String boundedIdentity(String identity) {
        require(identity != null && !identity.isEmpty() && identity.length() <= 256,
            "OVXN interaction identity is invalid");
        return identity;
    }

    private static String requireRuntimeIdentity(String identity) {
        require(identity != null && identity.matches("^[a-z][a-z-]*:[a-f0-9]{16}$"),
            "OVXN interaction runtime identity is invalid");
        return identity;
    }

    private static int integer(JSONObject object, String key) throws JSONException {
        Object raw = object.get(key);
        require((raw instanceof Integer || raw instanceof Long), "OVXN interaction integer is invalid: " + key);
        long value = ((Number) raw).longValue();
        require(value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE,
            "OVXN interaction integer is out of range: " + key);
        return (int) value;
    }

    private static double nonNegative(JSONObject object, String key) throws JSONException {
        double value = number(object, key);
        require(value >= 0 && value <= 1_000_000, "OVXN interaction inset is invalid: " + key);
        return value;
    }

    private static double number(JSONObject object, String key) throws JSONException {
        return number(object.get(key));
    }

    private static double number(JSONArray array, int index) throws JSONException {
        return number(array.get(index));
    }

    private static double number(Object raw) {
        require(raw instanceof Number, "OVXN interaction number is invalid");
        return finite(((Number) raw).doubleValue());
    }

    private static double finite(double value) {
        require(Double.isFinite(value) && Math.abs(value) <= 1_000_000,
            "OVXN interaction number is invalid");
        return value;
    }

    private static void exact(JSONObject object, String... names) {
        require(object.length() == names.length, "OVXN interaction object has unexpected keys");
        for (String name : names) require(object.has(name), "OVXN interaction object is missing " + name);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private static void requireMain() {
        require(Looper.myLooper() == Looper.getMainLooper(), "OVXN interaction host must run on the UI thread");
    }

    static final class Insets {
        final double top, right, bottom, left;
        Insets(double top, double right, double bottom, double left) { this.top = top; this.right = right; this.bottom = bottom; this.left = left; }
        static Insets parse(JSONObject object) throws JSONException { exact(object, "top", "right", "bottom", "left");
            return new Insets(nonNegative(object, "top"), nonNegative(object, "right"), nonNegative(object, "bottom"), nonNegative(object, "left")); }
    }
    static final class GestureSample {
        final int pointerCount;
        final double timestampMs, x, y, absoluteX, absoluteY, translationX, translationY;
        final double velocityX, velocityY, scale, rotation, durationMs;
        GestureSample(int pointerCount, double timestampMs, double x, double y,
                double absoluteX, double absoluteY, double translationX, double translationY,
                double velocityX, double velocityY, double scale, double rotation, double durationMs) {
            require(pointerCount > 0 && pointerCount <= 16, "OVXN gesture pointer count is invalid");
            this.pointerCount = pointerCount;
            require(Double.isFinite(timestampMs) && timestampMs >= 0 && timestampMs <= 9_007_199_254_740_991d,
                "OVXN gesture timestamp is invalid");
            this.timestampMs = timestampMs;
            this.x = finite(x); this.y = finite(y); this.absoluteX = finite(absoluteX); this.absoluteY = finite(absoluteY);
            this.translationX = finite(translationX); this.translationY = finite(translationY);
            this.velocityX = finite(velocityX); this.velocityY = finite(velocityY);
            this.scale = finite(scale); this.rotation = finite(rotation);
            this.durationMs = durationMs;
            require(scale >= 0 && scale <= 1000 && Math.abs(rotation) <= 2 * Math.PI &&
                Double.isFinite(durationMs) && durationMs >= 0 && durationMs <= 3_600_000, "OVXN gesture sample is invalid");
        }
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("pointerCount", pointerCount).put("timestampMs", timestampMs)
                .put("x", x).put("y", y).put("absoluteX", absoluteX).put("absoluteY", absoluteY)
                .put("translationX", translationX).put("translationY", translationY)
                .put("velocityX", velocityX).put("velocityY", velocityY)
                .put("scale", scale).put("rotation", rotation).put("durationMs", durationMs);
        }
    }
    static final class Point {
        final int pointerId; final String pointerType; final double timestampMs;
        final double pageX, pageY, locationX, locationY;
        Point(int pointerId, String pointerType, double timestampMs, double pageX, double pageY, double locationX, double locationY) {
            this.pointerId = pointerId; this.pointerType = pointerType; this.timestampMs = timestampMs;
            this.pageX = pageX; this.pageY = pageY; this.locationX = locationX; this.locationY = locationY;
        }
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("pointerId", pointerId).put("pointerType", pointerType)
                .put("timestampMs", timestampMs).put("pageX", pageX).put("pageY", pageY)
                .put("locationX", locationX).put("locationY", locationY);
        }
    }
    static final class Rect {
        final double x, y, width, height;
        Rect(double x, double y, double width, double height) {
            require(Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(width) && Double.isFinite(height) &&
                Math.abs(x) <= 1_000_000 && Math.abs(y) <= 1_000_000 && width > 0 && width <= 1_000_000 &&
                height > 0 && height <= 1_000_000, "OVXN interaction rect is invalid");
            this.x = x; this.y = y; this.width = width; this.height = height;
        }
        boolean contains(double pointX, double pointY) {
            return pointX >= x && pointY >= y && pointX <= x + width && pointY <= y + height;
        }
        static Rect parse(JSONObject object) throws JSONException {
            exact(object, "x", "y", "width", "height");
            return new Rect(number(object, "x"), number(object, "y"), number(object, "width"), number(object, "height"));
        }
    }
    static final class PaintRule {
        final boolean focus;
        final boolean hover;
        final Float opacity;
        final String backgroundColor;
        final String borderColor;
        PaintRule(List<String> conditions, Float opacity, String backgroundColor, String borderColor) {
            require(!conditions.isEmpty() && conditions.size() <= 2, "OVXN native paint rule condition budget is invalid");
            boolean focus = false;
            boolean hover = false;
            for (int index = 0; index < conditions.size(); index++) {
                String condition = conditions.get(index);
                require((condition.equals("focus") || condition.equals("hover")) &&
                    (index == 0 || !conditions.get(index - 1).equals(condition)),
                    "OVXN native paint rule condition is invalid");
                require(!(condition.equals("focus") && hover), "OVXN native paint rule condition order is invalid");
                if (condition.equals("focus")) focus = true; else hover = true;
            }
            require((opacity == null || (Float.isFinite(opacity) && opacity >= 0 && opacity <= 1)) &&
                (backgroundColor == null || color(backgroundColor)) &&
                (borderColor == null || color(borderColor)) &&
                (opacity != null || backgroundColor != null || borderColor != null), "OVXN native paint rule is invalid");
            this.focus = focus; this.hover = hover; this.opacity = opacity;
            this.backgroundColor = backgroundColor; this.borderColor = borderColor;
        }
        boolean applies(boolean nodeFocused, boolean nodeHovered) {
            return (!focus || nodeFocused) && (!hover || nodeHovered);
        }
        private static boolean color(String value) {
            return value.matches("^#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?$");
        }
    }
    private static final class NativeState {
        final long session; long sequence; boolean active;
        NativeState(long session) { this.session = session; }
    }
    private static final class Session {
        final long token; final int pointerId; final double startX, startY; final List<String> path;
        final boolean pointerTracking;
        String pressTarget, responderTarget; boolean pressed, longPressed, responderPending, pointerCancelled;
        long styleSequence;
        Session(long token, int pointerId, double startX, double startY, List<String> path, String pressTarget,
            boolean pointerTracking) {
            this.token = token; this.pointerId = pointerId; this.startX = startX; this.startY = startY;
            this.path = Collections.unmodifiableList(new ArrayList<>(path)); this.pressTarget = pressTarget;
            this.pointerTracking = pointerTracking;
        }
    }
    private static final class PendingResponderTerminal {
        final String type; final Point point;
        PendingResponderTerminal(String type, Point point) { this.type = type; this.point = point; }
    }
    static final class TextRun {
        final String rootTextIdentity;
        final int start;
        final int end;
        final List<Rect> rects;
        TextRun(String rootTextIdentity, int start, int end, List<Rect> rects) {
            require(start >= 0 && end > start && end <= 16_384 && rects.size() <= 32,
                "OVXN inline text run is invalid");
            this.rootTextIdentity = boundedIdentity(rootTextIdentity);
            this.start = start;
            this.end = end;
            this.rects = Collections.unmodifiableList(new ArrayList<>(rects));
        }
    }
    static final class Node {
        final String descriptorIdentity, nodeIdentity, parentIdentity, pointerEvents;
        final int zOrder, delayLongPressMs;
        final Rect frame, clip; final double transformA, transformB, transformC, transformD, transformTx, transformTy, determinant;
        final boolean hittable;
        final Insets hitSlop, pressRetentionOffset; final Set<String> handlerSlots;
        final List<GestureHost.Descriptor> gestures;
        final boolean scrollContainer, disabled;
        final Float pressedOpacity;
        final List<PaintRule> nativePaintRules;
        TextRun textRun;
        final List<Node> children = new ArrayList<>();
        Node(String descriptor, String identity, String parent, int zOrder, Rect frame, Rect clip,
                double transformA, double transformB, double transformC, double transformD,
                double transformTx, double transformTy, String pointerEvents, Insets hitSlop,
                Insets pressRetentionOffset, int delayLongPressMs, Set<String> handlerSlots,
                List<GestureHost.Descriptor> gestures, boolean scrollContainer, Binding binding) {
            this.descriptorIdentity = descriptor; this.nodeIdentity = identity; this.parentIdentity = parent;
            this.zOrder = zOrder; this.frame = frame; this.clip = clip;
            this.transformA = transformA; this.transformB = transformB;
            this.transformC = transformC; this.transformD = transformD;
            this.transformTx = transformTx; this.transformTy = transformTy;
            this.determinant = transformA * transformD - transformB * transformC;
            this.hittable = Double.isFinite(this.determinant) && this.determinant != 0;
            this.pointerEvents = pointerEvents; this.hitSlop = hitSlop;
            this.pressRetentionOffset = pressRetentionOffset; this.delayLongPressMs = delayLongPressMs;
            this.handlerSlots = Collections.unmodifiableSet(new HashSet<>(handlerSlots));
            this.gestures = Collections.unmodifiableList(new ArrayList<>(gestures));
            this.scrollContainer = scrollContainer; this.disabled = binding != null && binding.disabled;
            this.pressedOpacity = binding == null ? null : binding.pressedOpacity;
            this.nativePaintRules = binding == null ? Collections.emptyList() : binding.nativePaintRules;
        }
        boolean has(String slot) { return handlerSlots.contains(slot); }
        boolean hasPress() {
            return has("press") || has("pressIn") || has("pressOut") ||
                has("longPress") || has("pressMove") || has("nativeStyleState");
        }
        boolean hasFocusState() { return has("nativeStyleFocus") || hasPaintRule("focus"); }
        boolean hasHoverState() { return has("nativeStyleHover") || hasPaintRule("hover"); }
        private boolean hasPaintRule(String condition) {
            for (PaintRule rule : nativePaintRules) if (condition.equals("focus") ? rule.focus : rule.hover) return true;
            return false;
        }
        boolean hasStartResponderNegotiation() {
            return has("startShouldSetResponder") || has("startShouldSetResponderCapture");
        }
        boolean hasMoveResponderNegotiation() {
            return has("moveShouldSetResponder") || has("moveShouldSetResponderCapture");
        }
        boolean hit(double x, double y, double layoutX, double layoutY) {
            if (!hittable || (clip != null && !clip.contains(x, y))) return false;
            Insets slop = hitSlop == null ? ZERO : hitSlop;
            double[] local = localPoint(layoutX, layoutY);
            return contains(local[0], local[1], slop);
        }
        boolean retained(double x, double y, double layoutX, double layoutY) {
            if (!hittable) return false;
            Insets retention = pressRetentionOffset == null ? DEFAULT_RETENTION : pressRetentionOffset;
            double[] local = localPoint(layoutX, layoutY);
            return contains(local[0], local[1], retention) && (clip == null || clip.contains(x, y));
        }
        private boolean contains(double px, double py, Insets insets) {
            List<Rect> rects = textRun == null ? Collections.singletonList(frame) : textRun.rects;
            for (Rect rect : rects) if (px >= rect.x - insets.left && py >= rect.y - insets.top &&
                px <= rect.x + rect.width + insets.right && py <= rect.y + rect.height + insets.bottom) return true;
            return false;
        }
        double[] localPoint(double x, double y) {
            // Invert the 2D affine transform directly through its determinant.
            x -= transformTx; y -= transformTy;
            return new double[]{ (transformD * x - transformC * y) / determinant,
                (-transformB * x + transformA * y) / determinant };
        }
    }

    static final class Visible {
        final Plan plan; final java.util.Map<String, View> views; final java.util.Map<String, PaintTarget> paintTargets;
        final java.util.Map<String, Float> baseAlpha;
        Visible(Plan plan, java.util.Map<String, View> views, java.util.Map<String, PaintTarget> paintTargets) {
            this.plan = plan;
            this.views = Collections.unmodifiableMap(new HashMap<>(views));
            this.paintTargets = Collections.unmodifiableMap(new HashMap<>(paintTargets));
            java.util.Map<String, Float> baseAlpha = new HashMap<>();
            for (java.util.Map.Entry<String, View> entry : views.entrySet()) baseAlpha.put(entry.getKey(), entry.getValue().getAlpha());
            this.baseAlpha = Collections.unmodifiableMap(baseAlpha);
        }
    }
    static final class Binding {
        final String nodeIdentity; final Set<String> handlerSlots;
        final java.util.Map<String, Set<String>> gestureHandlerSlots;
        final boolean disabled; final Float pressedOpacity;
        final List<PaintRule> nativePaintRules;
        Binding(String nodeIdentity, Set<String> handlerSlots,
                java.util.Map<String, Set<String>> gestureHandlerSlots, boolean disabled,
                Float pressedOpacity, List<PaintRule> nativePaintRules) {
            this.nodeIdentity = nodeIdentity; this.handlerSlots = Collections.unmodifiableSet(new HashSet<>(handlerSlots));
            Map<String, Set<String>> gestures = new LinkedHashMap<>();
            for (Map.Entry<String, Set<String>> entry : gestureHandlerSlots.entrySet())
                gestures.put(entry.getKey(), Collections.unmodifiableSet(new HashSet<>(entry.getValue())));
            this.gestureHandlerSlots = Collections.unmodifiableMap(gestures);
            this.disabled = disabled; this.pressedOpacity = pressedOpacity;
            this.nativePaintRules = Collections.unmodifiableList(new ArrayList<>(nativePaintRules));
        }
    }

    static final class Plan {
        final int ownerGeneration, projectionRevision, layoutRevision; final double density;
        final String layoutPlanIdentity;
        final String identity;
        final List<Node> roots; final java.util.Map<String, Node> nodes;
        Plan(int ownerGeneration, int projectionRevision, int layoutRevision, String layoutPlanIdentity,
            String identity, double density, List<Node> roots, java.util.Map<String, Node> nodes) {
            this.ownerGeneration = ownerGeneration; this.projectionRevision = projectionRevision;
            this.layoutRevision = layoutRevision; this.layoutPlanIdentity = layoutPlanIdentity;
            this.identity = identity; this.density = density;
            this.roots = Collections.unmodifiableList(new ArrayList<>(roots));
            this.nodes = Collections.unmodifiableMap(new HashMap<>(nodes));
        }
        boolean accepts(String nodeIdentity, String slot) {
            Node node = nodes.get(nodeIdentity); if (node == null || node.disabled) return false;
            // Responder negotiation is accepted when any node on the target's
            // path declares it.
            if (slot.equals("responderStart")) {
                for (Node pathNode : path(node)) if (pathNode.hasStartResponderNegotiation()) return true;
                return false;
            }
            if (slot.equals("responderMoveShouldSet")) {
                for (Node pathNode : path(node)) if (pathNode.has("moveShouldSetResponder") || pathNode.has("moveShouldSetResponderCapture")) return true;
                return false;
            }
            return node.has(slot);
        }
        boolean accepts(Event event) {
            if (event.isNativeStyleState()) {
                String slot = event.styleCondition.equals("active") ? "nativeStyleState" :
                    event.styleCondition.equals("focus") ? "nativeStyleFocus" : "nativeStyleHover";
                return accepts(event.nodeIdentity, slot);
            }
            if (isPointerType(event.type)) {
                // The path frozen at ACTION_DOWN must still match the target's
                // current parent chain exactly.
                Node target = nodes.get(event.nodeIdentity);
                if (target == null || target.disabled || event.path.isEmpty() ||
                    !event.path.get(event.path.size() - 1).equals(event.nodeIdentity)) return false;
                List<Node> currentPath = path(target);
                if (currentPath.size() != event.path.size()) return false;
                for (int index = 0; index < currentPath.size(); index++)
                    if (!currentPath.get(index).nodeIdentity.equals(event.path.get(index))) return false;
                for (Node node : currentPath) if (!node.disabled && hasPointerSlot(node, event.type)) return true;
                return false;
            }
            if (!event.isGesture()) return accepts(event.nodeIdentity, event.type);
            Node node = nodes.get(event.nodeIdentity);
            if (node == null || node.disabled || !event.type.equals("gesture")) return false;
            for (GestureHost.Descriptor gesture : node.gestures) if (gesture.gestureId.equals(event.gestureId) && gesture.enabled) {
                if (event.gestureState.equals("began")) return gesture.handlerSlots.contains("start");
                if (event.gestureState.equals("changed")) return gesture.handlerSlots.contains("update");
                if (event.gestureState.equals("ended"))
                    return gesture.handlerSlots.contains("end") || gesture.handlerSlots.contains("finalize");
                if (event.gestureState.equals("failed") || event.gestureState.equals("cancelled"))
                    return gesture.handlerSlots.contains("finalize");
                return false;
            }
            return false;
        }
        java.util.Map<String, List<GestureHost.Descriptor>> gesturesByNode() {
            java.util.Map<String, List<GestureHost.Descriptor>> result = new LinkedHashMap<>();
            for (Node node : nodes.values())
                if (!node.gestures.isEmpty() && !node.disabled) result.put(node.nodeIdentity, node.gestures);
            return result;
        }
        List<Node> path(Node target) {
            List<Node> result = new ArrayList<>();
            for (Node node = target; node != null; node = node.parentIdentity == null ? null : nodes.get(node.parentIdentity)) {
                result.add(0, node);
            }
            return result;
        }
        Visible bind(java.util.Map<String, View> views) {
            return bind(views, Collections.emptyMap());
        }
        Visible bind(java.util.Map<String, View> views, java.util.Map<String, PaintTarget> paintTargets) {
            java.util.Map<String, View> bound = new HashMap<>(views);
            java.util.Map<String, PaintTarget> boundPaint = new HashMap<>(paintTargets);
            for (Node node : nodes.values()) {
                if (node.textRun == null) continue;
                View root = bound.get(node.textRun.rootTextIdentity);
                require(root != null, "OVXN inline text interaction root is not materialized");
                bound.put(node.nodeIdentity, root);
                PaintTarget rootPaint = boundPaint.get(node.textRun.rootTextIdentity);
                if (rootPaint != null) boundPaint.put(node.nodeIdentity, rootPaint);
            }
            require(bound.keySet().containsAll(nodes.keySet()), "OVXN interaction plan is not fully materialized");
            require(boundPaint.keySet().isEmpty() || boundPaint.keySet().containsAll(nodes.keySet()),
                "OVXN interaction paint plan is not fully materialized");
            return new Visible(this, bound, boundPaint);
        }

        static Plan parse(JSONObject projection) throws JSONException {
            JSONObject object = projection.getJSONObject("interactionPlan");
            exact(object, "schemaVersion", "ownerScopeId", "ownerGeneration", "projectionRevision",
                "transactionRevision", "transactionIdentity", "layoutRevision", "layoutPlanIdentity",
                "nodes", "identity");
            return parsePlan(projection, object);
        }

        private static Plan parsePlan(JSONObject projection, JSONObject object) throws JSONException {
            require(object.getString("schemaVersion").equals("ovxn.resolved-interaction-plan/1") &&
                    integer(object, "ownerGeneration") == integer(projection, "ownerGeneration") &&
                    integer(object, "projectionRevision") == integer(projection, "projectionRevision") &&
                    integer(object, "transactionRevision") == integer(projection, "transactionRevision") &&
                    object.getString("transactionIdentity").equals(projection.getString("transactionIdentity")) &&
                    object.getString("layoutPlanIdentity").equals(projection.getString("layoutPlanIdentity")),
                "OVXN interaction plan binding is stale");
            java.util.Map<String, Binding> bindings = parseBindings(projection.getJSONArray("interactionBindings"));
            // Scroll containers are identified from the projection's native ops.
            java.util.Set<String> scrollContainers = new java.util.HashSet<>();
            JSONArray mutations = projection.getJSONArray(PROJECTION_NATIVE_OPS);
            for (int mutationIndex = 0; mutationIndex < mutations.length(); mutationIndex++) {
                JSONObject mutation = mutations.getJSONObject(mutationIndex);
                if (mutation.getString("type").equals("create-scroll-container")) {
                    scrollContainers.add(mutation.getString("nodeIdentity"));
                }
            }
            JSONArray rawNodes = object.getJSONArray("nodes");
            require(rawNodes.length() > 0 && rawNodes.length() <= 512, "OVXN interaction node count is invalid");
            java.util.Map<String, Node> nodes = new LinkedHashMap<>();
            List<Node> roots = new ArrayList<>();
            java.util.Set<Integer> zOrders = new HashSet<>();
            for (int index = 0; index < rawNodes.length(); index++) {
                JSONObject raw = rawNodes.getJSONObject(index);
                if (raw.has("textRun")) {
                    exact(raw, "descriptorIdentity", "nodeIdentity", "parentIdentity", "zOrder", "frame",
                        "clip", "localToRootTransform", "pointerEvents", "hitSlop",
                        "pressRetentionOffset", "delayLongPressMs", "handlerSlots", "gestures", "textRun");
                } else {
                    exact(raw, "descriptorIdentity", "nodeIdentity", "parentIdentity", "zOrder", "frame",
                        "clip", "localToRootTransform", "pointerEvents", "hitSlop",
                        "pressRetentionOffset", "delayLongPressMs", "handlerSlots", "gestures");
                }
                String identity = boundedIdentity(raw.getString("nodeIdentity"));
                int zOrder = integer(raw, "zOrder");
                // Identities must be unique and z-orders a permutation of the node indices.
                require(!nodes.containsKey(identity) && zOrder >= 0 && zOrder < rawNodes.length() &&
                    zOrders.add(zOrder), "OVXN interaction node order is invalid");
                String parentIdentity = raw.isNull("parentIdentity") ? null : boundedIdentity(raw.getString("parentIdentity"));
                Node parentNode = parentIdentity == null ? null : nodes.get(parentIdentity);
                require(parentIdentity == null || parentNode != null, "OVXN interaction parent order is invalid");
                JSONArray transform = raw.getJSONArray("localToRootTransform");
                // Six-number 2D affine transform: a, b, c, d, tx, ty.
                require(transform.length() == 6, "OVXN Android interaction transform is invalid");
                double transformA = number(transform, 0), transformB = number(transform, 1);
                double transformC = number(transform, 2), transformD = number(transform, 3);
                double transformTx = number(transform, 4), transformTy = number(transform, 5);
                String pointerEvents = raw.getString("pointerEvents");
                require(pointerEvents.equals("auto") || pointerEvents.equals("none") ||
                    pointerEvents.equals("box-none") || pointerEvents.equals("box-only"),
                    "OVXN interaction pointerEvents is invalid");
                Set<String> handlerSlots = InteractionHost.stringSet(raw.getJSONArray("handlerSlots"), 32);
                List<GestureHost.Descriptor> gestures =
                    GestureHost.Descriptor.parse(raw.getJSONArray("gestures"));
                Map<String, Set<String>> allowedGestureSlots = new LinkedHashMap<>();
                for (GestureHost.Descriptor gesture : gestures)
                    if (!gesture.handlerSlots.isEmpty()) allowedGestureSlots.put(gesture.gestureId,
                        new HashSet<>(gesture.handlerSlots));
                Binding routingBinding = bindings.remove(identity);
                if (handlerSlots.isEmpty() && allowedGestureSlots.isEmpty()) {
                    // A passive node may only carry a paint-only binding.
                    require(routingBinding == null || !routingBinding.nativePaintRules.isEmpty(),
                        "OVXN passive interaction node has a binding");
                } else {
                    require(routingBinding != null && routingBinding.handlerSlots.equals(handlerSlots) &&
                        routingBinding.gestureHandlerSlots.equals(allowedGestureSlots),
                        "OVXN interaction binding slots drifted");
                }
                Node node = new Node(
                    requireRuntimeIdentity(raw.getString("descriptorIdentity")), identity,
                    parentIdentity, zOrder, Rect.parse(raw.getJSONObject("frame")),
                    raw.isNull("clip") ? null : Rect.parse(raw.getJSONObject("clip")),
                    transformA, transformB, transformC, transformD, transformTx, transformTy,
                    pointerEvents,
                    raw.isNull("hitSlop") ? null : Insets.parse(raw.getJSONObject("hitSlop")),
                    raw.isNull("pressRetentionOffset") ? null : Insets.parse(raw.getJSONObject("pressRetentionOffset")),
                    integer(raw, "delayLongPressMs"),
                    handlerSlots, gestures, scrollContainers.contains(identity), routingBinding);
                if (!raw.isNull("textRun")) node.textRun = parseTextRun(raw.getJSONObject("textRun"));
                require(node.delayLongPressMs >= 0 && node.delayLongPressMs <= 60000,
                    "OVXN long press delay is invalid");
                nodes.put(identity, node);
                if (parentNode == null) roots.add(node); else parentNode.children.add(node);
            }
            Comparator<Node> byZOrder = Comparator.comparingInt(node -> node.zOrder);
            roots.sort(byZOrder);
            for (Node node : nodes.values()) node.children.sort(byZOrder);
            // Every binding must have matched a node of this plan.
            require(bindings.isEmpty(), "OVXN interaction binding references an unknown node");
            return new Plan(integer(object, "ownerGeneration"), integer(object, "projectionRevision"),
                integer(object, "layoutRevision"), requireRuntimeIdentity(object.getString("layoutPlanIdentity")),
                requireRuntimeIdentity(object.getString("identity")), number(projection, "density"), roots, nodes);
        }

        private static TextRun parseTextRun(JSONObject object) throws JSONException {
            exact(object, "rootTextIdentity", "start", "end", "rects");
            JSONArray raw = object.getJSONArray("rects");
            require(raw.length() <= 32, "OVXN inline text run rect budget is invalid");
            List<Rect> rects = new ArrayList<>();
            for (int index = 0; index < raw.length(); index++) rects.add(Rect.parse(raw.getJSONObject(index)));
            return new TextRun(object.getString("rootTextIdentity"), integer(object, "start"),
                integer(object, "end"), rects);
        }

        private static java.util.Map<String, Binding> parseBindings(JSONArray array) throws JSONException {
            require(array.length() <= 512, "OVXN interaction binding count is invalid");
            java.util.Map<String, Binding> bindings = new HashMap<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                exact(object, "nodeIdentity", "handlerSlots", "gestureHandlerSlots", "disabled",
                    "pressedOpacity", "nativePaintRules");
                String identity = boundedIdentity(object.getString("nodeIdentity"));
                Set<String> slotSet = InteractionHost.stringSet(object.getJSONArray("handlerSlots"), 32);
                Map<String, Set<String>> gestureSlots = gestureHandlerSlotMap(
                    object.getJSONArray("gestureHandlerSlots"));
                Float pressedOpacity = object.isNull("pressedOpacity") ? null :
                    (float) number(object, "pressedOpacity");
                List<PaintRule> nativePaintRules = nativePaintRules(object.getJSONArray("nativePaintRules"));
                require((pressedOpacity == null || (pressedOpacity >= 0 && pressedOpacity <= 1)) &&
                    bindings.put(identity, new Binding(identity, slotSet, gestureSlots, object.getBoolean("disabled"),
                        pressedOpacity, nativePaintRules)) == null, "OVXN interaction binding is invalid");
            }
            return bindings;
        }

        private static List<PaintRule> nativePaintRules(JSONArray array) throws JSONException {
            require(array.length() <= 3, "OVXN native paint rule count is invalid");
            ArrayList<PaintRule> rules = new ArrayList<>(); java.util.Set<String> conditions = new HashSet<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                exact(object, "conditions", "opacity", "backgroundColor", "borderColor");
                JSONArray rawConditions = object.getJSONArray("conditions");
                ArrayList<String> parsedConditions = new ArrayList<>();
                for (int condition = 0; condition < rawConditions.length(); condition++) {
                    parsedConditions.add(rawConditions.getString(condition));
                }
                PaintRule rule = new PaintRule(parsedConditions,
                    object.isNull("opacity") ? null : (float) number(object, "opacity"),
                    object.isNull("backgroundColor") ? null : object.getString("backgroundColor"),
                    object.isNull("borderColor") ? null : object.getString("borderColor"));
                String key = (rule.focus ? "focus" : "") + (rule.hover ? "hover" : "");
                require(conditions.add(key), "OVXN native paint rules are duplicated");
                rules.add(rule);
            }
            return rules;
        }

        private static Map<String, Set<String>> gestureHandlerSlotMap(JSONArray array) throws JSONException {
            InteractionHost.require(array.length() <= 16, "OVXN gesture handler binding budget is invalid");
            Map<String, Set<String>> result = new LinkedHashMap<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                InteractionHost.exact(object, "gestureId", "handlerSlots");
                String gestureId = boundedIdentity(object.getString("gestureId"));
                Set<String> slots = gestureStringSet(object.getJSONArray("handlerSlots"));
                InteractionHost.require(!slots.isEmpty() && result.put(gestureId, slots) == null,
                    "OVXN gesture handler binding is invalid");
            }
            return result;
        }
    }
    static final class Event {
        final long session; final String nodeIdentity, type; final List<String> path; final Point point;
        final String gestureId, gestureState;
        final long gestureSequence;
        final GestureSample gestureSample;
        final String styleCondition;
        final Boolean styleActive;
        final long styleSequence;
        final long inputMicros, recognizerMicros;
        final boolean continuous;
        Event(long session, String nodeIdentity, String type, List<String> path, Point point) {
            this(session, nodeIdentity, type, path, point, 0, 0); }
        Event(long session, String nodeIdentity, String type, List<String> path, Point point,
                long inputMicros, long recognizerMicros) {
            this.session = session; this.nodeIdentity = nodeIdentity; this.type = type;
            this.path = path == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(path));
            this.point = point; this.gestureId = null; this.gestureState = null; this.gestureSequence = 0;
            this.gestureSample = null; this.styleCondition = null; this.styleActive = null; this.styleSequence = 0;
            this.inputMicros = traceMicros(inputMicros); this.recognizerMicros = traceMicros(recognizerMicros);
            this.continuous = false;
        }
        Event(long session, String nodeIdentity, String styleCondition, boolean active, long styleSequence) {
            require(styleCondition.equals("active") || styleCondition.equals("focus") || styleCondition.equals("hover"),
                "OVXN native style condition is invalid");
            this.session = session;
            this.nodeIdentity = nodeIdentity; this.type = "nativeStyleState"; this.path = Collections.emptyList();
            this.point = null; this.gestureId = null; this.gestureState = null; this.gestureSequence = 0;
            this.gestureSample = null; this.styleCondition = styleCondition; this.styleActive = active;
            this.styleSequence = styleSequence; this.inputMicros = 0; this.recognizerMicros = 0;
            this.continuous = false;
        }
        Event(long session, String nodeIdentity, String gestureId, String state, long sequence,
                GestureSample sample, boolean continuous) {
            this(session, nodeIdentity, gestureId, state, sequence, sample, continuous, 0, 0); }
        Event(long session, String nodeIdentity, String gestureId, String state, long sequence,
                GestureSample sample, boolean continuous, long inputMicros, long recognizerMicros) {
            this.session = session; this.nodeIdentity = nodeIdentity; this.type = "gesture";
            this.path = Collections.emptyList(); this.point = null; this.gestureId = gestureId;
            this.gestureState = state; this.gestureSequence = sequence; this.gestureSample = sample;
            this.styleCondition = null; this.styleActive = null; this.styleSequence = 0;
            this.inputMicros = traceMicros(inputMicros); this.recognizerMicros = traceMicros(recognizerMicros);
            this.continuous = continuous;
        }
        boolean isGesture() { return gestureId != null; }
        boolean isNativeStyleState() { return styleActive != null; }
        String queueType() {
            if (isNativeStyleState()) return "nativeStyleState:" + styleCondition + ":" + session;
            if (type.equals("pointerMove")) return "pointerMove:" + session;
            return continuous ? "gestureChanged:" + session + ":" + gestureId : type;
        }
    }

    private static final Insets ZERO = new Insets(0, 0, 0, 0);
    private static final Insets DEFAULT_RETENTION = new Insets(20, 20, 30, 20);

    private static final class FocusObserver {
        final Node node; final View view;
        final View.OnFocusChangeListener base, installed;
        FocusObserver(Node node, View view, View.OnFocusChangeListener base, View.OnFocusChangeListener installed) {
            this.node = node; this.view = view; this.base = base; this.installed = installed;
        }
    }

    private final class ActivationAccessibilityDelegate extends View.AccessibilityDelegate {
        private final View.AccessibilityDelegate base;
        private final List<Node> nodes;
        private int selected;
        ActivationAccessibilityDelegate(View.AccessibilityDelegate base, List<Node> nodes) {
            this.base = base; this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
        }
        @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            if (base == null) super.onInitializeAccessibilityNodeInfo(host, info);
            else base.onInitializeAccessibilityNodeInfo(host, info);
            for (int index = 0; index < nodes.size(); index++) {
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(ACTION_RANGE_BASE + index,
                    "Activate " + nodes.get(index).nodeIdentity));
            }
        }
        @Override public boolean performAccessibilityAction(View host, int action, Bundle arguments) {
            int index = action - ACTION_RANGE_BASE;
            if (index >= 0 && index < nodes.size()) { selected = index; activate(nodes.get(index)); return true; }
            if (action == AccessibilityNodeInfo.ACTION_CLICK && !nodes.isEmpty()) { activate(nodes.get(selected)); return true; }
            return base == null ? super.performAccessibilityAction(host, action, arguments)
                : base.performAccessibilityAction(host, action, arguments);
        }
        boolean moveSelection(int step) {
            if (nodes.size() < 2) return false;
            selected = (selected + step + nodes.size()) % nodes.size(); return true;
        }
        void activateSelected() { if (!nodes.isEmpty()) activate(nodes.get(selected)); }
    }

    private final class ActivationBinding {
        final View view;
        final View.AccessibilityDelegate base;
        final ActivationAccessibilityDelegate installed;
        ActivationBinding(View view, View.AccessibilityDelegate base, ActivationAccessibilityDelegate installed) {
            this.view = view; this.base = base; this.installed = installed;
        }
    }

    // Accessibility and key activation replay a full press cycle synchronously,
    // without pointer coordinates.
    private void activate(Node node) {
        if (visible == null || session != null || node == null || node.disabled || !node.hasPress()) return;
        session = new Session(++nextSession, 0, 0, 0, identities(visible.plan.path(node)),
            node.nodeIdentity, false);
        session.pressed = true;
        emitNativeStyleState(node, true);
        applyPressed(node);
        emit(node, "pressIn", null, false);
        session.pressed = false;
        emitNativeStyleState(node, false);
        resetPressed(node);
        emit(node, "pressOut", null, false);
        if (node.has("press")) emit(node, "press", null, false);
        session = null;
    }

    private void installActivation(Visible next) {
        java.util.Map<View, List<Node>> byView = new LinkedHashMap<>();
        for (Node node : next.plan.nodes.values()) {
            if (node.disabled || !node.hasPress() || (node.textRun != null && node.textRun.rects.isEmpty())) continue;
            View view = next.views.get(node.textRun == null ? node.nodeIdentity : node.textRun.rootTextIdentity);
            if (view == null) continue;
            List<Node> nodes = byView.get(view);
            if (nodes == null) { nodes = new ArrayList<>(); byView.put(view, nodes); }
            nodes.add(node);
        }
        for (java.util.Map.Entry<View, List<Node>> entry : byView.entrySet()) {
            View view = entry.getKey(); List<Node> nodes = entry.getValue();
            nodes.sort((left, right) -> left.textRun != null && right.textRun != null ?
                Integer.compare(left.textRun.start, right.textRun.start) : Integer.compare(left.zOrder, right.zOrder));
            view.setClickable(true); view.setFocusable(true);
            View.AccessibilityDelegate base = view.getAccessibilityDelegate();
            if (base instanceof ActivationAccessibilityDelegate) base = ((ActivationAccessibilityDelegate) base).base;
            ActivationAccessibilityDelegate delegate = new ActivationAccessibilityDelegate(base, nodes);
            view.setAccessibilityDelegate(delegate);
            view.setOnKeyListener((ignored, keyCode, keyEvent) -> {
                if (keyEvent.getAction() != KeyEvent.ACTION_UP) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP) return delegate.moveSelection(-1);
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return delegate.moveSelection(1);
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SPACE) { delegate.activateSelected(); return true; }
                return false;
            });
            activationBindings.add(new ActivationBinding(view, base, delegate));
        }
    }

    private void uninstallActivation() {
        for (ActivationBinding binding : activationBindings) if (binding.view.getAccessibilityDelegate() == binding.installed) {
            binding.view.setAccessibilityDelegate(binding.base); binding.view.setOnKeyListener(null); binding.view.setClickable(false);
        }
        activationBindings.clear();
    }

    private void installFocusObservers(Visible next) {
        for (Node node : next.plan.nodes.values()) {
            if (node.disabled || !node.hasFocusState()) continue;
            View view = next.views.get(node.nodeIdentity);
            if (view == null) continue;
            View.OnFocusChangeListener base = view.getOnFocusChangeListener();
            View.OnFocusChangeListener installed = (changed, focused) -> {
                if (base != null) base.onFocusChange(changed, focused);
                if (visible == next && next.views.get(node.nodeIdentity) == changed) {
                    emitNativeStyleState(node, "focus", focused);
                }
            };
            view.setOnFocusChangeListener(installed);
            focusObservers.add(new FocusObserver(node, view, base, installed));
        }
    }

    private void uninstallFocusObservers() {
        for (FocusObserver observer : focusObservers) {
            if (observer.view.getOnFocusChangeListener() == observer.installed) {
                observer.view.setOnFocusChangeListener(observer.base);
            }
        }
        focusObservers.clear();
    }
}
