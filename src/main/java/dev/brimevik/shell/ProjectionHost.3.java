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

/**
 * Applies stable patches: each patch yields a new Pending built on a deep copy of the source tree,
 * so the source Pending is never mutated.
 */
final class ProjectionHost {

    /**
     * Links a patch to the Pending it was applied to and the Pending it produced. The changed
     * identities keep patch order and are held in an unmodifiable copy.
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
     * Integer pixel frame. Zero or negative width or height fails construction, while x and y may
     * be negative.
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
     * Span [start, end) inside a root Text node, with end capped at 16384 and the identity limited
     * to 1 to 256 characters. rects may be empty when the run is fully ellipsized. Rects and
     * handler slots are held in unmodifiable copies.
     */
    private static final class InlineTextRun {
        final String nodeIdentity;
        final int start;
        final int end;
        final List<Rect> rects;
        final TextStyle style;
        final Set<String> handlerSlots;

        InlineTextRun(String nodeIdentity, int start, int end, List<Rect> rects,
                TextStyle style, Set<String> handlerSlots) {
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

    /**
     * Precondition: the source is not a slot (slotIdentity is null). The patch must name the
     * source's exact owner, page, projection, transaction, interaction plan and layout plan. The
     * projection revision must advance by exactly one, and the transaction revision must strictly
     * increase. With a source projectionRevision of 7, the patch must carry
     * sourceProjectionRevision 7 and projectionRevision 8.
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
        // Any mismatch rejects the whole patch before a single node is touched.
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
        // These are parallel arrays: index i in both describes the same node. The shared length is
        // capped at 512.
        require(changed.length() == rawNodes.length() && changed.length() <= 512,
                "OVXN stable patch node set is invalid");
        // Every change lands on this copy, so a failure partway through leaves source.root and the
        // source Pending as they were.
        Node nextRoot = copyNode(source.root);
        ArrayList<String> identities = new ArrayList<>();
        for (int index = 0; index < rawNodes.length(); index += 1) {
            String identity = boundedIdentity(changed.getString(index));
            // contains() is linear, which makes this check quadratic. The 512 cap bounds the cost.
            require(!identities.contains(identity), "OVXN stable patch node is duplicated");
            identities.add(identity);
            JSONObject raw = rawNodes.getJSONObject(index);
            require(raw.getString("nodeIdentity").equals(identity),
                    "OVXN stable patch node order drifted");
            // A patch can only restyle nodes already in the tree. It cannot add nodes or move
            // them.
            Node node = findNode(nextRoot, identity);
            require(node != null, "OVXN stable patch node is absent");
            applyPatchNode(node, raw);
        }
        // Round-tripping through a string builds an independent object, so these puts never reach
        // source.projection.
        JSONObject projection = new JSONObject(source.projection.toString())
                .put("projectionRevision", integer(patch, "projectionRevision"))
                .put("identity", projectionIdentity)
                .put("transactionRevision", integer(patch, "transactionRevision"))
                .put("transactionIdentity", transactionIdentity)
                .put("interactionPlan", patch.getJSONObject("interactionPlan"))
                .put("interactionBindings", patch.getJSONArray("interactionBindings"));
        // The plan is parsed from the updated projection and checked against the patched tree.
        // Bindings are therefore validated against the new node state, such as disabled.
        InteractionHost.Plan interactionPlan = InteractionHost.Plan.parse(projection);
        parseInteractions(interactionPlan, nextRoot);
        // Targets are rebuilt from the whole tree. Every node must still have a frame, which
        // copyNode carries over.
        HashMap<String, HostCommand.Target> hostCommandTargets = new HashMap<>();
        collectHostCommandTargets(nextRoot, hostCommandTargets);
        // readyInput is copied with only projectionRevision changed. Metrics, layout plan identity
        // and density come from the source unchanged.
        Pending next = new Pending(projection,
                new JSONObject(source.readyInput.toString())
                        .put("projectionRevision", integer(patch, "projectionRevision")),
                nextRoot, source.metrics, projectionIdentity, source.layoutPlanIdentity,
                integer(patch, "transactionRevision"), transactionIdentity, null, 0, 0,
                source.density, interactionPlan, hostCommandTargets, trace);
        return new Patch(patchIdentity, source, next, identities);
    }

    /**
     * Copies the tree structure recursively. Reference fields such as frame, font and
     * inlineTextRuns are shared with the source. Sharing a Rect is harmless because its fields are
     * final. Any field added to Node must also be copied here, or patched trees silently lose it.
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
        // The transform array is copied by element, so editing one tree's transform never reaches
        // the other.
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
        // Recursion depth equals tree depth.
        for (Node child : source.children) copy.children.add(copyNode(child));
        return copy;
    }

    /**
     * Overwrites paint, text style, input state, accessibility and opacity only. Frame, text and
     * children stay as copied. Fields that belong to one kind must be null for every other kind,
     * so a misdirected patch is rejected rather than ignored.
     */
    private static void applyPatchNode(Node node, JSONObject raw) throws JSONException {
        exact(raw, "nodeIdentity", "elevationPx", "tintColor", "ripple", "activePaint",
                "backgroundColor", "borderWidthPx", "borderColor", "cornerRadiusPx",
                "inputValue", "inputSelection", "indicatorAnimating", "switchValue",
                "textStyle", "accessibility", "opacity");
        node.elevationPx = nonNegativeInt(raw, "elevationPx");
        node.tintColor = raw.isNull("tintColor") ? null : requireColor(raw.getString("tintColor"));
        // A null ripple clears color and radius, but rippleBorderless keeps its previous value.
        if (raw.isNull("ripple")) { node.rippleColor = null; node.rippleRadiusPx = null; }
        else {
            JSONObject ripple = raw.getJSONObject("ripple"); exact(ripple, "color", "borderless", "radiusPx");
            require(true, "OVXN androidRipple requires Android API 29");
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
        // A nonzero border needs a color. A zero width with a color is allowed.
        require(node.borderWidth == 0 || node.borderColor != null, "OVXN stable patch border is incomplete");
        node.borderRadius = nonNegativeInt(raw, "cornerRadiusPx");
        if (node.kind.equals("input")) {
            node.value = raw.getString("inputValue"); require(node.value.length() <= 16384,
                    "OVXN stable patch input value exceeds its budget");
            if (raw.isNull("inputSelection")) { node.selectionStart = null; node.selectionEnd = null; }
            else { JSONObject selection = raw.getJSONObject("inputSelection"); exact(selection, "start", "end");
                node.selectionStart = nonNegativeInt(selection, "start"); node.selectionEnd = nonNegativeInt(selection, "end");
                // Checked against the new value. For "abc", start=end=3 passes and end=4 fails.
                require(node.selectionStart <= node.selectionEnd && node.selectionEnd <= node.value.length(),
                        "OVXN stable patch selection is invalid"); }
        } else { require(raw.isNull("inputValue"), "OVXN stable patch input value targets a non-input node");
            require(raw.isNull("inputSelection"), "OVXN stable patch input selection targets a non-input node"); }
        if (node.kind.equals("indicator")) node.indicatorAnimating = raw.getBoolean("indicatorAnimating");
        else require(raw.isNull("indicatorAnimating"), "OVXN stable patch animation targets a non-indicator node");
        if (node.kind.equals("switch")) node.switchValue = raw.getBoolean("switchValue");
        else require(raw.isNull("switchValue"), "OVXN stable patch value targets a non-switch node");
        // Text and input nodes must carry a text style, and all other kinds must not.
        if (raw.isNull("textStyle")) require(!node.kind.equals("text") && !node.kind.equals("input"), "OVXN stable patch text style is missing");
        else { require(node.kind.equals("text") || node.kind.equals("input"), "OVXN stable patch text style targets a non-text node");
            JSONObject text = raw.getJSONObject("textStyle"); exact(text, "color", "font", "strikethrough", "underline");
            node.textColor = text.isNull("color") ? null : requireColor(text.getString("color"));
            // Inputs may leave the text color null, but Text nodes may not.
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
        // Opacity must lie in [0, 1], inclusive at both ends.
        node.opacity = finiteFloat(raw, "opacity"); require(node.opacity >= 0 && node.opacity <= 1, "OVXN stable patch opacity is invalid");
    }

    /**
     * Keyed by identity, so a repeated identity keeps the last node visited in pre-order. Every
     * node, the root included, must have a frame.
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
     * Depth-first, pre-order, first match wins. Nodes with a null slotIdentity never match,
     * because equals is called on the argument.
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
     * Depth-first, pre-order, returns null when the identity is absent. Each call walks the tree,
     * so callers looping over many identities pay for every walk.
     */
    private static Node findNode(Node node, String identity) {
        if (identity.equals(node.identity)) return node;
        for (Node child : node.children) {
            Node found = findNode(child, identity);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean isContainer(Node node) {
        return node.kind.equals("container") || node.kind.equals("pressable")
                || node.kind.equals("scroll");
    }

    /**
     * Text-run interactions resolve to their root Text node. Node flags are only written for
     * interactions without a run, so inline runs never set handlers on the root Text node.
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
            // Disabled state must agree only when the interaction actually has handler slots.
            if (!interaction.handlerSlots.isEmpty())
                require(interaction.disabled == node.disabled,
                        "OVXN interaction disabled state drift");
            if (interaction.textRun == null) {
                node.changeText = interaction.has("changeText");
                node.submitEditing = interaction.has("submitEditing");
                node.pressedOpacity = interaction.pressedOpacity;
            }
        }
    }

    /**
     * An interaction whose run is missing from the root's runs is accepted only if it has no
     * handlers and no paint rules.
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
        // A fully ellipsized run must also have no bindings. Control then falls through, so the
        // interaction's rects must be empty as well.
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
     * Rects are compared in order after scaling by density and rounding half up. At density 2.75,
     * an x of 10.2 becomes round(28.05) = 28, so the native x must be exactly 28.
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

}
