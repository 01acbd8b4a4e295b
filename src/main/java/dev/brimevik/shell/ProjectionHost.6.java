package dev.brimevik.shell;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProjectionHost {
    static final class Patch {
        final String identity;
        final Pending source, next;
        final List<String> changedNodeIdentities;
        Patch(String identity, Pending source, Pending next,
                List<String> changed) {
            this.identity = identity;
            this.source = source;
            this.next = next;
            // The list is copied before it is wrapped, so later changes to the caller's list do
            // not show through the patch.
            changedNodeIdentities = Collections.unmodifiableList(
                new ArrayList<>(changed));
        }
    }

    static final class EventResult {
        final org.json.JSONObject value;
        /**
         * This is null when the dispatch result carried no patch.
         */
        final Patch patch;
        EventResult(org.json.JSONObject value, Patch patch) {
            this.value = value; this.patch = patch;
        }
    }

    private static byte[] downloadImage(String uri, ImageLoader.Load load)
            throws Exception {
        // Cancellation is checked before opening, again after opening, and again after every read,
        // so a cancelled load stops at the next step.
        if (load.cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("OVXN image load was cancelled");
        }
        HttpURLConnection connection =
            (HttpURLConnection)new URL(uri).openConnection();
        // The connection is published on the load so that whoever cancels it can disconnect it
        // mid-transfer. The finally block clears it again.
        load.connection = connection;
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(5_000);
        // Redirects are not followed, so a 3xx response fails the HTTP_OK check below.
        connection.setInstanceFollowRedirects(false);
        try {
            if (load.cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("OVXN image load was cancelled");
            }
            require(connection.getResponseCode() == HttpURLConnection.HTTP_OK,
                "OVXN remote Image status is invalid");
            // getContentLength is -1 when the length is unknown. That passes this check and is
            // then enforced by the running total below.
            int declared = connection.getContentLength();
            require(declared <= 4_194_304,
                "OVXN remote Image exceeds budget");
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream(
                        declared > 0 ? declared : 8_192)) {
                byte[] buffer = new byte[8_192];
                int total = 0, count;
                while ((count = input.read(buffer)) >= 0) {
                    if (load.cancelled || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("OVXN image load was cancelled");
                    }
                    total += count;
                    // The total is checked before the write, so the buffer never holds more than
                    // 4,194,304 bytes, even when the declared length was missing or understated.
                    require(total <= 4_194_304,
                        "OVXN remote Image exceeds budget");
                    output.write(buffer, 0, count);
                }
                // A body of zero bytes is rejected instead of being handed to the decoder.
                require(total > 0, "OVXN remote Image is empty");
                return output.toByteArray();
            }
        } finally {
            load.connection = null;
            connection.disconnect();
        }
    }

    private static Bitmap decodeImage(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the header, so an oversized image is rejected before any
        // pixel memory is allocated.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // The width times height product is taken in long so that large header values cannot
        // overflow int before the budget check.
        long pixels = (long)bounds.outWidth * bounds.outHeight;
        // The pixel budget is 4,194,304, so 2048 x 2048 passes and 2049 x 2048 fails. At 4 bytes
        // per ARGB_8888 pixel, the largest image allocates 16,777,216 bytes, which matches the
        // allocation cap below.
        require(bounds.outWidth > 0 && bounds.outHeight > 0 &&
            pixels > 0 && pixels <= 4_194_304L,
            "OVXN Image bounds exceed budget");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.length, options);
        // The full decode must give the same size the header reported. A null or mismatched result
        // is treated as a failed decode.
        require(bitmap != null && bitmap.getWidth() == bounds.outWidth &&
            bitmap.getHeight() == bounds.outHeight &&
            bitmap.getAllocationByteCount() > 0 &&
            bitmap.getAllocationByteCount() <= 16_777_216,
            "OVXN Image decode failed");
        return bitmap;
    }

    private static void applyImageBitmap(ImageView image, Node node,
            Bitmap bitmap) {
        // Only "repeat" tiles the bitmap. Every other mode sets it as is. resizeMode must not be
        // null here.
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

    private static void applyGeometry(View view, Node node) {
        if (view instanceof ViewGroup)
            ((ViewGroup)view).setClipChildren(node.clipChildren);
        // localTransform is a 2D affine transform stored column by column.
        Matrix matrix = new Matrix();
        // Android's Matrix takes its nine values row by row, so the six stored values are
        // reordered. For example, the stored values {1, 0, 0, 1, 10, 20} become the rows [1 0 10],
        // [0 1 20], [0 0 1], which is a translation by (10, 20).
        matrix.setValues(new float[]{
            node.localTransform[0], node.localTransform[2],
            node.localTransform[4], node.localTransform[1],
            node.localTransform[3], node.localTransform[5],
            0, 0, 1
        });
        view.setAnimationMatrix(matrix);
    }

    private static List<Node> orderedChildren(Node node) {
        // With fewer than two children, the node's own list is returned instead of a copy, so
        // callers must not modify the result.
        if (node.children.size() < 2) return node.children;
        ArrayList<Node> ordered = new ArrayList<>(node.children);
        // List.sort is stable, so children with equal zOrder keep their original order.
        ordered.sort((left, right) -> Integer.compare(
            left.zOrder, right.zOrder));
        return ordered;
    }

    private static void applyPadding(View view, Node node) {
        // View groups skip this step and keep their own padding.
        if (view instanceof ViewGroup) return;
        view.setPadding(node.paddingLeft, node.paddingTop,
            node.paddingRight, node.paddingBottom);
    }

    private static void applyAccessibility(View view, Node node) {
        view.setContentDescription(node.accessibilityLabel);
        view.setEnabled(!node.disabled);
        view.setFocusable(node.focusable);
        if (node.accessibilityRole != null) {
            // The role is checked before the delegate is installed, so an unknown role fails when
            // the node is applied, not later when accessibility queries the view.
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
                    boolean checkable = node.accessibilityRole.equals("checkbox") ||
                        node.accessibilityRole.equals("switch");
                    // After the five named roles, only checkbox remains valid, so it is the
                    // fallback.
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
                    // State descriptions need API 30. Busy takes priority over expanded or
                    // collapsed.
                    if (Build.VERSION.SDK_INT >= 30 &&
                            (node.accessibilityBusy ||
                                node.accessibilityExpanded != null))
                        info.setStateDescription(node.accessibilityBusy ?
                            "busy" : Boolean.TRUE.equals(node.accessibilityExpanded) ?
                            "expanded" : "collapsed");
                }
            });
        } else view.setAccessibilityDelegate(null);
        if (node.accessibilityChecked != null) {
            // A checked state is allowed only on checkbox and switch roles. A node with a checked
            // state and no role fails here.
            require("checkbox".equals(node.accessibilityRole) ||
                "switch".equals(node.accessibilityRole),
                "OVXN checked accessibility node is not checkable");
            view.setSelected(node.accessibilityChecked);
        }
        // The view is shown as selected when it is either selected or checked.
        view.setSelected(node.accessibilitySelected ||
            Boolean.TRUE.equals(node.accessibilityChecked));
    }

    static org.json.JSONObject dispatchEvent(
            OwnerSession session, OwnerSession.StartReceipt owner,
            Pending pending, String nodeIdentity, String type,
            String value, long eventOrdinal)
            throws org.json.JSONException {
        // This wrapper sends the value as a text platform event with zero dimensions. It returns
        // only the JSON result, so any patch is dropped.
        return dispatchEventResult(session, owner, pending,
            nodeIdentity, type, PlatformEvent.text(
                nodeIdentity, type, value, 0, 0),
            eventOrdinal, null, null, null).value;
    }

    static EventResult dispatchEventResult(
            OwnerSession session, OwnerSession.StartReceipt owner,
            Pending pending, String nodeIdentity, String type,
            PlatformEvent platformEvent, long eventOrdinal,
            InteractionHost.Event interactionEvent,
            ListWindowHost.Event listEvent, AndroidTrace trace)
            throws org.json.JSONException {
        // A list event is checked against the list window state. Otherwise, a plain event is
        // checked by node and type, and an interaction event by its own plan check.
        require(listEvent != null ? acceptsEvent(pending, listEvent) :
                interactionEvent == null ?
                    acceptsEvent(pending, nodeIdentity, type) :
                    acceptsEvent(pending, interactionEvent),
            "OVXN event node is not active");
        // When a platform event is given, it must name the same node and type as the dispatch.
        // Otherwise its payload would be attached to the wrong event.
        require(platformEvent == null ||
                platformEvent.nodeIdentity.equals(nodeIdentity) &&
                    platformEvent.type.equals(type),
            "OVXN platform event binding is invalid");
        String value = platformEvent == null ? null : platformEvent.value;
        boolean changeText = type.equals("changeText");
        boolean submitEditing = type.equals("submitEditing");
        // Text for changeText and submitEditing is required and capped at 16,384 characters. A
        // null value fails here, before it reaches the envelope.
        require(!changeText ||
            value != null && value.length() <= 16_384,
            "OVXN text event value is invalid");
        require(!submitEditing ||
            value != null && value.length() <= 16_384,
            "OVXN submit editing payload is invalid");
        // The ordinal must lie in 1..4,294,967,295, the unsigned 32-bit range. Zero and negative
        // values are rejected.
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
        if (platformEvent != null) {
            // Pixel values are divided by the density before they are sent. For example, x = 300
            // at density 3.0 is sent as 100.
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
        if (interactionEvent != null &&
                interactionEvent.isNativeStyleState()) {
            // The session cap of 9,007,199,254,740,991 is 2^53 - 1, the largest integer a double
            // holds exactly. The sequence uses the unsigned 32-bit range like the event ordinal.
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
        // Every identity echoed back must match the owner and the pending projection. A result for
        // a different owner generation or plan is rejected before its receipt is used.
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
        // Responder start events carry the chosen responder, and termination requests carry the
        // allow flag. Other handled receipts carry only the status.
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
            // Any status other than handled must be ignored, with one of exactly three reasons.
            require((status.equals("ignored") &&
                (reason.equals("disabled") ||
                    reason.equals("missing-handler") ||
                    reason.equals("stale-node"))),
                "OVXN dispatch receipt is invalid");
        }
        org.json.JSONObject transaction = result.getJSONObject("transaction");
        exact(transaction, "schemaVersion", "revision", "identity", "children");
        // The returned revision may equal the pending one or move ahead, but it never goes
        // backwards.
        require(transaction.getString("schemaVersion")
                .equals("ovxn.canonical-transaction/2") &&
                integer(transaction, "revision") >=
                    integer(pending.projection, "transactionRevision"),
            "OVXN dispatch transaction is invalid");
        requireTransactionIdentity(transaction.getString("identity"));
        Patch patch = result.isNull("patch") ? null :
            parsePatch(result.getJSONObject("patch"), pending, trace);
        // A patch must land on exactly the revision and identity of the returned transaction.
        if (patch != null)
            require(patch.next.transactionRevision ==
                        integer(transaction, "revision") &&
                    patch.next.transactionIdentity.equals(
                        transaction.getString("identity")),
                "OVXN stable patch target transaction drifted");
        // Runtime trace records are drained only after every check above has passed, so a rejected
        // result leaves them in the session.
        if (trace != null) trace.appendRuntime(session.drainTraceRecords());
        return new EventResult(result, patch);
    }

    static boolean acceptsEvent(Pending pending, String nodeIdentity,
            String type) {
        return pending.interactionPlan.accepts(nodeIdentity, type);
    }

    static boolean acceptsEvent(Pending pending,
            InteractionHost.Event event) {
        return pending.interactionPlan.accepts(event);
    }

    static boolean acceptsEvent(Pending pending,
            ListWindowHost.Event event) {
        // A null event, a missing node or a node with no list window is refused. Unknown event
        // types fall through to false.
        if (event == null || event.nodeIdentity == null) return false;
        Node node = findNode(pending.root, event.nodeIdentity);
        if (node == null || node.listWindow == null) return false;
        if (event.type.equals("listWindowRequest")) {
            ListWindowHost.Request request = event.request;
            // Request sequences must strictly increase per list node, so a repeated or older
            // request is refused.
            return request != null && request.ownerGeneration > 0 &&
                request.projectionRevision ==
                    pending.interactionPlan.projectionRevision &&
                request.layoutRevision == pending.transactionRevision &&
                request.listMountIdentity.equals(node.identity) &&
                request.sequence > node.listWindow.requestSequence;
        }
        if (event.type.equals("listWindowVisible")) {
            ListWindowHost.VisibleReceipt receipt = event.receipt;
            // A visible receipt is accepted only for the current request and window. Its revision
            // and range must equal the node's stored window.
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

    private static org.json.JSONObject listRequestJson(
            ListWindowHost.Request request)
            throws org.json.JSONException {
        // A missing anchor is written as JSONObject.NULL because org.json drops a key whose value
        // is put as null.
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
        // The range is sent as a two-element array of start and end.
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
}
