package dev.brimevik.shell;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

final class ProjectionHost {

    interface EventSink { void dispatch(Pending pending, PlatformEvent event); }

    private static final class InlineTextRun {
        final String nodeIdentity; final int start, end; final List<Rect> rects; final TextStyle style; final Set<String> handlerSlots;
        InlineTextRun(String nodeIdentity, int start, int end, List<Rect> rects, TextStyle style, Set<String> handlerSlots) {
            // Identity length is 1 to 256, and the range must satisfy 0 <= start < end <= 16384.
            require(nodeIdentity.length() > 0 && nodeIdentity.length() <= 256
                && start >= 0 && end > start && end <= 16384, "OVXN inline text run is invalid");
            this.nodeIdentity = nodeIdentity; this.start = start; this.end = end;
            // rects and handlerSlots are copied into unmodifiable collections, so later changes to
            // the caller's collections do not reach the run.
            this.rects = Collections.unmodifiableList(new ArrayList<>(rects)); this.style = style;
            this.handlerSlots = Collections.unmodifiableSet(new HashSet<>(handlerSlots));
        }
    }

    private static final class RunFontSpan extends MetricAffectingSpan {
        private final Font font;

        RunFontSpan(Font font) {
            this.font = font;
        }

        @Override public void updateDrawState(TextPaint paint) { apply(paint); }
        @Override public void updateMeasureState(TextPaint paint) { apply(paint); }

        private void apply(TextPaint paint) {
            paint.setTextSize(font.size);
            paint.setTypeface(font.typeface());
            // Android letter spacing is in ems, so the pixel value is divided by the text size;
            // for example, 2 px at a 16 px size gives 0.125.
            paint.setLetterSpacing(font.letterSpacing / font.size);
        }
    }

    private static final class OwnerImageView extends ImageView {
        private ImageRequest request;

        OwnerImageView(Context context) {
            super(context);
        }

        void bind(Pending pending, Node node, EventSink events) {
            ImageRequest current = request;
            // A live request for the same source is reused and only given the new pending, node
            // and sink, so re-binding an unchanged image neither reloads nor flickers.
            if (current != null && !current.cancelled && current.sourceIdentity.equals(node.imageUri)) {
                current.rebind(pending, node, events);
                return;
            }
            if (current != null) {
                removeOnAttachStateChangeListener(current);
                current.cancel();
            }
            // The old drawable is cleared so a new source never shows the previous image while it
            // loads.
            setImageDrawable(null);
            ImageRequest next = new ImageRequest(IMAGE_LOADER, this, pending, node, events);
            request = next;
            setTag(next);
            addOnAttachStateChangeListener(next);
            // A detached view starts its request later through the attach-state listener
            // registered above; starting only when attached keeps loads tied to on-screen views.
            if (isAttachedToWindow()) next.start();
        }
    }

    private static final class OwnerSwitch extends Switch {
        private Pending pending;
        private Node node;
        private EventSink events;
        private boolean rebinding;

        OwnerSwitch(Context context) {
            super(context);
            // The switch is controlled by node.switchValue: a user toggle is reverted at once and
            // only reported as a valueChange carrying the requested state. The view changes only
            // when a later bind brings a new switchValue.
            setOnCheckedChangeListener((ignored, checked) -> {
                if (rebinding || pending == null || node == null || events == null) return;
                if (checked == node.switchValue) return;
                // setChecked re-enters this listener; the rebinding flag makes that nested call
                // return early so the revert is not reported as a second event.
                rebinding = true;
                setChecked(node.switchValue);
                rebinding = false;
                if (acceptsEvent(pending, node.identity, "valueChange")) {
                    events.dispatch(pending, PlatformEvent.bool(node.identity, "valueChange", checked));
                }
            });
        }

