/*
 * Turns strictly validated scene JSON into little-endian binary messages of three kinds: static
 * scene (1), frame plan (2) and detach (3). Each entry point checks its JSON and encodes each op
 * into its own byte array via op. It sums those lengths to size the message; header then writes
 * the 100 common bytes from a Binding, and the kind's fields and the ops follow. finish confirms
 * the buffer was filled exactly. A failed require throws IllegalStateException and no bytes are
 * returned.
 */
package dev.brimevik.shell;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ImpellerWire {
    private static final byte[] MAGIC = {'O', 'V', 'X', 'N', 'I', 'P', '1', 0};
    /**
     * 2^64 - 1, the upper bound checked by uint64.
     */
    private static final BigInteger UINT64_MAX = BigInteger.ONE
            .shiftLeft(64)
            .subtract(BigInteger.ONE);
    private static final int MAX_BYTES = 16 * 1024;

    private ImpellerWire() {}

    /**
     * Encodes impeller.staticSceneOps of a ready projection as kind 1, taking the binding from
     * that projection and the slot size from pending. It accepts 1 to 64 ops, with save nesting at
     * most 8.
     */
    static byte[] staticScene(ProjectionHost.Pending pending, ProjectionHost.Ready ready) throws JSONException {
        Binding binding = new Binding(ready.projection);
        JSONArray ops = ready.projection.getJSONObject("impeller").getJSONArray("staticSceneOps");
        require(ops.length() > 0 && ops.length() <= 64, "OVXN static op count is invalid");
        List<byte[]> encoded = new ArrayList<>();
        // Counts open saves; a restore may never drive it below zero, and it must end at zero.
        int saveDepth = 0;
        for (int index = 0; index < ops.length(); index++) {
            JSONObject operation = ops.getJSONObject(index);
            String type = operation.getString("type");
            switch (type) {
                case "draw-paint" -> {
                    exact(operation, "type", "color");
                    // Opcode 1 carries one 4-byte colour, 8 bytes with its prefix.
                    ByteBuffer op = op(1, 4);
                    op.putInt(color(operation.getString("color")));
                    encoded.add(op.array());
                }
                case "save" -> {
                    exact(operation, "type");
                    saveDepth++;
                    require(saveDepth <= 8, "OVXN static save depth is invalid");
                    encoded.add(op(2, 0).array());
                }
                case "restore" -> {
                    exact(operation, "type");
                    saveDepth--;
                    require(saveDepth >= 0, "OVXN static save stack underflow");
                    encoded.add(op(3, 0).array());
                }
                case "translate" -> {
                    exact(operation, "type", "x", "y");
                    encoded.add(transform(4, operation));
                }
                case "scale" -> {
                    exact(operation, "type", "x", "y");
                    encoded.add(transform(5, operation));
                }
                case "rotate" -> {
                    exact(operation, "type", "degrees");
                    ByteBuffer op = op(6, 8);
                    op.putDouble(finite(operation, "degrees"));
                    encoded.add(op.array());
                }
                case "draw-oval" -> {
                    exact(operation, "type", "bounds", "paint");
                    encoded.add(oval(operation));
                }
                default ->
                        throw new IllegalStateException("OVXN static op is unknown: " + type);
            }
        }
        require(saveDepth == 0, "OVXN static save stack is unbalanced");
        // 100 header bytes plus slot width and height (4 each) and the 32-byte scene identity make
        // 140; one draw-paint op of 8 bytes gives 148.
        int size = 140 + size(encoded);
        ByteBuffer buffer = header(1, size, encoded.size(), binding);
        buffer.putInt(pending.slotWidth);
        buffer.putInt(pending.slotHeight);
        buffer.put(identity(ready.staticSceneIdentity));
        append(buffer, encoded);
        return finish(buffer);
    }

    /**
     * Encodes a frame plan as kind 2. The frame must have exactly the listed keys, though several,
     * such as ownerScopeId and needsNextFrame, are only checked for presence and not written.
     */
    static byte[] frame(JSONObject frame) throws JSONException {
        exact(
                frame,
                "schemaVersion",
                "ownerScopeId",
                "ownerGeneration",
                "pageRevisionIdentity",
                "transactionRevision",
                "transactionIdentity",
                "projectionIdentity",
                "slotIdentity",
                "surfaceGeneration",
                "staticSceneIdentity",
                "acceptedEpochNanos",
                "frameTimeNanos",
                "rotationDegrees",
                "needsNextFrame",
                "ops",
                "identity");
        require(
                frame.getString("schemaVersion").equals("ovxn.android-impeller-frame-plan/1"),
                "OVXN frame schema mismatch");
        // Wraps the frame's fields in a projection-shaped object so Binding applies the same
        // positive-integer and identity checks as for a ready projection.
        Binding binding =
                new Binding(
                        new JSONObject()
                                .put("ownerGeneration", positiveLong(frame, "ownerGeneration"))
                                .put("identity", frame.getString("projectionIdentity"))
                                .put(
                                        "impeller",
                                        new JSONObject()
                                                .put(
                                                        "surfaceGeneration",
                                                        positiveLong(frame, "surfaceGeneration"))
                                                .put("slotIdentity", frame.getString("slotIdentity"))));
        String staticIdentity = frame.getString("staticSceneIdentity");
        JSONArray ops = frame.getJSONArray("ops");
        require(ops.length() > 0 && ops.length() <= 8, "OVXN frame op count is invalid");
        List<byte[]> encoded = new ArrayList<>();
        List<String> grammar = new ArrayList<>();
        int saveDepth = 0;
        for (int index = 0; index < ops.length(); index++) {
            JSONObject operation = ops.getJSONObject(index);
            String type = operation.getString("type");
            grammar.add(type);
            switch (type) {
                case "save" -> {
                    exact(operation, "type");
                    saveDepth++;
                    encoded.add(op(2, 0).array());
                }
                case "restore" -> {
                    exact(operation, "type");
                    saveDepth--;
                    require(saveDepth >= 0, "OVXN frame save stack underflow");
                    encoded.add(op(3, 0).array());
                }
                case "translate" -> {
                    exact(operation, "type", "x", "y");
                    encoded.add(transform(4, operation));
                }
                case "rotate" -> {
                    exact(operation, "type", "degrees");
                    ByteBuffer op = op(6, 8);
                    op.putDouble(finite(operation, "degrees"));
                    encoded.add(op.array());
                }
                case "draw-display-list" -> {
                    exact(operation, "type", "staticSceneIdentity");
                    // The draw must name the frame's own static scene; that shared identity is
                    // what gets written.
                    require(
                            operation.getString("staticSceneIdentity").equals(staticIdentity),
                            "OVXN frame references another static scene");
                    ByteBuffer op = op(8, 32);
                    op.put(identity(staticIdentity));
                    encoded.add(op.array());
                }
                default ->
                        throw new IllegalStateException("OVXN frame op is unknown: " + type);
            }
        }
        require(saveDepth == 0, "OVXN frame save stack is unbalanced");
        // Only the plain draw and the rotated draw sequences are accepted.
        String shape = String.join(",", grammar);
        require(
                shape.equals("draw-display-list") ||
                        shape.equals("save,translate,rotate,translate,draw-display-list,restore"),
                "OVXN frame grammar is invalid");
        // Times come as decimal strings so values beyond the signed long range still parse; a
        // non-numeric string makes BigInteger throw NumberFormatException.
        BigInteger accepted = uint64(frame.getString("acceptedEpochNanos"));
        BigInteger frameTime = uint64(frame.getString("frameTimeNanos"));
        require(frameTime.compareTo(accepted) >= 0, "OVXN frame time is invalid");
        // 100 + two 8-byte times + two 32-byte identities = 180; the rotated sequence adds 4 + 20
        // + 12 + 20 + 36 + 4 = 96 bytes of ops, giving 276.
        int size = 180 + size(encoded);
        ByteBuffer buffer = header(2, size, encoded.size(), binding);
        // longValue keeps the low 64 bits, so the unsigned bit pattern is written; 2^64 - 1 goes
        // out as -1, all bits set.
        buffer.putLong(accepted.longValue());
        buffer.putLong(frameTime.longValue());
        buffer.put(identity(frame.getString("identity")));
        buffer.put(identity(staticIdentity));
        append(buffer, encoded);
        return finish(buffer);
    }

    /**
     * A detach message is just the 100-byte header with zero ops, bound to the given ready
     * projection.
     */
    static byte[] detach(JSONObject readyProjection) throws JSONException {
        Binding binding = new Binding(readyProjection);
        return finish(header(3, 100, 0, binding));
    }

    /**
     * Opcode 7 has a 48-byte payload: bounds as four doubles, colour, style byte (1 fill, 2
     * stroke), three zero bytes and stroke width. Fill paints must omit strokeWidth and record 0;
     * stroke paints must carry it, and 0 is allowed.
     */
    private static byte[] oval(JSONObject operation) throws JSONException {
        JSONObject bounds = operation.getJSONObject("bounds");
        exact(bounds, "x", "y", "width", "height");
        double width = finite(bounds, "width");
        double height = finite(bounds, "height");
        require(width > 0 && height > 0, "OVXN oval bounds are empty");
        JSONObject paint = operation.getJSONObject("paint");
        String drawStyle = paint.getString("drawStyle");
        if (drawStyle.equals("fill")) {
            exact(paint, "color", "drawStyle");
        } else if (drawStyle.equals("stroke")) {
            exact(paint, "color", "drawStyle", "strokeWidth");
        } else {
            throw new IllegalStateException("OVXN oval draw style is invalid");
        }
        double strokeWidth = drawStyle.equals("stroke") ? finite(paint, "strokeWidth") : 0;
        require(strokeWidth >= 0, "OVXN oval stroke is invalid");
        ByteBuffer op = op(7, 48);
        op.putDouble(finite(bounds, "x"));
        op.putDouble(finite(bounds, "y"));
        op.putDouble(width);
        op.putDouble(height);
        op.putInt(color(paint.getString("color")));
        op.put((byte) (drawStyle.equals("fill") ? 1 : 2));
        // Pads so the stroke width starts at payload offset 40, a multiple of 8.
        op.put((byte) 0).putShort((short) 0);
        op.putDouble(strokeWidth);
        return op.array();
    }

    /**
     * Shared by translate (4) and scale (5): two finite doubles, a 16-byte payload, 20 bytes in
     * all.
     */
    private static byte[] transform(int opcode, JSONObject operation) throws JSONException {
        ByteBuffer op = op(opcode, 16);
        op.putDouble(finite(operation, "x"));
        op.putDouble(finite(operation, "y"));
        return op.array();
    }

    /**
     * Allocates exactly byteLength bytes and writes the common 100-byte header: marker 8, version
     * 2, kind 2, length 4, op count 4, two 8-byte generations and two 32-byte identities. Callers
     * fill the rest in order.
     */
    private static ByteBuffer header(int kind, int byteLength, int opCount, Binding binding) {
        require(byteLength >= 100 && byteLength <= MAX_BYTES, "OVXN wire size is invalid");
        ByteBuffer buffer = ByteBuffer.allocate(byteLength).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(MAGIC);
        buffer.putShort((short) 1);
        buffer.putShort((short) kind);
        buffer.putInt(byteLength);
        buffer.putInt(opCount);
        buffer.putLong(binding.ownerGeneration);
        buffer.putLong(binding.surfaceGeneration);
        buffer.put(binding.projectionIdentity);
        buffer.put(binding.slotIdentity);
        return buffer;
    }

    /**
     * Writes the 4-byte op prefix (opcode, zero byte, payload length as a short) and leaves the
     * position at the payload for the caller; a zero-length op such as save is just the prefix.
     */
    private static ByteBuffer op(int opcode, int payloadLength) {
        return ByteBuffer.allocate(payloadLength + 4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) opcode)
                .put((byte) 0)
                .putShort((short) payloadLength);
    }

    private static void append(ByteBuffer buffer, List<byte[]> values) {
        for (byte[] value : values) {
            buffer.put(value);
        }
    }

    private static int size(List<byte[]> values) {
        int size = 0;
        for (byte[] value : values) {
            size += value.length;
        }
        return size;
    }

    private static byte[] finish(ByteBuffer buffer) {
        // Overfilling already throws BufferOverflowException; this catches underfilling, so a
        // message whose precomputed size disagrees with the written fields is never returned.
        require(!buffer.hasRemaining(), "OVXN wire size drift");
        return buffer.array();
    }

    private static byte[] identity(String value) {
        // Accepts a lowercase letter-and-hyphen prefix, a colon and 16 lowercase hex digits, e.g.
        // slot:0123456789abcdef.
        require(value.matches("[a-z][a-z-]*:[a-f0-9]{16}"), "OVXN wire identity is invalid");
        byte[] ascii = value.getBytes(StandardCharsets.US_ASCII);
        // The prefix is unbounded, so length is checked here; the result is zero-padded to 32
        // bytes, e.g. 21 ASCII bytes get 11 zeros.
        require(ascii.length <= 32, "OVXN wire identity is too long");
        byte[] result = new byte[32];
        System.arraycopy(ascii, 0, result, 0, ascii.length);
        return result;
    }

    private static int color(String value) {
        require(value.matches("#[a-f0-9]{6}"), "OVXN wire color is invalid");
        // Puts the six hex digits in the top three bytes and 0xff in the low one, e.g. #ff8000
        // becomes 0xff8000ff. The shift is done as a long before the cast keeps 32 bits.
        return (int) ((Long.parseLong(value.substring(1), 16) << 8) | 0xffL);
    }

    /**
     * Accepts any JSON number as a double but rejects strings such as "1.5", NaN, infinities and
     * magnitudes beyond Float.MAX_VALUE.
     */
    private static double finite(JSONObject object, String key) throws JSONException {
        Object raw = object.get(key);
        require(raw instanceof Number, "OVXN wire number is invalid: " + key);
        double result = ((Number) raw).doubleValue();
        require(
                Double.isFinite(result) &&
                        Math.abs(result) <= Float.MAX_VALUE,
                "OVXN wire number is invalid: " + key);
        return result;
    }

    /**
     * Only Integer or Long values pass, so a Double such as 3.0 fails, and the value must be at
     * least 1.
     */
    private static long positiveLong(JSONObject object, String key) throws JSONException {
        Object raw = object.get(key);
        require(
                raw instanceof Integer || raw instanceof Long,
                "OVXN wire integer is invalid: " + key);
        long value = ((Number) raw).longValue();
        require(value > 0, "OVXN wire integer is invalid: " + key);
        return value;
    }

    private static BigInteger uint64(String value) {
        BigInteger result = new BigInteger(value);
        require(
                result.signum() >= 0 && result.compareTo(UINT64_MAX) <= 0,
                "OVXN wire uint64 is invalid");
        return result;
    }

    /**
     * Equal key count plus presence of every named key means the object has exactly these keys, no
     * more and none missing.
     */
    private static void exact(JSONObject object, String... keys) {
        require(object.length() == keys.length, "OVXN wire JSON has unexpected keys");
        for (String key : keys) {
            require(object.has(key), "OVXN wire JSON is missing " + key);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    private static final class Binding {
        final long ownerGeneration;
        final byte[] projectionIdentity;
        final long surfaceGeneration;
        final byte[] slotIdentity;

        /**
         * Reads ownerGeneration and identity at top level, and surfaceGeneration and slotIdentity
         * from the nested impeller object.
         */
        Binding(JSONObject projection) throws JSONException {
            ownerGeneration = positiveLong(projection, "ownerGeneration");
            projectionIdentity = identity(projection.getString("identity"));
            JSONObject impeller = projection.getJSONObject("impeller");
            surfaceGeneration = positiveLong(impeller, "surfaceGeneration");
            slotIdentity = identity(impeller.getString("slotIdentity"));
        }
    }
}
