package dev.brimevik.shell;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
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
  private static final int MAX_REQUEST_COUNT = 512;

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
        EventSink events) {
      this.root = root;
      this.surface = surface;
      // Copies are taken so that later changes to the caller's collections do not affect this
      // snapshot.
      this.views = Collections.unmodifiableMap(new HashMap<>(views));
      this.interaction = interaction;
      this.listWindows = Collections.unmodifiableList(new ArrayList<>(listWindows));
      this.events = events;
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

  static final class InputFocus {
    final String nodeIdentity;
    final int selectionStart;
    final int selectionEnd;
    final boolean imeActive;
    final String uncontrolledValue;

    InputFocus(String nodeIdentity, int selectionStart, int selectionEnd, boolean imeActive) {
      this(nodeIdentity, selectionStart, selectionEnd, imeActive, null);
    }

    InputFocus(
        String nodeIdentity,
        int selectionStart,
        int selectionEnd,
        boolean imeActive,
        String uncontrolledValue) {
      this.nodeIdentity = nodeIdentity;
      this.selectionStart = selectionStart;
      this.selectionEnd = selectionEnd;
      this.imeActive = imeActive;
      this.uncontrolledValue = uncontrolledValue;
    }
  }

  static boolean consumeKeyboardTap(Materialized materialized, MotionEvent event) {
    // View state is only read and changed on the main looper.
    require(Looper.myLooper() == Looper.getMainLooper(), "OVXN keyboard tap policy must run on the UI thread");
    return consumeKeyboardTap(materialized.root, event);
  }

  private static boolean consumeKeyboardTap(View view, MotionEvent event) {
    if (view instanceof OvnScrollView && ((OvnScrollView) view).consumeKeyboardTap(event)) return true;
    if (view instanceof OvnHorizontalScrollView
        && ((OvnHorizontalScrollView) view).consumeKeyboardTap(event)) return true;
    if (!(view instanceof ViewGroup)) return false;
    ViewGroup group = (ViewGroup) view;
    // Children are visited from last to first, so the view drawn on top gets the first chance to
    // consume the tap.
    for (int index = group.getChildCount() - 1; index >= 0; index -= 1) {
      if (consumeKeyboardTap(group.getChildAt(index), event)) return true;
    }
    return false;
  }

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

  static void restoreScrollPositions(
      Materialized materialized,
      Map<String, ScrollPosition> positions) {
    require(
        Looper.myLooper() == Looper.getMainLooper(),
        "OVXN scroll position must be restored on the UI thread");
    for (Map.Entry<String, ScrollPosition> entry : positions.entrySet()) {
      View view = materialized.views.get(entry.getKey());
      ScrollPosition position = entry.getValue();
      // A position is restored only when the view still exists and its scroll direction matches.
      // Missing or changed views are skipped.
      if (position.horizontal && view instanceof OvnHorizontalScrollView) {
        ((OvnHorizontalScrollView) view).restorePosition(position.x);
      } else if (!position.horizontal && view instanceof OvnScrollView) {
        ((OvnScrollView) view).restorePosition(position.y);
      }
    }
  }

  static InputFocus captureInputFocus(Materialized materialized) {
    require(Looper.myLooper() == Looper.getMainLooper(), "OVXN input focus must be captured on the UI thread");
    for (Map.Entry<String, View> entry : materialized.views.entrySet()) {
      if (!(entry.getValue() instanceof EditText) || !entry.getValue().hasFocus()) continue;
      EditText input = (EditText) entry.getValue();
      InputMethodManager manager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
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

  static void restoreInputFocus(Materialized materialized, InputFocus focus) {
    require(Looper.myLooper() == Looper.getMainLooper(), "OVXN input focus must be restored on the UI thread");
    View candidate = materialized.views.get(focus.nodeIdentity);
    if (!(candidate instanceof EditText)) return;
    EditText input = (EditText) candidate;
    // The text is restored before the length is read, so the selection is clamped against the
    // restored text.
    if (focus.uncontrolledValue != null && input instanceof OwnerEditText) {
      ((OwnerEditText) input).restoreUncontrolledValue(focus.uncontrolledValue);
    }
    int length = input.length();
    int start = Math.min(focus.selectionStart, length);
    int end = Math.min(focus.selectionEnd, length);
    input.requestFocus();
    // Min and max keep start at or below end if the captured values were reversed.
    input.setSelection(Math.min(start, end), Math.max(start, end));
    // Showing the soft input is deferred to a later message. The view may have been detached or
    // lost focus by then, so both are checked again.
    input.post(() -> {
      if (!input.isAttachedToWindow() || !input.hasFocus()) return;
      InputMethodManager manager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (manager == null) return;
      if (focus.imeActive) manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    });
  }

  private static void applyBackground(View view, Node node) {
    if (view instanceof OvnPressable) {
      ((OvnPressable) view).bindPaint(node);
      return;
    }
    applyBackgroundPaint(view, node.background, node.borderColor, node.borderWidth, node.borderRadius);
  }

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

  private static void applyBackgroundPaint(
      View view,
      String background,
      String borderColor,
      int borderWidth,
      int borderRadius) {
    // With no fill, border or radius, the background is cleared rather than set to a transparent
    // drawable.
    if (background == null && borderWidth <= 0 && borderRadius <= 0) {
      view.setBackground(null);
      return;
    }
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(background == null ? Color.TRANSPARENT : Color.parseColor(background));
    // The border color is parsed only when there is a stroke to draw.
    if (borderWidth > 0) drawable.setStroke(borderWidth, Color.parseColor(borderColor));
    if (borderRadius > 0) drawable.setCornerRadius(borderRadius);
    view.setBackground(drawable);
  }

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
    // Every node in the tree must have a materialized view.
    require(view != null, "OVXN interaction paint target is missing");
    // Opacity precedence is the local paint first, then the pressed opacity while pressed, then
    // the node's base opacity.
    targets.put(node.identity, (InteractionHost.PaintTarget) (paint, pressed) -> {
      float opacity;
      if (paint.opacity != null) {
        opacity = paint.opacity;
      } else if (pressed && node.pressedOpacity != null) {
        opacity = node.pressedOpacity;
      } else {
        opacity = node.opacity;
      }
      view.setAlpha(opacity);
      // Pressable views merge their active colors themselves, so they skip the plain background
      // path.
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

  private static Metric measure(JSONObject request) throws JSONException {
    Font font = new Font(request.getJSONObject("font"));
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    paint.setTextSize(font.size);
    paint.setTypeface(font.typeface());
    // TextPaint letter spacing is in ems, so the value is divided by the text size.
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
    // The width is the single-line desired width, rounded up and clamped to the range 1 to
    // maxWidth. For example, a desired width of 120.3 gives 121, or 100 when maxWidth is 100, and
    // the text then wraps.
    int width = Math.min(maxWidth, Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(styled, paint))));
    int fontHeight = paint.getFontMetricsInt(null);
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
    // A layout with no lines or no height cannot supply a baseline, so it is rejected.
    require(layout.getHeight() > 0 && layout.getLineCount() > 0, "OVXN Android text measurement is empty");
    return new Metric(
        requireRuntimeIdentity(request.getString("identity")),
        width,
        layout.getHeight(),
        layout.getLineBaseline(0),
        textRunGeometry(layout, runs, ellipsizeMode));
  }

  /**
   * One line spacing value is applied to the whole layout, so every nested run must share the root
   * lineHeight or its geometry would not match.
   */
  private static void requireInlineLineHeights(List<InlineTextRun> runs, Font rootFont) {
    for (InlineTextRun run : runs) {
      require(
          run.style.font.lineHeight == rootFont.lineHeight,
          "OVXN nested Text lineHeight requires an exact native mapping");
    }
  }

  private static Layout textLayout(
      CharSequence text,
      TextPaint paint,
      int width,
      Layout.Alignment alignment,
      int lineSpacing,
      int numberOfLines,
      String ellipsizeMode) {
    // The boring path is taken only when the text fits on one line at this width. It needs no
    // ellipsis because nothing is cut.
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
    // With "clip", lines past the limit are dropped without an ellipsis character.
    if (ellipsizeMode != null && !ellipsizeMode.equals("clip")) {
      builder.setEllipsize(ellipsize(ellipsizeMode)).setEllipsizedWidth(width);
    }
    return builder.build();
  }

  private static TextUtils.TruncateAt ellipsize(String mode) {
    if (mode.equals("head")) return TextUtils.TruncateAt.START;
    if (mode.equals("middle")) return TextUtils.TruncateAt.MIDDLE;
    require(mode.equals("tail"), "OVXN text ellipsize mode is invalid");
    return TextUtils.TruncateAt.END;
  }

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
    // Without an ellipsis, the run is clipped only to the line's character range. Otherwise the
    // hidden characters are left out of the rectangles.
    if (ellipsisCount == 0 || ellipsizeMode == null || ellipsizeMode.equals("clip")) {
      appendTextRunRect(output, layout, line, Math.max(start, lineStart), Math.min(end, lineEnd));
      return;
    }
    // getEllipsisStart is relative to the line start, so it is offset into text positions here.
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

  private static void appendTextRunRect(List<Rect> output, Layout layout, int line, int start, int end) {
    // An empty range after clamping means the run has no visible characters on this line.
    if (end <= start) return;
    float first = layout.getPrimaryHorizontal(start);
    float last = layout.getPrimaryHorizontal(end);
    // In right-to-left text the end offset can lie left of the start, so min and max order the
    // edges. They are then clamped to the layout width.
    int left = Math.max(0, (int) Math.floor(Math.min(first, last)));
    int right = Math.min(layout.getWidth(), (int) Math.ceil(Math.max(first, last)));
    int top = layout.getLineTop(line);
    int bottom = layout.getLineBottom(line);
    // Rect rejects zero sizes, so degenerate boxes are filtered out before construction.
    if (right > left && bottom > top) output.add(new Rect(left, top, right - left, bottom - top));
  }

  private static void measureRequests(
      JSONArray requests,
      DeviceFacts facts,
      Map<String, Metric> metrics,
      JSONArray output,
      boolean replace) throws JSONException {
    // A batch must hold between 1 and MAX_REQUEST_COUNT requests.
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
        // The measurement is bound to this device's typeface and font scale. Double.compare
        // requires an exact match, so any drift is rejected rather than measured with other
        // metrics.
        require(
            request.getString("typefaceIdentity").equals(facts.typefaceIdentity)
                && Double.compare(number(request, "fontScale"), facts.fontScale) == 0,
            "OVXN text measurement binding mismatch");
      } else {
        require(kind.equals("image"), "OVXN intrinsic measurement kind is invalid");
        exact(request, "schemaVersion", "kind", "nodeIdentity", "source", "maxWidthPx", "identity");
      }
      String nodeIdentity = request.getString("nodeIdentity");
      // Each node may appear only once per batch. When replace is true, the node must already have
      // a metric; otherwise it must not have one yet.
      require(
          !round.containsKey(nodeIdentity) && replace == metrics.containsKey(nodeIdentity),
          "OVXN duplicate or unbound text measurement node");
      round.put(nodeIdentity, true);
      Metric metric = kind.equals("text") ? measure(request) : measureImage(request);
      metrics.put(nodeIdentity, metric);
      output.put(metric.toJson());
    }
  }

  private static Metric measureImage(JSONObject request) throws JSONException {
    JSONObject source = request.getJSONObject("source");
    exact(source, "uri", "declaredWidthPx", "declaredHeightPx");
    String uri = source.getString("uri");
    int width;
    int height;
    // A declared size always takes precedence. Only base64 data URIs are decoded for their size,
    // because no remote fetch happens here.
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
      // Only the bounds are decoded, so no pixel memory is allocated. If decoding fails, the out
      // sizes stay non-positive and the check below rejects them.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      width = options.outWidth;
      height = options.outHeight;
      require(width > 0 && height > 0, "OVXN embedded Image bounds are invalid");
    }
    int maxWidth = positiveInt(request, "maxWidthPx");
    if (width > maxWidth) {
      // Oversized images are scaled down with the aspect ratio kept, and the height never drops
      // below 1. For example, 400x300 with a maxWidth of 200 gives 200x150.
      height = Math.max(1, Math.round(height * ((float) maxWidth) / width));
      width = maxWidth;
    }
    // Images report a baseline of 0.
    return new Metric(requireRuntimeIdentity(request.getString("identity")), width, height, 0);
  }

  private static FrameLayout.LayoutParams layout(Rect frame) {
    FrameLayout.LayoutParams value = new FrameLayout.LayoutParams(frame.width, frame.height);
    value.leftMargin = frame.x;
    value.topMargin = frame.y;
    return value;
  }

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

  private static final class TextRunGeometry {
    final String nodeIdentity;
    final int start;
    final int end;
    final List<Rect> rects;

    TextRunGeometry(String nodeIdentity, int start, int end, List<Rect> rects) {
      // Each run may report at most 32 rectangles.
      require(rects.size() <= 32, "OVXN inline text run geometry is invalid");
      this.nodeIdentity = nodeIdentity;
      this.start = start;
      this.end = end;
      this.rects = Collections.unmodifiableList(new ArrayList<>(rects));
    }

    JSONObject toJson() throws JSONException {
      JSONArray rectsJson = new JSONArray();
      for (Rect rect : rects)
        rectsJson.put(rectJson(rect.x, rect.y, rect.width, rect.height));
      return new JSONObject()
          .put("nodeIdentity", nodeIdentity)
          .put("start", start)
          .put("end", end)
          .put("rectsPx", rectsJson);
    }
  }

  private static final class InlineTextRun {
    final String nodeIdentity;
    final int start;
    final int end;
    final List<Rect> rects;
    final TextStyle style;
    final Set<String> handlerSlots;

    InlineTextRun(
        String nodeIdentity,
        int start,
        int end,
        List<Rect> rects,
        TextStyle style,
        Set<String> handlerSlots) {
      // Run identities must be 1 to 256 characters long, and ranges must be non-empty within 0 to
      // 16384.
      require(
          nodeIdentity.length() > 0
              && nodeIdentity.length() <= 256
              && start >= 0
              && end > start
              && end <= 16384,
          "OVXN inline text run is invalid");
      this.nodeIdentity = nodeIdentity;
      this.start = start;
      this.end = end;
      this.rects = Collections.unmodifiableList(new ArrayList<>(rects));
      this.style = style;
      this.handlerSlots = Collections.unmodifiableSet(new HashSet<>(handlerSlots));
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
      // The current pressed state is read here, so rebinding to a new node while a finger is down
      // keeps the pressed colors.
      applyPressableBackground(this, node, isPressed(), localPaint);
    }

    void applyLocalPaint(InteractionHost.LocalPaint paint, boolean pressed) {
      // The local paint is kept so that later setPressed and bindPaint calls repaint with it
      // instead of falling back to the base paint.
      localPaint = paint;
      applyPressableBackground(this, node, pressed, paint);
    }

    @Override
    public void setPressed(boolean pressed) {
      super.setPressed(pressed);
      // The node field is null until the constructor's bindPaint call assigns it, so pressed-state
      // changes before that are skipped rather than painted without a node.
      if (node != null) applyPressableBackground(this, node, pressed, localPaint);
    }
  }
}