        void bind(Pending pending, Node node, EventSink events) {
            this.pending = pending;
            this.node = node;
            this.events = events;
            // Returning early when the state already matches avoids a setChecked call, and the
            // fields are stored first so later toggles compare against the newest node.
            if (isChecked() == node.switchValue) return;
            rebinding = true;
            setChecked(node.switchValue);
            rebinding = false;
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
            applyPressableBackground(this, node, isPressed(), localPaint);
        }

        /**
         * The caller's pressed value is used rather than isPressed, and the paint is kept for
         * later press changes.
         */
        void applyLocalPaint(InteractionHost.LocalPaint paint, boolean pressed) {
            localPaint = paint;
            applyPressableBackground(this, node, pressed, paint);
        }

        @Override public void setPressed(boolean pressed) {
            super.setPressed(pressed);
            // The node check covers setPressed calls that arrive before bindPaint has stored a
            // node.
            if (node != null) applyPressableBackground(this, node, pressed, localPaint);
        }
    }

    private static final class ListWindowCell {
        final String key; final long generation; final int estimatedExtent;

        ListWindowCell(JSONObject value) throws JSONException {
            exact(value, "key", "cellGeneration", "estimatedExtentPx");
            key = value.getString("key");
            generation = positiveSafeLong(value, "cellGeneration");
            estimatedExtent = positiveInt(value, "estimatedExtentPx");
            // The key is checked only after both numeric fields have parsed, and must be 1 to 256
            // characters.
            require(!key.isEmpty() && key.length() <= 256, "OVXN list window cell key is invalid");
        }
    }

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
            // surfaceOutput is an out-parameter shared across the recursion, and at most one
            // surface node is allowed per candidate tree.
            require(surfaceOutput[0] == null, "OVXN candidate has multiple surfaces");
            surfaceOutput[0] = new SurfaceView(context);
            view = surfaceOutput[0];
        } else if (node.kind.equals("input")) {
            OwnerEditText input = new OwnerEditText(context);
            // Filters and the single-line mode are set before setText, so the initial value
            // already passes through the length filter.
            configureInput(input, node);
            input.setText(node.value); input.setHint(node.placeholder);
            input.applyHintColor(node.placeholderColor);
            // Any non-null returnKeyType maps to the Done action; null leaves the IME action
            // unspecified.
            input.setImeOptions(node.returnKeyType == null ? 0 : EditorInfo.IME_ACTION_DONE);
            applyTextStyle(input, node);
            if (node.selectionStart != null) {
                input.setSelection(node.selectionStart, node.selectionEnd);
            }
            input.bind(pending, node, events);
            input.setOnFocusChangeListener((ignored, focused) -> input.dispatchFocus(focused));
            // Listeners are attached after the initial text and selection, so populating the field
            // dispatches no input or focus event.
            input.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable text) {
                    input.dispatchCommittedInput();
                }
            });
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
                toggle.setTrackTintList(new ColorStateList(
                    new int[][] { new int[] { android.R.attr.state_checked }, new int[0] },
                    new int[] { Color.parseColor(node.switchTrackTrue), Color.parseColor(node.switchTrackFalse) }
                ));
            }
            view = toggle;
        } else { TextView text = new TextView(context); applyTextStyle(text, node); text.setText(styledText(node)); view = text; }
        applyBackground(view, node); applyRipple(view, node); applyPadding(view, node); applyGeometry(view, node);
        applyElevation(view, node); applyAccessibility(view, node);
        if (view instanceof OwnerEditText) {
            view.setEnabled(node.editable && !node.disabled);
        }
        // A repeated identity replaces the earlier entry in views.
        view.setAlpha(node.opacity); views.put(node.identity, view);
        if (node.kind.equals("scroll")) {
            ViewGroup scroll = (ViewGroup) view; FrameLayout content = new FrameLayout(context);
            int contentBottom = node.paddingTop, contentRight = node.paddingLeft;
            for (Node child : orderedChildren(node)) {
                View childView = materializeNode(context, pending, child, views, surfaceOutput, events, listWindows);
                content.addView(childView, layout(child.frame));
                contentBottom = Math.max(contentBottom, child.frame.y + child.frame.height);
                contentRight = Math.max(contentRight, child.frame.x + child.frame.width);
            }
            if (node.listWindow != null) {
                // The trailing spacer stands in for cells after the rendered window. It is added
                // after the last child only when no trailing decoration follows.
                if (node.listTrailingDecorationCount == 0) contentBottom += node.listWindow.trailingSpacer;
                // The content is never shorter than both spacers plus top padding. For example,
                // paddingTop 8, leading 300 and trailing 1200 give at least 1508 before bottom
                // padding.
                contentBottom = Math.max(contentBottom,
                    node.paddingTop + node.listWindow.leadingSpacer + node.listWindow.trailingSpacer);
            }
            // The minimum of 1 keeps the scroll content from collapsing to zero size when there
            // are no children and no padding.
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
            // Only non-windowed scroll views get a scroll listener here; windowed lists are handed
            // to ListWindowHost through listWindows instead.
            if (node.listWindow == null) bindScrollEvent(view, pending, node, events);
            if (node.listWindow != null) {
                ArrayList<ListWindowHost.Cell> cells = new ArrayList<>();
                for (int index = 0; index < node.listWindow.cells.size(); index++) {
                    ListWindowCell cell = node.listWindow.cells.get(index);
                    // Cells map to node.children in raw order, offset past the leading
                    // decorations; cell 0 is the first child after them. The children list must
                    // hold at least that many entries.
                    Node child = node.children.get(node.listLeadingDecorationCount + index);
                    cells.add(new ListWindowHost.Cell(cell.key, cell.generation,
                        child.frame.y, child.frame.height));
                }
                // A windowed list must be vertical, because this cast fails on a horizontal scroll
                // view.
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
        // The event is posted so the width and height are read after a layout pass. x and y come
        // from the node frame, not from measurement.
        if (acceptsEvent(pending, node.identity, "layout")) {
            View laidOut = view;
            view.post(() -> events.dispatch(pending, PlatformEvent.layout(node.identity, node.frame.x, node.frame.y,
                laidOut.getWidth(), laidOut.getHeight())));
        }
        return view;
    }

    private static SpannableString styledText(Node node) {
        return styledText(node.text, node.inlineTextRuns);
    }
    private static SpannableString styledText(String source, List<InlineTextRun> runs) {
        SpannableString text = new SpannableString(source);
        for (int index = 0; index < runs.size(); index++) {
            InlineTextRun run = runs.get(index);
            // Each run gets a distinct span priority, starting at 1 and rising with its index, so
            // overlapping runs are ordered by run index rather than by insertion order.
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
    private static void applyTextStyle(TextView text, Node node) {
        // Only an input may omit its text color; OwnerEditText receives null in that case.
        if (node.textColor == null) {
            require(text instanceof OwnerEditText, "OVXN native text color is missing");
            ((OwnerEditText) text).applyTextColor(null);
        }
        else if (text instanceof OwnerEditText) ((OwnerEditText) text).applyTextColor(node.textColor);
        else text.setTextColor(Color.parseColor(node.textColor));
        text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, node.font.size);
        text.setTypeface(node.font.typeface());
        text.setLetterSpacing(node.font.letterSpacing / node.font.size); text.setLineHeight(node.font.lineHeight);
        text.setIncludeFontPadding(false);
        text.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        text.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE); text.setFallbackLineSpacing(true);
        applyPadding(text, node);
        // Both decoration flags are cleared before being set from the node, so reapplying the
        // style never leaves a stale strike or underline.
        int paint = text.getPaintFlags() & ~(Paint.STRIKE_THRU_TEXT_FLAG | Paint.UNDERLINE_TEXT_FLAG);
        if (node.strikethrough) paint |= Paint.STRIKE_THRU_TEXT_FLAG;
        if (node.underline) paint |= Paint.UNDERLINE_TEXT_FLAG;
        text.setPaintFlags(paint);
        int gravity = node.font.alignment.equals("center") ? Gravity.CENTER_HORIZONTAL
            : node.font.alignment.equals("end") ? Gravity.END
            : node.font.alignment.equals("justify")
            ? Gravity.FILL : Gravity.START;
        text.setGravity(gravity | Gravity.TOP);
        // numberOfLines 0 means no line limit.
        text.setTextIsSelectable(node.selectable); text.setMaxLines(node.numberOfLines == 0 ? Integer.MAX_VALUE : node.numberOfLines);
        // A null or "clip" ellipsize mode turns ellipsis off.
        if (node.ellipsizeMode == null || node.ellipsizeMode.equals("clip")) text.setEllipsize(null);
        else text.setEllipsize(ellipsize(node.ellipsizeMode));
    }
    private static void configureInput(EditText input, Node node) {
        input.setSingleLine(!node.multiline); input.setMaxLines(node.multiline ? Integer.MAX_VALUE : 1);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(node.maxLength) });
        // inputMode takes precedence over keyboardType, and one of them must be non-null.
        String source = node.inputMode == null ? node.keyboardType : node.inputMode;
        int type = node.multiline ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_CLASS_TEXT;
        if (source.equals("email-address") || source.equals("email")) type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        else if (source.equals("numeric")) type = InputType.TYPE_CLASS_NUMBER;
        else if (source.equals("decimal")) type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        else if (source.equals("phone-pad") || source.equals("tel")) type = InputType.TYPE_CLASS_PHONE;
        else if (source.equals("url")) type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        else if (source.equals("none")) {
            input.setShowSoftInputOnFocus(false);
        }
        if (node.autoCapitalize.equals("characters")) type |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        else if (node.autoCapitalize.equals("words")) type |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        else if (node.autoCapitalize.equals("sentences")) type |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        if (node.autoCorrect) type |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        // A secure entry replaces the whole type, dropping the keyboard type, multiline,
        // capitalization and autocorrect flags set above.
        if (node.secureTextEntry) type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        input.setInputType(type);
    }
    private static ImageView.ScaleType imageScaleType(String mode) {
        if (mode.equals("cover")) return ImageView.ScaleType.CENTER_CROP;
        if (mode.equals("contain")) return ImageView.ScaleType.FIT_CENTER;
        if (mode.equals("center")) return ImageView.ScaleType.CENTER;
        if (mode.equals("stretch")) return ImageView.ScaleType.FIT_XY;
        require(mode.equals("repeat"), "OVXN Image resizeMode is invalid");
        // "repeat" is accepted but shown centered.
        return ImageView.ScaleType.CENTER;
    }

    private static void bindImage(OwnerImageView image, Pending pending, Node node, EventSink events) {
        boolean embedded = node.imageUri.startsWith("data:image/");
        // Embedded data:image/ sources are always accepted; remote sources must be https and
        // declare both width and height.
        require(embedded || (node.imageUri.startsWith("https://")
            && node.imageDeclaredWidth != null && node.imageDeclaredHeight != null),
            "OVXN remote Image source is invalid");
        image.bind(pending, node, events);
    }

    private static byte[] embeddedImageBytes(String uri) {
        int comma = uri.indexOf(",");
        // The header before the first comma must end in ";base64", and the header cannot be empty.
        require(comma > 0 && uri.substring(0, comma).endsWith(";base64"),
            "OVXN embedded Image source is invalid");
        try {
            byte[] bytes = Base64.decode(uri.substring(comma + 1), Base64.DEFAULT);
            // Decoded images must be non-empty and at most 4 MiB (4,194,304 bytes).
            require(bytes.length > 0 && bytes.length <= 4 * 1024 * 1024,
                "OVXN embedded Image bytes exceed budget");
            return bytes;
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException("OVXN embedded Image base64 is invalid", error);
        }
    }

    private static Bitmap loadImage(String uri, ImageLoader.Load load) throws Exception {
        return uri.startsWith("data:image/")
            ? decodeImage(embeddedImageBytes(uri))
            : decodeImage(downloadImage(uri, load));
    }

}
