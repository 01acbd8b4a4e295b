package dev.brimevik.shell;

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

    private static final class TextStyle {
        final String color;
        final Font font;
        final boolean strikethrough;
        final boolean underline;

        TextStyle(JSONObject input) throws JSONException {
            exact(input, "color", "font", "strikethrough", "underline");
            // Color may be null. Font, strikethrough and underline are required.
            color = input.isNull("color") ? null : requireColor(input.getString("color"));
            font = new Font(input.getJSONObject("font"));
            strikethrough = input.getBoolean("strikethrough");
            underline = input.getBoolean("underline");
        }
    }

    private static final class Rect {
        final int x;
        final int y;
        final int width;
        final int height;

        Rect(int x, int y, int width, int height) {
            // Width and height must be positive. x and y may be negative.
            require(width > 0 && height > 0, "OVXN frame is empty");
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    private static final class InlineTextRun {
        final String nodeIdentity;
        final int start;
        final int end;
        final List<Rect> rects;
        final TextStyle style;
        final Set<String> handlerSlots;

        InlineTextRun(String nodeIdentity, int start, int end, List<Rect> rects, TextStyle style,
                Set<String> handlerSlots) {
            // Identity length must be 1 to 256. Offsets must form a non-empty range with end at
            // most 16384. For example, start 5 with end 5 is rejected.
            require(nodeIdentity.length() > 0 && nodeIdentity.length() <= 256
                    && start >= 0 && end > start && end <= 16384, "OVXN inline text run is invalid");
            this.nodeIdentity = nodeIdentity;
            this.start = start;
            this.end = end;
            // Rects and handler slots are copied into unmodifiable collections, so later changes
            // to the caller's lists do not reach the run.
            this.rects = Collections.unmodifiableList(new ArrayList<>(rects));
            this.style = style;
            this.handlerSlots = Collections.unmodifiableSet(new HashSet<>(handlerSlots));
        }
    }

    // Builds the native node tree from ordered ops; the final op must publish the root candidate.
    private static Node parseNativeOps(JSONArray ops, String slotIdentity) throws JSONException {
        // At least two ops are required: one create and the closing publish. The upper bound
        // allows 4096 other ops plus the publish. For example, 4098 ops are rejected.
        require(ops.length() > 1 && ops.length() <= 4097, "OVXN native op count is invalid");
        Map<String, Node> nodes = new HashMap<>();
        Node root = null;
        boolean published = false;
        for (int opIndex = 0; opIndex < ops.length(); opIndex++) {
            JSONObject operation = ops.getJSONObject(opIndex);
            String operationType = operation.getString("type");
            if (operationType.equals("publish-root-candidate")) {
                exact(operation, "type");
                // Publish must be the last op and may appear only once. A list that never
                // publishes fails the check after the loop.
                require(opIndex == ops.length() - 1 && !published, "OVXN publish op is misplaced");
                published = true;
                continue;
            }
            require(!published, "OVXN native op follows publish");
            // Any type starting with "create-" must be one of the known kinds. All other types
            // fall through to the setter switch.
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
                // These kind strings are compared later ("text", "input", "scroll"). Renaming one
                // here silently breaks the style, font and list-window checks.
                String kind = text ? "text" : slot ? "surface" : pressable ? "pressable"
                        : input ? "input" : scroll ? "scroll" : image ? "image"
                        : indicator ? "indicator" : toggle ? "switch" : "container";
                Node node = new Node(nodeIdentity, kind, parentIdentity, index);
                if (text) {
                    node.text = operation.getString("text");
                    // The 16384-character text budget matches the largest end offset an
                    // InlineTextRun accepts.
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
                    // The only non-null return key type accepted is "done".
                    require(node.returnKeyType == null || node.returnKeyType.equals("done"),
                            "OVXN text input return key is invalid");
                    node.autoCapitalize = operation.getString("autoCapitalize");
                    node.autoCorrect = operation.getBoolean("autoCorrect");
                    node.editable = operation.getBoolean("editable");
                    node.inputMode = operation.isNull("inputMode")
                            ? null : operation.getString("inputMode");
                    node.keyboardType = operation.getString("keyboardType");
                    // maxLength runs from 0 to 16384 inclusive, the same bound used for inline
                    // text length.
                    node.maxLength = nonNegativeInt(operation, "maxLength");
                    require(node.maxLength <= 16384,
                            "OVXN text input maxLength is invalid");
                    node.multiline = operation.getBoolean("multiline");
                    node.secureTextEntry = operation.getBoolean("secureTextEntry");
                    if (!operation.isNull("selection")) {
                        JSONObject selection = operation.getJSONObject("selection");
                        exact(selection, "start", "end");
                        node.selectionStart = nonNegativeInt(selection, "start");
                        node.selectionEnd = nonNegativeInt(selection, "end");
                        // The selection must lie inside the current value. start == end (a
                        // collapsed cursor) is allowed, and so is end == value.length().
                        require(node.selectionStart <= node.selectionEnd
                                        && node.selectionEnd <= node.value.length(),
                                "OVXN text input selection is invalid");
                    }
                }
                if (slot) {
                    node.slotIdentity = requireRuntimeIdentity(operation.getString("slotIdentity"));
                    // A surface slot must name the same slot identity this tree is being parsed
                    // for. A tree that embeds a different slot is rejected.
                    require(node.slotIdentity.equals(slotIdentity), "OVXN surface slot identity mismatch");
                }
                // The window is optional. Without it the scroll container has no cell-count rule
                // on its children.
                if (scroll && !operation.isNull("window")) {
                    node.listWindow = new ListWindow(operation.getJSONObject("window"));
                }
                if (scroll) {
                    node.listLeadingDecorationCount = nonNegativeInt(operation, "listLeadingDecorationCount");
                    node.listTrailingDecorationCount = nonNegativeInt(operation, "listTrailingDecorationCount");
                    // At most two leading decorations and one trailing decoration are allowed.
                    // Both counts also enter the child-count check after the loop.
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
                    // The scroll event throttle is capped at 60000.
                    require(node.scrollEventThrottle <= 60000,
                            "OVXN scroll event throttle is invalid");
                    // A list window is allowed only on a vertical scroll container.
                    require(node.listWindow == null || !node.horizontal,
                            "OVXN list window must be vertical");
                }
                if (image) {
                    JSONObject source = operation.getJSONObject("source");
                    exact(source, "uri", "width", "height");
                    node.imageUri = source.getString("uri");
                    // Declared image dimensions are optional. When present, they must be positive
                    // integers.
                    node.imageDeclaredWidth = source.isNull("width")
                            ? null : positiveInt(source, "width");
                    node.imageDeclaredHeight = source.isNull("height")
                            ? null : positiveInt(source, "height");
                    node.resizeMode = operation.getString("resizeMode");
                    node.tintColor = operation.isNull("tintColor")
                            ? null : requireColor(operation.getString("tintColor"));
                    // The URI is capped at 65536 characters, and resizeMode must be one of the
                    // five listed values.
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
                    // A null radius is kept as null. Otherwise the radius must be a non-negative
                    // integer.
                    node.rippleRadiusPx = ripple.isNull("radiusPx")
                            ? null : nonNegativeInt(ripple, "radiusPx");
                }
                if (pressable && !operation.isNull("activePaint")) {
                    JSONObject activePaint = operation.getJSONObject("activePaint");
                    exact(activePaint, "backgroundColor", "borderColor");
                    node.activeBackground = requireColor(activePaint.getString("backgroundColor"));
                    // The active background is required whenever activePaint is present. Only the
                    // border color may be null.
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
                if (toggle) {
                    node.disabled = operation.getBoolean("disabled");
                    node.switchValue = operation.getBoolean("value");
                    node.switchThumbColor = operation.isNull("thumbColor")
                            ? null : requireColor(operation.getString("thumbColor"));
                    if (!operation.isNull("trackColor")) {
                        JSONObject track = operation.getJSONObject("trackColor");
                        // A track color object must supply both the false and the true color.
                        exact(track, "false", "true");
                        node.switchTrackFalse = requireColor(track.getString("false"));
                        node.switchTrackTrue = requireColor(track.getString("true"));
                    }
                }
                if (parentIdentity == null) {
                    // Only one node may have a null parent, and it must use index 0. A second
                    // parentless node is rejected here rather than replacing the root.
                    require(root == null && index == 0, "OVXN native root is invalid");
                    root = node;
                } else {
                    Node parent = nodes.get(parentIdentity);
                    // Children must arrive in order with no gaps: index must equal the parent's
                    // current child count. For example, a parent holding two children only accepts
                    // index 2 next. The parent must also pass isContainer.
                    require(parent != null && isContainer(parent) && index == parent.children.size(),
                            "OVXN native child order is invalid");
                    parent.children.add(node);
                }
                // The node is registered only after its parent lookup, so a node can never name
                // itself as parent. A child's create op must come after its parent's create op.
                nodes.put(nodeIdentity, node);
                continue;
            }
            // Every op that is not a create op must name a node created by an earlier op, so
            // setters cannot come before their node's create op.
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
                    // Each node gets one frame. Every node must have one by the end.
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
                    // Geometry, like padding, may be set once and is required on every node by the
                    // end.
                    require(!node.geometrySet, "OVXN native geometry is duplicated");
                    node.clipChildren = operation.getBoolean("clipChildren");
                    JSONArray transform = operation.getJSONArray("localTransformPx");
                    // The transform must hold exactly six numeric coefficients. Non-number
                    // entries, such as numeric strings, are rejected.
                    require(transform.length() == 6, "OVXN native transform is invalid");
                    for (int coefficient = 0; coefficient < 6; coefficient++) {
                        Object value = transform.get(coefficient);
                        require(value instanceof Number, "OVXN native transform is invalid");
                        double number = ((Number) value).doubleValue();
                        // Each coefficient must be finite and inside float range so the float cast
                        // cannot turn it into infinity. For example, 1e39 is rejected because it
                        // is larger than Float.MAX_VALUE (about 3.4e38).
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
                    require(node.elevationPx == 0, "OVXN native elevation is duplicated");
                    node.elevationPx = nonNegativeInt(operation, "elevationPx");
                }
                case "set-text-style" -> {
                    exact(operation, "type", "nodeIdentity", "color", "font", "strikethrough",
                            "underline", "ellipsizeMode", "numberOfLines", "selectable", "textAlign");
                    // A text style is accepted only on text and input nodes, and only once per
                    // node. A non-null font marks it as already set.
                    require((node.kind.equals("text") || node.kind.equals("input"))
                            && node.font == null, "OVXN native text style is invalid");
                    node.textColor = operation.isNull("color") ? null
                            : requireColor(operation.getString("color"));
                    // Color may be null only for input nodes. Text nodes must carry an explicit
                    // color.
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
                    // numberOfLines runs from 0 to 1000, and textAlign must be start, end, center
                    // or justify.
                    require(node.numberOfLines <= 1000
                                    && (node.textAlign.equals("start") || node.textAlign.equals("end")
                                    || node.textAlign.equals("center") || node.textAlign.equals("justify")),
                            "OVXN text presentation is invalid");
                }
                case "set-opacity" -> {
                    exact(operation, "type", "nodeIdentity", "opacity");
                    node.opacity = finiteFloat(operation, "opacity");
                    // Opacity must be a finite value from 0 to 1 inclusive.
                    require(node.opacity >= 0.0f && node.opacity <= 1.0f, "OVXN native opacity is invalid");
                }
                // Any op type that is neither publish nor a create op and is not listed above
                // aborts parsing.
                default -> throw new IllegalStateException("OVXN native op is unknown: " + operationType);
            }
        }
        // The per-node rules below run only after every op is applied, because frame, padding,
        // geometry and style may arrive in any order after the create op.
        require(published && root != null, "OVXN native candidate was not published");
        for (Node node : nodes.values()) {
            require(node.frame != null, "OVXN native node has no frame");
            require(node.paddingSet && node.geometrySet, "OVXN native node has incomplete geometry");
            // Every text and input node must have received a set-text-style op, because that op is
            // the only place a font is set.
            require(!(node.kind.equals("text") || node.kind.equals("input")) || node.font != null,
                    "OVXN native text node has no font");
            if (node.kind.equals("text")) {
                // Inline run line heights are checked against the node's own font, so this must
                // run after the font is known.
                requireInlineLineHeights(node.inlineTextRuns, node.font);
            }
            if (node.listWindow != null) {
                // A windowed list's children are its cells plus its decorations. For example, 10
                // cells with 2 leading and 1 trailing decoration need exactly 13 children.
                require(node.kind.equals("scroll") && node.children.size() == node.listWindow.cells.size()
                        + node.listLeadingDecorationCount + node.listTrailingDecorationCount, "OVXN native list window does not match its children");
            }
        }
        return root;
    }

    private static List<InlineTextRun> parseNativeTextRuns(JSONArray rawRuns, String text) throws JSONException {
        // A node may carry at most 128 runs, with at most 32 rects each. Run identities must be
        // unique within one text node only. Each range must fit inside the text, but runs are not
        // required to be ordered or disjoint.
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
     * A run may have up to 32 handler slots. Each must be 1 to 64 characters long, and duplicates
     * are rejected.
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
     * Measurement runs use the same count, range and identity rules as native runs, but carry no
     * rects and no handler slots.
     */
    private static List<InlineTextRun> parseMeasurementTextRuns(JSONArray rawRuns, String text) throws JSONException {
        require(rawRuns.length() <= 128, "OVXN inline text run count is invalid");
        ArrayList<InlineTextRun> runs = new ArrayList<>();
        Set<String> identities = new HashSet<>();
        for (int index = 0; index < rawRuns.length(); index++) {
            JSONObject raw = rawRuns.getJSONObject(index);
            exact(raw, "nodeIdentity", "parentTextIdentity", "start", "end", "style");
            String nodeIdentity = boundedIdentity(raw.getString("nodeIdentity"));
            // parentTextIdentity must pass the same identity bounds even though the run does not
            // keep it.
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

}
