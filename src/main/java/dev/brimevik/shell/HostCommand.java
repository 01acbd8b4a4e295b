/*
 * Turns a UTF-8 JSON host command of at most 131072 bytes into a validated Request. It then checks
 * the request against a snapshot of the visible projection and runs it on an Android view. parse
 * enforces exact key sets and numeric ranges, and throws on any violation. Visible holds the
 * owner, projection and layout identities along with target geometry and mounted views; it hands
 * out Tokens and compares an incoming token with its own state before it acts. Each Result echoes
 * the token and sequence, so a reply can be matched to its request.
 */
package dev.brimevik.shell;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class HostCommand {
  static final int HOST_CALL = 3;
  /**
   * Bound on the absolute value of scroll-to coordinates, checked before they are multiplied by
   * density in execute.
   */
  private static final double COORDINATE_LIMIT = 1_000_000d;
  /**
   * This is 2^53 − 1, the largest integer a double holds exactly; integers read through a double
   * in exactLong stay lossless up to here.
   */
  private static final long SAFE_INTEGER_LIMIT = 9_007_199_254_740_991L;

  /**
   * Callback that accepts a parsed Request; it has one abstract method, so a lambda can implement
   * it.
   */
  interface Sink {
    void submit(Request request);
  }

  static Request parse(byte[] input) throws JSONException {
    // The size check runs on the raw bytes before decoding, so null, empty or oversized input
    // throws before any JSON work.
    require(input != null && input.length > 0 && input.length <= 131072,
        "OVXN host command input is invalid");
    JSONObject root = new JSONObject(new String(input, StandardCharsets.UTF_8));
    // exact demands exactly these five keys: an extra key fails the length check and a missing one
    // fails the has check.
    exact(root, "schemaVersion", "token", "sequence", "deadlineMonotonicMs", "command");
    require(root.getString("schemaVersion").equals("ovxn.host-command/1"),
        "OVXN host command schema mismatch");
    JSONObject rawToken = root.getJSONObject("token");
    exact(rawToken, "ownerScope", "ownerGeneration", "projectionRevision",
        "projectionIdentity", "layoutRevision", "layoutIdentity", "mountIdentity", "nodeIdentity");
    // exactInt only ensures a non-negative whole number; the Token constructor then rejects 0 for
    // the generation and revisions and checks each identity string.
    Token token = new Token(
        rawToken.getString("ownerScope"),
        exactInt(rawToken, "ownerGeneration"),
        exactInt(rawToken, "projectionRevision"),
        rawToken.getString("projectionIdentity"),
        exactInt(rawToken, "layoutRevision"),
        rawToken.getString("layoutIdentity"),
        rawToken.getString("mountIdentity"),
        rawToken.getString("nodeIdentity"));
    JSONObject rawCommand = root.getJSONObject("command");
    String type = rawCommand.getString("type");
    double x = 0d;
    double y = 0d;
    boolean animated = false;
    // These three commands carry nothing but their type, so an object with any other key is
    // refused.
    if (type.equals("measure") || type.equals("focus") || type.equals("blur")) {
      exact(rawCommand, "type");
    } else if (type.equals("scroll-to")) {
      // x and y are validated and stored for both scroll directions; execute later uses only the
      // component that matches the view's axis.
      exact(rawCommand, "type", "x", "y", "animated");
      x = coordinate(rawCommand, "x");
      y = coordinate(rawCommand, "y");
      animated = rawCommand.getBoolean("animated");
    } else if (type.equals("scroll-to-end")) {
      exact(rawCommand, "type", "animated");
      animated = rawCommand.getBoolean("animated");
    } else {
      // Unknown types throw here and never become a Request.
      throw new IllegalStateException("OVXN host command type is invalid");
    }
    // The sequence and deadline are read last, so a malformed command reports its error before a
    // malformed sequence does; the Request constructor adds the range checks.
    return new Request(token, exactLong(root, "sequence"),
        finite(root, "deadlineMonotonicMs"), type, x, y, animated);
  }

  /**
   * Identifies which owner, projection, layout and node a command is aimed at; execute compares
   * every field with Visible before doing anything.
   */
  static final class Token {
    final String ownerScope;
    final int ownerGeneration;
    final int projectionRevision;
    final String projectionIdentity;
    final int layoutRevision;
    final String layoutIdentity;
    final String mountIdentity;
    final String nodeIdentity;

    Token(String ownerScope, int ownerGeneration, int projectionRevision, String projectionIdentity,
        int layoutRevision, String layoutIdentity, String mountIdentity, String nodeIdentity) {
      this.ownerScope = identity(ownerScope, "owner scope");
      // A generation or revision of 0 is rejected, even though exactInt lets 0 through.
      require(ownerGeneration > 0, "OVXN host command owner generation is invalid");
      this.ownerGeneration = ownerGeneration;
      require(projectionRevision > 0 && layoutRevision > 0,
          "OVXN host command revision is invalid");
      this.projectionRevision = projectionRevision;
      this.projectionIdentity = identity(projectionIdentity, "projection identity");
      this.layoutRevision = layoutRevision;
      this.layoutIdentity = identity(layoutIdentity, "layout identity");
      this.mountIdentity = identity(mountIdentity, "mount identity");
      this.nodeIdentity = identity(nodeIdentity, "node identity");
    }

    JSONObject toJson() throws JSONException {
      // Key names match the ones parse reads, so a serialized Token passes parse's exact check
      // when it is embedded in a command.
      return new JSONObject()
          .put("ownerScope", ownerScope)
          .put("ownerGeneration", ownerGeneration)
          .put("projectionRevision", projectionRevision)
          .put("projectionIdentity", projectionIdentity)
          .put("layoutRevision", layoutRevision)
          .put("layoutIdentity", layoutIdentity)
          .put("mountIdentity", mountIdentity)
          .put("nodeIdentity", nodeIdentity);
    }
  }

  /**
   * Geometry is kept in pixels; measure divides each field by Visible.density to report it.
   */
  static final class Target {
    final String nodeIdentity;
    final String kind;
    final int x;
    final int y;
    final int width;
    final int height;

    Target(String nodeIdentity, String kind, int x, int y, int width, int height) {
      this.nodeIdentity = nodeIdentity;
      this.kind = kind;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }
  }

  static final class Request {
    final Token token;
    final long sequence;
    final double deadlineMonotonicMs;
    final String type;
    final double x;
    final double y;
    final boolean animated;

    Request(Token token, long sequence, double deadlineMonotonicMs, String type,
        double x, double y, boolean animated) {
      this.token = token;
      // Sequence must fit in 0..2^53−1 so it round-trips through JSON numbers without rounding.
      require(sequence >= 0 && sequence <= SAFE_INTEGER_LIMIT,
          "OVXN host command sequence is invalid");
      this.sequence = sequence;
      // The deadline is compared in execute with System.nanoTime converted to milliseconds, so it
      // must use that monotonic base.
      require(Double.isFinite(deadlineMonotonicMs) && deadlineMonotonicMs >= 0d,
          "OVXN host command deadline is invalid");
      this.deadlineMonotonicMs = deadlineMonotonicMs;
      this.type = type;
      this.x = x;
      this.y = y;
      this.animated = animated;
    }

    /**
     * These helpers build non-completed results, whose JSON carries the reason instead of a value.
     */
    Result stale(String reason) {
      return new Result(this, "stale", reason, null);
    }

    Result rejected(String reason) {
      return new Result(this, "rejected", reason, null);
    }

    Result cancelled(String reason) {
      return new Result(this, "cancelled", reason, null);
    }
  }

  static final class MeasureValue {
    final double x;
    final double y;
    final double width;
    final double height;

    MeasureValue(double x, double y, double width, double height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * status is one of completed, stale, rejected or cancelled; measure is non-null only for a
   * completed measure.
   */
  static final class Result {
    final Request request;
    final String status;
    final String reason;
    final MeasureValue measure;

    Result(Request request, String status, String reason, MeasureValue measure) {
      this.request = request;
      this.status = status;
      this.reason = reason;
      this.measure = measure;
    }

    JSONObject toJson() throws JSONException {
      JSONObject root = new JSONObject()
          .put("schemaVersion", "ovxn.host-command-result/1")
          .put("status", status)
          .put("token", request.token.toJson())
          .put("sequence", request.sequence);
      if (status.equals("completed")) {
        // A completed command without geometry reports type none; a measure adds x, y, width and
        // height, and pageX and pageY repeat x and y.
        JSONObject value = new JSONObject().put("type", measure == null ? "none" : "measure");
        if (measure != null) {
          value.put("x", measure.x)
              .put("y", measure.y)
              .put("width", measure.width)
              .put("height", measure.height)
              .put("pageX", measure.x)
              .put("pageY", measure.y);
        }
        return root.put("value", value);
      }
      return root.put("reason", reason);
    }
  }

  /**
   * Snapshot of what is on screen for one owner generation and projection revision; targets and
   * views are keyed by node identity.
   */
  static final class Visible {
    final String ownerScope;
    final int ownerGeneration;
    final int projectionRevision;
    final String projectionIdentity;
    final int layoutRevision;
    final String layoutIdentity;
    final double density;
    final Map<String, Target> targets;
    final Map<String, View> views;

    Visible(OwnerSession.StartReceipt owner, int revision, ProjectionHost.Pending pending,
        ProjectionHost.Materialized materialized) {
      ownerScope = owner.ownerScopeId;
      ownerGeneration = owner.ownerGeneration;
      projectionRevision = revision;
      projectionIdentity = pending.projectionIdentity;
      layoutRevision = pending.transactionRevision;
      layoutIdentity = pending.layoutPlanIdentity;
      density = pending.density;
      targets = pending.hostCommandTargets;
      views = materialized.views;
    }

    List<Token> tokens() {
      ArrayList<Token> result = new ArrayList<>();
      // Identities are sorted so the token list comes out in the same order on every call,
      // whatever the map's iteration order.
      ArrayList<String> identities = new ArrayList<>(targets.keySet());
      Collections.sort(identities);
      for (String identity : identities) {
        // Targets without a materialized view get no token, since execute would cancel such a
        // command as unmounted.
        if (views.containsKey(identity)) {
          result.add(token(identity));
        }
      }
      return Collections.unmodifiableList(result);
    }

    Result execute(Context context, Request request) {
      // Staleness is checked before the deadline, so a token from an old layout reports stale even
      // when its deadline has also passed.
      String stale = staleReason(request.token);
      if (stale != null) {
        return request.stale(stale);
      }
      // Example: with nanoTime at 5_000_000_000 the clock reads 5000 ms, and a deadline of exactly
      // 5000 is already cancelled.
      if (request.deadlineMonotonicMs <= System.nanoTime() / 1_000_000d) {
        return request.cancelled("deadline");
      }
      // The target is looked up by mountIdentity and the view by nodeIdentity; staleReason has
      // already required the two to be equal.
      Target target = targets.get(request.token.mountIdentity);
      View view = views.get(request.token.nodeIdentity);
      if (target == null || view == null) {
        return request.cancelled("unmounted");
      }
      try {
        switch (request.type) {
          case "measure":
            // Example for the non-surface case: with density 2.0, a target 300 px wide at x 40
            // reports width 150 and x 20.
            if (target.kind.equals("surface")) {
              return request.rejected("unsupported-command");
            }
            return new Result(request, "completed", null, new MeasureValue(
                target.x / density,
                target.y / density,
                target.width / density,
                target.height / density));
          case "focus":
            if (!(view instanceof EditText)) {
              return request.rejected("unsupported-command");
            }
            // hasFocus short-circuits, so a field that already holds focus does not call
            // requestFocus again.
            if (!view.hasFocus() && !view.requestFocus()) {
              return request.rejected("platform-failure");
            }
            InputMethodManager focusInput = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The boolean returned by showSoftInput is not checked, so the command completes even
            // if no keyboard appears.
            focusInput.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            return new Result(request, "completed", null, null);
          case "blur":
            if (!(view instanceof EditText)) {
              return request.rejected("unsupported-command");
            }
            view.clearFocus();
            InputMethodManager blurInput = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
            blurInput.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return new Result(request, "completed", null, null);
          case "scroll-to": {
            if (!(view instanceof ScrollView) && !(view instanceof HorizontalScrollView)) {
              return request.rejected("unsupported-command");
            }
            // Converts the requested coordinates to pixels: 10.3 at density 2.625 gives 27.0375,
            // which rounds to 27.
            int x = Math.round((float) (request.x * density));
            int y = Math.round((float) (request.y * density));
            // HorizontalScrollView is tested first; a horizontal view moves only on x and a
            // vertical view only on y, and the other coordinate is ignored.
            if (view instanceof HorizontalScrollView) {
              HorizontalScrollView horizontal = (HorizontalScrollView) view;
              if (request.animated) {
                horizontal.smoothScrollTo(x, 0);
              } else {
                horizontal.scrollTo(x, 0);
              }
            } else {
              ScrollView vertical = (ScrollView) view;
              if (request.animated) {
                vertical.smoothScrollTo(0, y);
              } else {
                vertical.scrollTo(0, y);
              }
            }
            return new Result(request, "completed", null, null);
          }
          case "scroll-to-end":
            if (!(view instanceof ScrollView) && !(view instanceof HorizontalScrollView)) {
              return request.rejected("unsupported-command");
            }
            if (view instanceof HorizontalScrollView) {
              HorizontalScrollView horizontal = (HorizontalScrollView) view;
              // The target offset is the first child's full width, or 0 when there is no child.
              int x = horizontal.getChildCount() == 0 ? 0 : horizontal.getChildAt(0).getWidth();
              if (request.animated) {
                horizontal.smoothScrollTo(x, 0);
              } else {
                horizontal.scrollTo(x, 0);
              }
            } else {
              ScrollView vertical = (ScrollView) view;
              // The vertical case is the same, using the first child's height as the target
              // offset.
              int y = vertical.getChildCount() == 0 ? 0 : vertical.getChildAt(0).getHeight();
              if (request.animated) {
                vertical.smoothScrollTo(0, y);
              } else {
                vertical.scrollTo(0, y);
              }
            }
            return new Result(request, "completed", null, null);
          // Any type outside the five handled above is rejected rather than thrown.
          default:
            return request.rejected("unsupported-command");
        }
      } catch (RuntimeException ignored) {
        return request.rejected("platform-failure");
      }
    }

    private Token token(String nodeIdentity) {
      // The node identity is passed as both mount and node identity, which is the equality
      // staleReason checks.
      return new Token(ownerScope, ownerGeneration, projectionRevision,
          projectionIdentity, layoutRevision, layoutIdentity,
          nodeIdentity, nodeIdentity);
    }

    /**
     * Checks run from owner down to node and the first mismatch wins; a token with the right owner
     * but an old projection revision reports projection, even if its layout also differs.
     */
    private String staleReason(Token token) {
      if (!ownerScope.equals(token.ownerScope)) {
        return "owner-scope";
      }
      if (ownerGeneration != token.ownerGeneration) {
        return "owner-generation";
      }
      if (projectionRevision != token.projectionRevision
          || !projectionIdentity.equals(token.projectionIdentity)) {
        return "projection";
      }
      if (layoutRevision != token.layoutRevision || !layoutIdentity.equals(token.layoutIdentity)) {
        return "layout";
      }
      if (!token.mountIdentity.equals(token.nodeIdentity)) {
        return "node";
      }
      return null;
    }
  }

  private static String identity(String value, String field) {
    // Identity strings must be 1 to 256 characters long; null, empty and longer values all throw.
    require(value != null && !value.isEmpty() && value.length() <= 256,
        "OVXN host command " + field + " is invalid");
    return value;
  }

  private static int exactInt(JSONObject root, String field) throws JSONException {
    long value = exactLong(root, field);
    // Because exactLong already rules out negatives, only the upper bound needs checking before
    // the narrowing cast.
    require(value <= Integer.MAX_VALUE, "OVXN host command integer is invalid");
    return (int) value;
  }

  private static long exactLong(JSONObject root, String field) throws JSONException {
    Object raw = root.get(field);
    require(raw instanceof Number, "OVXN host command integer is invalid");
    // Any JSON number is accepted and tested through its double value: 3.0 yields 3, while 3.5,
    // -1, NaN and values above 2^53−1 throw.
    double value = ((Number) raw).doubleValue();
    require(Double.isFinite(value) && value >= 0d && value <= SAFE_INTEGER_LIMIT
        && value == Math.rint(value), "OVXN host command integer is invalid");
    return (long) value;
  }

  private static double finite(JSONObject root, String field) throws JSONException {
    Object raw = root.get(field);
    // A numeric string such as "5" is rejected, because only Number instances pass this check.
    require(raw instanceof Number, "OVXN host command number is invalid");
    double value = ((Number) raw).doubleValue();
    require(Double.isFinite(value), "OVXN host command number is invalid");
    return value;
  }

  private static double coordinate(JSONObject root, String field) throws JSONException {
    double value = finite(root, field);
    require(Math.abs(value) <= COORDINATE_LIMIT,
        "OVXN host command coordinate is invalid");
    return value;
  }

  private static void exact(JSONObject root, String... fields) {
    // The length check rejects extra keys, and the loop then confirms that each listed key is
    // present.
    require(root.length() == fields.length, "OVXN host command object is not exact");
    for (String field : fields) {
      require(root.has(field), "OVXN host command field is missing");
    }
  }

  /**
   * Every validation failure in this class goes through this method and surfaces as an
   * IllegalStateException carrying the given message.
   */
  private static void require(boolean ok, String reason) {
    if (!ok) {
      throw new IllegalStateException(reason);
    }
  }

  /**
   * The private constructor leaves the class as a holder for static parsing and nested types.
   */
  private HostCommand() {}
}
