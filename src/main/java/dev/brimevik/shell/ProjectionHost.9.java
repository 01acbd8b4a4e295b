package dev.brimevik.shell;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProjectionHost {
    static final class Materialized {
        final View root;
        final SurfaceView surface;
        final Map<String, View> views;
        final InteractionHost.Visible interaction;
        final List<ListWindowHost.Candidate> listWindows;
        final EventSink events;
        Materialized(View root, SurfaceView surface, Map<String, View> views,
                     InteractionHost.Visible interaction,
                     List<ListWindowHost.Candidate> listWindows, EventSink events) {
            this.root = root;
            this.surface = surface;
            // The views and list windows are copied into unmodifiable snapshots, so later changes
            // to the caller's collections are not seen here.
            this.views = Collections.unmodifiableMap(new HashMap<>(views));
            this.interaction = interaction;
            this.listWindows = Collections.unmodifiableList(new ArrayList<>(listWindows));
            this.events = events;
        }
    }

    interface EventSink {
        void dispatch(Pending pending, PlatformEvent event);
    }

    private static final class Node {
        final String identity;
        final String kind;
        final String parentIdentity;
        final int index;
        final List<Node> children = new ArrayList<>();
        /**
         * This starts as the identity affine transform: no scale, no skew, no offset.
         */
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
        /**
         * The default matches the 16384 upper bound on inline text run ends.
         */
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

    private static final class TextStyle {
        final String color;
        final Font font;
        final boolean strikethrough;
        final boolean underline;

        TextStyle(JSONObject input) throws JSONException {
            // exact requires these keys and no others. Color may be JSON null, but font and both
            // flags are required.
            exact(input, "color", "font", "strikethrough", "underline");
            color = input.isNull("color") ? null : requireColor(input.getString("color"));
            font = new Font(input.getJSONObject("font"));
            strikethrough = input.getBoolean("strikethrough");
            underline = input.getBoolean("underline");
        }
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
            // The identity must be 1 to 256 characters. The range must be non-empty and end at or
            // before 16384. For example, start 0 and end 3 is valid, while start 3 and end 3
            // throws.
            require(nodeIdentity.length() > 0 && nodeIdentity.length() <= 256
                            && start >= 0 && end > start && end <= 16384,
                    "OVXN inline text run is invalid");
            this.nodeIdentity = nodeIdentity;
            this.start = start;
            this.end = end;
            this.rects = Collections.unmodifiableList(new ArrayList<>(rects));
            this.style = style;
            this.handlerSlots = Collections.unmodifiableSet(new HashSet<>(handlerSlots));
        }
    }

    private static final class TextRunGeometry {
        final String nodeIdentity;
        final int start;
        final int end;
        final List<Rect> rects;

        TextRunGeometry(String nodeIdentity, int start, int end, List<Rect> rects) {
            // A run may have at most 32 rects, and it may have none.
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

    private static final class Rect {
        final int x;
        final int y;
        final int width;
        final int height;

        Rect(int x, int y, int width, int height) {
            // Zero or negative sizes are rejected. Negative x and y are allowed.
            require(width > 0 && height > 0, "OVXN frame is empty");
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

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
            // Null means the key is left out of toJson. An empty list instead writes an empty
            // array.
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
            // windowRevision must be at least 1, while requestSequence may be 0.
            windowRevision = positiveSafeLong(value, "windowRevision");
            totalCount = nonNegativeInt(value, "totalCount");
            // At most 1024 items are allowed in total.
            require(totalCount <= 1024, "OVXN list window item count is invalid");
            JSONArray range = value.getJSONArray("range");
            require(range.length() == 2, "OVXN list window range is invalid");
            rangeStart = integer(range, 0);
            rangeEnd = integer(range, 1);
            leadingSpacer = nonNegativeInt(value, "leadingSpacerPx");
            trailingSpacer = nonNegativeInt(value, "trailingSpacerPx");
            JSONArray rawCells = value.getJSONArray("cells");
            // The range is start-inclusive and end-exclusive, and it must hold exactly one cell
            // per item, with at most 64 cells. For example, totalCount 100 with range [10, 14]
            // needs 4 cells, and [10, 10] needs none.
            require(rangeStart >= 0 && rangeStart <= rangeEnd && rangeEnd <= totalCount
                            && rangeEnd - rangeStart == rawCells.length()
                            && rawCells.length() <= 64,
                    "OVXN list window range does not match its cells");
            ArrayList<ListWindowCell> parsed = new ArrayList<>();
            HashSet<String> keys = new HashSet<>();
            for (int index = 0; index < rawCells.length(); index += 1) {
                ListWindowCell cell = new ListWindowCell(rawCells.getJSONObject(index));
                // A repeated cell key rejects the whole window.
                require(keys.add(cell.key), "OVXN list window cell keys are duplicated");
                parsed.add(cell);
            }
            cells = Collections.unmodifiableList(parsed);
            // A JSON null correction means no anchor, with a delta of 0.
            if (value.isNull("anchorCorrection")) {
                correctionKey = null;
                correctionDelta = 0;
            } else {
                JSONObject correction = value.getJSONObject("anchorCorrection");
                exact(correction, "key", "deltaPx");
                correctionKey = correction.getString("key");
                correctionDelta = integer(correction, "deltaPx");
                // The correction anchor must be a cell of this window, so it is checked only after
                // all cell keys are collected.
                require(keys.contains(correctionKey),
                        "OVXN list window correction anchor is not attached");
            }
        }
    }

    private static final class ListWindowCell {
        final String key;
        final long generation;
        final int estimatedExtent;

        ListWindowCell(JSONObject value) throws JSONException {
            exact(value, "key", "cellGeneration", "estimatedExtentPx");
            key = value.getString("key");
            // Both generation and estimated extent must be at least 1.
            generation = positiveSafeLong(value, "cellGeneration");
            estimatedExtent = positiveInt(value, "estimatedExtentPx");
            // The key must be 1 to 256 characters.
            require(!key.isEmpty() && key.length() <= 256,
                    "OVXN list window cell key is invalid");
        }
    }

    private interface ImageSource {
        Bitmap load(String uri, ImageLoader.Load request) throws Exception;
    }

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

    private static final class OvnScrollView extends ScrollView {
        private ScrollEventBinding eventBinding;
        private boolean restorePending;
        private int restoreY;
        private final KeyboardTapPolicy keyboardTapPolicy;

        OvnScrollView(Context context, String mode) {
            super(context);
            keyboardTapPolicy = new KeyboardTapPolicy(mode);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // The check runs before super, so a swallowed gesture never reaches scrolling or child
            // views.
            if (keyboardTapPolicy.shouldConsume(this, event)) return true;
            return super.dispatchTouchEvent(event);
        }

        boolean consumeKeyboardTap(MotionEvent event) {
            return keyboardTapPolicy.shouldPreflight(this, event);
        }

        void bindScrollEvent(Pending pending, Node node, EventSink events, View content) {
            // The old binding is closed before it is replaced, so a rebind never leaves two
            // bindings reporting scrolls.
            if (eventBinding != null) eventBinding.close();
            ScrollEventBinding binding = acceptsEvent(pending, node.identity, "scroll")
                    ? new ScrollEventBinding(this, content, pending, node, events)
                    : null;
            eventBinding = binding;
            // When the node does not accept "scroll", this sets a null listener, which removes any
            // earlier one.
            setOnScrollChangeListener(eventBinding);
        }

        void restorePosition(int y) {
            // Negative positions are clamped to 0. requestLayout makes sure onLayout runs to apply
            // the value.
            restoreY = Math.max(0, y);
            restorePending = true;
            requestLayout();
        }

        // The saved position is applied once the content has been laid out.
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // The position is applied once per request, so later layouts do not undo scrolling
            // done by the user.
            if (!restorePending) return;
            restorePending = false;
            scrollTo(0, restoreY);
        }
    }

    private static final class OvnPressable extends FrameLayout {
        private Node node;
        private InteractionHost.LocalPaint localPaint = InteractionHost.LocalPaint.BASE;

        OvnPressable(Context context, Node node) {
            super(context);
            bindPaint(node);
        }

        void bindPaint(Node node) {
            this.node = node;
            // This repaints using the view's current pressed state and the last local paint, so
            // rebinding keeps what is showing.
            applyPressableBackground(this, node, isPressed(), localPaint);
        }

        void applyLocalPaint(InteractionHost.LocalPaint paint, boolean pressed) {
            // The paint is remembered so later press changes keep it.
            localPaint = paint;
            applyPressableBackground(this, node, pressed, paint);
        }

        @Override
        public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            // This guards calls made before bindPaint has set a node, including any made from the
            // superclass constructor.
            if (node != null) applyPressableBackground(this, node, pressed, localPaint);
        }
    }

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
            // The old binding is closed before it is replaced, so a rebind never leaves two
            // bindings reporting scrolls.
            if (eventBinding != null) eventBinding.close();
            ScrollEventBinding binding = acceptsEvent(pending, node.identity, "scroll")
                    ? new ScrollEventBinding(this, content, pending, node, events)
                    : null;
            eventBinding = binding;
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
        private boolean consumeTouchSequence;
        private final String mode;

        KeyboardTapPolicy(String mode) {
            // Any other mode throws when the view is created.
            require(mode.equals("always") || mode.equals("handled") || mode.equals("never"),
                    "OVXN keyboardShouldPersistTaps is invalid");
            this.mode = mode;
        }

        boolean shouldPreflight(ViewGroup scroll, MotionEvent event) {
            // Between gestures, a point outside this scroll view's window bounds gives false
            // without touching the state, so a sibling's preflight can claim it. The event's own x
            // and y are compared with window positions, so the caller must pass window
            // coordinates.
            if (!consumeTouchSequence && !containsPoint(scroll, event, true)) return false;
            return shouldConsume(scroll, event, true);
        }

        boolean shouldConsume(ViewGroup scroll, MotionEvent event) {
            return shouldConsume(scroll, event, false);
        }

        private boolean shouldConsume(ViewGroup scroll, MotionEvent event, boolean windowLocal) {
            // Once a down has been swallowed, every later event of the same gesture is swallowed
            // too, up to and including the up or cancel. This keeps the scroll view and its
            // children from seeing a gesture that has no start.
            if (consumeTouchSequence) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    consumeTouchSequence = false;
                }
                return true;
            }
            // Only a down can start a decision. Moves and ups of a gesture that was not swallowed
            // pass through untouched.
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
            EditText focused = focusedInput(scroll);
            // A tap inside the focused input always passes, and so does any tap when no EditText
            // holds focus.
            if (focused != null && !containsPoint(focused, event, windowLocal)) {
                // In "never" mode every outside tap dismisses. In "handled" mode it dismisses only
                // when nothing clickable or focusable lies under the point. In "always" mode it
                // never dismisses.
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

        private static EditText focusedInput(View view) {
            View focused = view.findFocus();
            return focused instanceof EditText ? (EditText) focused : null;
        }

        private static boolean containsPoint(View view, MotionEvent event, boolean windowLocal) {
            int[] location = new int[2];
            if (windowLocal) {
                view.getLocationInWindow(location);
            } else {
                view.getLocationOnScreen(location);
            }
            float x = windowLocal ? event.getX() : event.getRawX();
            float y = windowLocal ? event.getY() : event.getRawY();
            // The bounds are half-open. A point exactly on the right or bottom edge is outside.
            return x >= location[0] && x < location[0] + view.getWidth()
                    && y >= location[1] && y < location[1] + view.getHeight();
        }

        private static boolean actionableTarget(ViewGroup parent, MotionEvent event, boolean windowLocal) {
            View target = hitTest(parent,
                    windowLocal ? event.getX() : event.getRawX(),
                    windowLocal ? event.getY() : event.getRawY(),
                    windowLocal);
            // The walk stops before the scroll view itself, so the scroll container being
            // clickable or focusable never makes a tap actionable. A null hit, meaning the point
            // is outside, counts as not actionable.
            while (target != null && target != parent) {
                if (target.isClickable() || target.isFocusable()) return true;
                ViewParent owner = target.getParent();
                target = owner instanceof View ? (View) owner : null;
            }
            return false;
        }

        // Returns the topmost descendant under the point, or null when the point is outside the view.
        private static View hitTest(View view, float rawX, float rawY, boolean windowLocal) {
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
                // Children are tried from last to first, so the child drawn last, which is on top,
                // wins over earlier siblings that overlap it.
                for (int index = group.getChildCount() - 1; index >= 0; index -= 1) {
                    View child = hitTest(group.getChildAt(index), rawX, rawY, windowLocal);
                    if (child != null) return child;
                }
            }
            return view;
        }

        private static void dismissKeyboard(EditText focused) {
            InputMethodManager manager = (InputMethodManager) focused.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            // Focus is cleared after the keyboard is hidden, so the next down finds no focused
            // input and passes through.
            focused.clearFocus();
        }
    }
}
