/*
 * Hosts a UI projected by an owner session that runs on its own handler thread. Startup resolves
 * the program input and starts the owner there. The main thread then asks for a projection
 * whenever device facts change. Plans are built on the owner thread and materialized and committed
 * on the main thread, where planRevision drops stale work. Input events pass through a
 * ProjectionSession queue to the owner, and each result patches, re-projects or simply drains the
 * queue. Frames come from native views or from a SurfaceView driven by Choreographer. Failures
 * funnel to the main thread, and teardown closes the owner within a deadline.
 */
package dev.brimevik.shell;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Choreographer;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * notifyDevPage broadcasts the READY, FAILED and CLOSED actions. The receiver built in
   * installDevReloadReceiver listens only for the RELOAD, RETIRE and OVERLAY actions.
   */
  static final String ACTION_DEV_PAGE_READY = "dev.brimevik.shell.action.DEV_PAGE_READY";
  static final String ACTION_DEV_PAGE_FAILED = "dev.brimevik.shell.action.DEV_PAGE_FAILED";
  static final String ACTION_DEV_PAGE_CLOSED = "dev.brimevik.shell.action.DEV_PAGE_CLOSED";
  static final String ACTION_DEV_RELOAD = "dev.brimevik.shell.action.DEV_RELOAD";
  static final String ACTION_DEV_RETIRE = "dev.brimevik.shell.action.DEV_RETIRE";
  static final String ACTION_DEV_OVERLAY = "dev.brimevik.shell.action.DEV_OVERLAY";
  /**
   * The session and page ids travel in both directions. A received broadcast acts only when both
   * ids match the ones this activity was launched with.
   */
  static final String EXTRA_DEV_SESSION_ID = "dev.brimevik.shell.devSessionId";
  static final String EXTRA_DEV_PAGE_ID = "dev.brimevik.shell.devPageId";
  static final String EXTRA_DEV_REVISION = "dev.brimevik.shell.devRevision";
  static final String EXTRA_DEV_UPDATE_ID = "dev.brimevik.shell.devUpdateId";
  static final String EXTRA_DEV_MESSAGE = "dev.brimevik.shell.devMessage";
  /**
   * navigationTitle reads the title extra, and a non-null title turns on the navigation chrome.
   * recordActivityTrace reads the trace request id and returns it with the sample and a timestamp
   * through setResult.
   */
  public static final String EXTRA_NAVIGATION_TITLE = "dev.brimevik.shell.navigationTitle";
  public static final String EXTRA_TRACE_FIRST_FRAME_NANOS = "dev.brimevik.shell.traceFirstFrameNanos";
  public static final String EXTRA_TRACE_REQUEST_ID = "dev.brimevik.shell.traceRequestId";
  public static final String EXTRA_TRACE_SAMPLE = "dev.brimevik.shell.traceSample";

  private static final String TAG = "OVXN";
  /**
   * onDestroy starts a teardown deadline that poisons the owner if the owner thread has not
   * finished by then. While waiting, completeOwnerTeardown re-checks every
   * OWNER_THREAD_POLL_MILLIS. Surface detaches have their own deadline.
   */
  private static final long OWNER_TEARDOWN_TIMEOUT_MILLIS = 5_000L;
  private static final long OWNER_THREAD_POLL_MILLIS = 10L;
  private static final long SURFACE_DETACH_TIMEOUT_MILLIS = 5_000L;
  /**
   * The counters are static, so their values keep rising across activity instances. After
   * recreate(), list window events stamped with the old owner generation no longer equal
   * ownerGeneration and are refused.
   */
  private static final AtomicInteger NEXT_GENERATION = new AtomicInteger();
  private static final AtomicInteger NEXT_SURFACE_GENERATION = new AtomicInteger();

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final OwnerSession owner = new OwnerSession();
  /**
   * onDestroy cancels this token, and the owner-start task checks it once owner.start returns.
   */
  private final RemoteCandidateStore.Cancellation remoteCancellation =
      new RemoteCandidateStore.Cancellation();

  /**
   * ownerThread and ownerHandler stay null if the remote source fails to parse in onCreate. Every
   * path that posts to the owner checks for null or handles a rejected post.
   */
  private HandlerThread ownerThread;
  private Handler ownerHandler;
  private volatile int ownerGeneration;
  private boolean destroyed;
  /**
   * planRevision only grows, through reserveProjection, commitPatch and onDestroy. Plans, surface
   * detaches and native observers that carry an older revision are ignored.
   */
  private int planRevision;
  /**
   * This flag is true from reserveProjection until commitPending or detachSurfaceCallback. While
   * it is set, commitPatch refuses patches, so a patch cannot race a full projection.
   */
  private boolean projectionInFlight;

  private ProjectionHost.DeviceFacts facts;
  private ProjectionHost.Pending activePending;
  /**
   * pendingInputFocus is the focus snapshot carried across re-projections; resolveInputFocus
   * merges it with what is captured. activeInputFocus is the focus captured right after the last
   * commit.
   */
  private ProjectionHost.InputFocus pendingInputFocus;
  private ProjectionHost.Materialized activeViews;
  private ProjectionHost.InputFocus activeInputFocus;
  private SurfaceCallback activeSurfaceCallback;
  private NativeFrameObserver activeNativeFrameObserver;
  private HostCommand.Visible activeHostCommands;
  private FrameLayout activityRoot;
  private TextView devOverlay;
  /**
   * ownerReceipt is written on the main thread and read on the owner thread in startEvent, hence
   * volatile. terminalFailure keeps the first error and attaches later ones as suppressed.
   */
  private volatile OwnerSession.StartReceipt ownerReceipt;
  private volatile Throwable terminalFailure;
  /**
   * ownerPoisoned is set when a queue refuses a post or a deadline expires. After that,
   * projections, patches and surface work all stop.
   */
  private volatile boolean ownerPoisoned;
  private AndroidTrace startupTrace;
  private String observedFrameIdentity;
  private int observedSurfaceGeneration;
  private boolean insetsReady;
  private InteractionHost interactionHost;
  private ListWindowHost listWindowHost;
  /**
   * Tracks the visible head, admits and queues events, and hands out terminal receipts that
   * drainEventReceipts counts.
   */
  private final ProjectionSession projectionSession = new ProjectionSession(32);
  private final OwnerTerminal terminal = new OwnerTerminal();
  private String deliveryReceiptForInstrumentation;
  /**
   * pendingHostCommands limits in-flight host commands to 64. lastHostCommandSequence enforces
   * strictly increasing request sequences, and -1 lets sequence 0 through.
   */
  private final AtomicInteger pendingHostCommands = new AtomicInteger();
  /**
   * Coalesces live resource requests so at most one projection request is posted to the main queue
   * at a time.
   */
  private final AtomicBoolean liveResourceProjectionPosted = new AtomicBoolean();
  private volatile int requestedHostCommandCount;
  private volatile int completedHostCommandCount;
  private long lastHostCommandSequence = -1L;
  private volatile String lastHostCommandTerminal = "none";
  private Runnable terminalDeadline;
  private RemoteCandidateStore.Source remoteSource;
  private String devSessionId;
  private String devPageId;
  private String devRevision;
  private String devUpdateId;
  /**
   * A provisional dev launch starts invisible and becomes visible only in notifyDevReady. The two
   * sent flags make the ready and failure notices one-shot and mutually exclusive.
   */
  private boolean devAtomicCandidate;
  private boolean devReadySent;
  private boolean devFailureSent;
  private BroadcastReceiver devReloadReceiver;
  private static final int NAVIGATION_BAR_HEIGHT_DP = 56;
  private static final int ZINC_950 = Color.rgb(9, 9, 11);
  private static final int ZINC_200 = Color.rgb(228, 228, 231);
  private FrameLayout navigationChrome;
  private LinearLayout navigationToolbar;
  private FrameLayout viewport;
  private FpsOverlayView fpsOverlay;
  /**
   * These are the latest stable system-bar and cutout insets in pixels. applyInsets writes them;
   * the chrome, the FPS overlay and the device facts read them.
   */
  private int insetTop;
  private int insetRight;
  private int insetBottom;
  private int insetLeft;
  /**
   * These counters are fed only by drainEventReceipts and commitPatch and are read through the
   * instrumentation accessors.
   */
  private int completedEventCount;
  private int committedPatchCount;
  private int coalescedEventCount;
  private int rejectedEventCount;
  private long lastEventOrdinal;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The startup trace reports through recordActivityTrace. It serves the first projection
    // request, which runs while activePending is still null.
    startupTrace = new AndroidTrace("startup", this::recordActivityTrace);
    String navigationTitle = navigationTitle();
    // Light status bar handling is applied only when a navigation title exists, because only then
    // is a white bar drawn under the status bar.
    configureEdgeToEdge(navigationTitle != null);
    activityRoot = new FrameLayout(this);
    activityRoot.setBackgroundColor(Color.BLACK);
    viewport = new FrameLayout(this);
    viewport.setBackgroundColor(Color.BLACK);
    if (navigationTitle != null) {
      navigationChrome = createNavigationChrome(navigationTitle);
    }
    fpsOverlay = new FpsOverlayView(this);
    interactionHost =
        new InteractionHost(
            mainHandler,
            this::dispatchInteractionEvent,
            ViewConfiguration.get(this).getScaledTouchSlop(),
            getResources().getDisplayMetrics().density);
    listWindowHost = new ListWindowHost(this::dispatchListWindowEvent);
    ViewGroup.LayoutParams viewportLayout =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // This initial margin ignores insets. updateNavigationInsets later raises it to insetTop plus
    // the bar height once insets arrive.
    if (navigationChrome != null) {
      ((FrameLayout.LayoutParams) viewportLayout).topMargin = dp(NAVIGATION_BAR_HEIGHT_DP);
    }
    activityRoot.addView(viewport, viewportLayout);
    if (navigationChrome != null) {
      ViewGroup.LayoutParams navigationLayout =
          new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              dp(NAVIGATION_BAR_HEIGHT_DP),
              Gravity.TOP);
      activityRoot.addView(navigationChrome, navigationLayout);
    }
    FrameLayout.LayoutParams fpsLayout =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.END | Gravity.BOTTOM);
    fpsLayout.rightMargin = dp(12);
    fpsLayout.bottomMargin = dp(12);
    activityRoot.addView(fpsOverlay, fpsLayout);
    // Both the session id extra and the provisional flag are needed. Without a session id, a
    // provisional source never hides the activity.
    devAtomicCandidate =
        getIntent().hasExtra(EXTRA_DEV_SESSION_ID)
            && getIntent().getBooleanExtra("dev.brimevik.shell.remoteProvisional", false);
    // The activity stays fully transparent and alpha 0 until notifyDevReady restores the black
    // backgrounds and alpha 1.
    if (devAtomicCandidate) {
      activityRoot.setBackgroundColor(Color.TRANSPARENT);
      viewport.setBackgroundColor(Color.TRANSPARENT);
      activityRoot.setAlpha(0f);
    }
    setContentView(activityRoot);
    // This must run after setContentView, because the decor view's insets controller is read here.
    if (navigationChrome != null) configureNavigationSystemBars();

    // insetsReady gates updateFacts, so no device facts are published before the first insets
    // pass. The insets are returned unconsumed.
    viewport.setOnApplyWindowInsetsListener(
        (view, insets) -> {
          applyInsets(insets);
          insetsReady = true;
          updateFacts();
          return insets;
        });
    // Layout changes fire often, but updateFacts only requests a projection when sameFacts reports
    // a real change.
    viewport.addOnLayoutChangeListener(
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            updateFacts());
    viewport.requestApplyInsets();
    installDevReloadReceiver();

    // On a parse failure the method returns before the owner thread exists. onDestroy then
    // completes teardown immediately with no owner work.
    try {
      remoteSource = RemoteCandidateStore.parse(getIntent());
    } catch (Throwable error) {
      reportFailure("remote-source", error);
      return;
    }
    ownerThread = new HandlerThread("ovxn-owner");
    ownerThread.start();
    ownerHandler = new Handler(ownerThread.getLooper());
    // The sink is bound before start, so host commands issued during owner.start already reach
    // submitHostCommand.
    owner.bindHostCommandSink(this::submitHostCommand);
    final int generation = NEXT_GENERATION.incrementAndGet();
    ownerGeneration = generation;
    // Resolving the input may block, so it runs on the owner thread. The owner is then started
    // inside beginOwnerStart/finishOwnerStart, and check() runs afterwards. Any throwable in this
    // chain becomes an owner-start failure.
    if (!ownerHandler.post(
        () -> {
          OwnerSession.StartReceipt receipt = null;
          try {
            long resolveTicket = startupTrace.startSpan();
            OwnerSession.ProgramInput input =
                RemoteCandidateStore.resolve(
                    getApplicationContext(), remoteSource, remoteCancellation);
            startupTrace.endSpan("owner.resolve", resolveTicket);
            owner.bindLiveResourceAdapter(
                new AndroidLiveResourceHost(
                    getApplicationContext(),
                    owner,
                    ownerHandler,
                    this::requestLiveResourceProjection));
            remoteCancellation.beginOwnerStart();
            try {
              receipt =
                  owner.start(
                      getApplicationContext(),
                      generation,
                      input,
                      startupTrace,
                      devAtomicCandidate);
            } finally {
              remoteCancellation.finishOwnerStart();
            }
            remoteCancellation.check();
            if (receipt.deliveryReceipt != null) {
              Log.i(
                  TAG,
                  "OVXN_REMOTE_RECEIPT:"
                      + CapabilityHost.canonical(receipt.deliveryReceipt, false));
            }
            // The receipt text is computed on the owner thread so the main thread only stores
            // strings and references.
            final OwnerSession.StartReceipt committed = receipt;
            final String committedReceiptText =
                receipt.deliveryReceipt == null
                    ? null
                    : CapabilityHost.canonical(receipt.deliveryReceipt, false);
            // The receipt is dropped if the activity was destroyed meanwhile. Otherwise it is
            // published, and requestProjection proceeds once facts are also known; whichever
            // arrives second triggers the first plan.
            mainHandler.post(
                () -> {
                  if (destroyed) return;
                  ownerReceipt = committed;
                  deliveryReceiptForInstrumentation = committedReceiptText;
                  requestProjection();
                });
          } catch (Throwable error) {
            reportFailure("owner-start", error);
          }
        })) {
      // A false return from post means the owner looper is no longer taking work, so the owner is
      // poisoned instead of waiting forever.
      poisonOwner(
          "owner-start", new IllegalStateException("OVXN owner queue rejected start"));
    }
  }

  private void configureEdgeToEdge(boolean navigationVisible) {
    // From API 30 the decor is told not to fit system windows. Earlier versions get the same
    // full-bleed layout through the legacy layout flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      if (navigationVisible) getWindow().setStatusBarColor(Color.TRANSPARENT);
    } else {
      int visibility =
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
      if (navigationVisible) {
        visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().setStatusBarColor(Color.TRANSPARENT);
      }
      getWindow().getDecorView().setSystemUiVisibility(visibility);
    }
  }

  /**
   * The receiver exists only on debuggable builds whose session and page ids are lowercase
   * alphanumeric with inner hyphens, at most 64 characters: "page-1" passes, while "Page" or "-x"
   * makes the method return early.
   */
  private void installDevReloadReceiver() {
    String sessionId = getIntent().getStringExtra(EXTRA_DEV_SESSION_ID);
    String pageId = getIntent().getStringExtra(EXTRA_DEV_PAGE_ID);
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0
        || sessionId == null
        || !sessionId.matches("^[a-z0-9][a-z0-9-]{0,63}$")
        || pageId == null
        || !pageId.matches("^[a-z0-9][a-z0-9-]{0,63}$")) {
      return;
    }
    devSessionId = sessionId;
    devPageId = pageId;
    startupTrace.bindPageId(pageId);
    devRevision = getIntent().getStringExtra(EXTRA_DEV_REVISION);
    devUpdateId = getIntent().getStringExtra(EXTRA_DEV_UPDATE_ID);
    devReloadReceiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            // Broadcasts for a different session or page, or arriving after destroy, are ignored.
            // RELOAD recreates the activity, and the new instance takes a fresh owner generation.
            if (!sessionId.equals(intent.getStringExtra(EXTRA_DEV_SESSION_ID))
                || !pageId.equals(intent.getStringExtra(EXTRA_DEV_PAGE_ID)) || destroyed) return;
            String action = intent.getAction();
            if (ACTION_DEV_RELOAD.equals(action)) recreate();
            else if (ACTION_DEV_RETIRE.equals(action)) finish();
            else if (ACTION_DEV_OVERLAY.equals(action))
              showDevOverlay(intent.getStringExtra(EXTRA_DEV_MESSAGE));
          }
        };
    IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_DEV_RELOAD);
    filter.addAction(ACTION_DEV_RETIRE);
    filter.addAction(ACTION_DEV_OVERLAY);
    // Senders must hold this package-scoped permission. From API 33 the receiver is also
    // registered as not exported.
    String permission = getPackageName() + ".permission.LAUNCH_REMOTE";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(devReloadReceiver, filter, permission, null, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(devReloadReceiver, filter, permission, null);
  }

  /**
   * A null or empty message hides the overlay. The TextView is created once and reused, sits at
   * the bottom with 16dp margins and is raised above the viewport and FPS overlay.
   */
  private void showDevOverlay(String message) {
    if (message == null || message.isEmpty()) {
      if (devOverlay != null) devOverlay.setVisibility(View.GONE);
      return;
    }
    if (devOverlay == null) {
      devOverlay = new TextView(this);
      devOverlay.setTextColor(Color.WHITE);
      devOverlay.setTextSize(13f);
      devOverlay.setPadding(dp(14), dp(10), dp(14), dp(10));
      GradientDrawable background = new GradientDrawable();
      background.setColor(Color.rgb(127, 29, 29));
      background.setCornerRadius(dp(8));
      devOverlay.setBackground(background);
      FrameLayout.LayoutParams layout =
          new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT,
              Gravity.BOTTOM);
      int margin = dp(16);
      layout.setMargins(margin, margin, margin, margin);
      activityRoot.addView(devOverlay, layout);
    }
    // Line breaks are flattened and the text is cut to 512 characters. A 600-character message
    // therefore shows only its first 512.
    String bounded = message.replace('\n', ' ').replace('\r', ' ').trim();
    devOverlay.setText(bounded.length() > 512 ? bounded.substring(0, 512) : bounded);
    devOverlay.setVisibility(View.VISIBLE);
    devOverlay.bringToFront();
  }

  /**
   * Outside a dev session this does nothing. The intent is limited to this package and permission,
   * and it echoes the revision and update ids when present so the receiver can match the launch.
   */
  private void notifyDevPage(String action, String message) {
    if (devSessionId == null) return;
    Intent event =
        new Intent(action)
            .setPackage(getPackageName())
            .putExtra(EXTRA_DEV_SESSION_ID, devSessionId)
            .putExtra(EXTRA_DEV_PAGE_ID, devPageId);
    if (devRevision != null) event.putExtra(EXTRA_DEV_REVISION, devRevision);
    if (devUpdateId != null) event.putExtra(EXTRA_DEV_UPDATE_ID, devUpdateId);
    if (message != null && !message.isEmpty()) event.putExtra(EXTRA_DEV_MESSAGE, message);
    sendBroadcast(event, getPackageName() + ".permission.LAUNCH_REMOTE");
  }

  /**
   * Both renderers call this when a frame completes. The provisional remote candidate is committed
   * first; if that fails, the failure path sends FAILED instead and devReadySent stays false.
   */
  private void notifyDevReady() {
    if (devReadySent || devFailureSent) return;
    try {
      if (remoteSource != null && remoteSource.provisional)
        RemoteCandidateStore.commitProvisional(getApplicationContext(), remoteSource);
    } catch (Throwable error) {
      reportFailure("remote-candidate-commit", error);
      return;
    }
    devReadySent = true;
    if (!devAtomicCandidate) {
      notifyDevPage(ACTION_DEV_PAGE_READY, null);
      return;
    }
    // An atomic candidate is revealed first. READY is deferred to the next animation frame and
    // skipped if the activity was destroyed or a failure was reported meanwhile.
    activityRoot.setBackgroundColor(Color.BLACK);
    viewport.setBackgroundColor(Color.BLACK);
    activityRoot.setAlpha(1f);
    activityRoot.postOnAnimation(
        () -> {
          if (!destroyed && !devFailureSent) notifyDevPage(ACTION_DEV_PAGE_READY, null);
        });
  }

  private void configureNavigationSystemBars() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
    WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
    if (controller != null) {
      controller.setSystemBarsAppearance(
          WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
          WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
  }

  /**
   * Returns null for a missing or blank title, which disables the chrome. Line breaks become
   * spaces, and the title is capped at 120 characters.
   */
  private String navigationTitle() {
    String raw = getIntent().getStringExtra(EXTRA_NAVIGATION_TITLE);
    if (raw == null) return null;
    String title = raw.replace('\n', ' ').replace('\r', ' ').trim();
    if (title.isEmpty()) return null;
    return title.length() <= 120 ? title : title.substring(0, 120);
  }

  /**
   * The toolbar is pinned to the bottom of the chrome, so when updateNavigationInsets grows the
   * chrome by insetTop, the extra space appears above the buttons. The back button finishes the
   * activity.
   */
  private FrameLayout createNavigationChrome(String title) {
    FrameLayout chrome = new FrameLayout(this);
    chrome.setBackgroundColor(Color.WHITE);
    chrome.setContentDescription("OVXN application navigation");

    navigationToolbar = new LinearLayout(this);
    navigationToolbar.setGravity(Gravity.CENTER_VERTICAL);
    navigationToolbar.setOrientation(LinearLayout.HORIZONTAL);

    TextView back = new TextView(this);
    back.setText("←");
    back.setTextColor(ZINC_950);
    back.setTextSize(22f);
    back.setGravity(Gravity.CENTER);
    back.setClickable(true);
    back.setFocusable(true);
    back.setContentDescription("Navigate back");
    GradientDrawable backSurface = new GradientDrawable();
    backSurface.setColor(Color.WHITE);
    backSurface.setStroke(dp(1), ZINC_200);
    backSurface.setCornerRadius(dp(9));
    back.setBackground(backSurface);
    back.setOnClickListener(ignored -> finish());
    navigationToolbar.addView(
        back, new LinearLayout.LayoutParams(dp(44), dp(44)));

    TextView heading = new TextView(this);
    heading.setText(title);
    heading.setTextColor(ZINC_950);
    heading.setTextSize(17f);
    heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    heading.setSingleLine(true);
    heading.setEllipsize(TextUtils.TruncateAt.END);
    heading.setAccessibilityHeading(true);
    // Width 0 with weight 1 lets the heading take whatever space the 44dp back button leaves, with
    // an ellipsis on overflow.
    LinearLayout.LayoutParams headingLayout =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    headingLayout.leftMargin = dp(12);
    navigationToolbar.addView(heading, headingLayout);

    FrameLayout.LayoutParams toolbarLayout =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(NAVIGATION_BAR_HEIGHT_DP),
            Gravity.BOTTOM);
    chrome.addView(navigationToolbar, toolbarLayout);

    View separator = new View(this);
    separator.setBackgroundColor(ZINC_200);
    chrome.addView(
        separator,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(1), Gravity.BOTTOM));
    // At this point navigationChrome is not yet assigned, so this call returns early. The real
    // sizing happens in applyInsets.
    updateNavigationInsets();
    return chrome;
  }

  /**
   * From API 30 the insets ignore bar visibility, so hiding the bars does not shift the layout.
   * Before that, stable insets are widened to the cutout's safe insets: a stable top of 24 with a
   * safe top of 32 gives 32.
   */
  private void applyInsets(WindowInsets insets) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Insets stable =
          insets.getInsetsIgnoringVisibility(
              WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      insetTop = stable.top;
      insetRight = stable.right;
      insetBottom = stable.bottom;
      insetLeft = stable.left;
    } else {
      insetTop = insets.getStableInsetTop();
      insetRight = insets.getStableInsetRight();
      insetBottom = insets.getStableInsetBottom();
      insetLeft = insets.getStableInsetLeft();
      DisplayCutout cutout = insets.getDisplayCutout();
      if (cutout != null) {
        insetTop = Math.max(insetTop, cutout.getSafeInsetTop());
        insetRight = Math.max(insetRight, cutout.getSafeInsetRight());
        insetBottom = Math.max(insetBottom, cutout.getSafeInsetBottom());
        insetLeft = Math.max(insetLeft, cutout.getSafeInsetLeft());
      }
    }
    updateNavigationInsets();
    updateFpsInsets();
  }

  /**
   * The chrome height is insetTop plus 56dp. At density 2.0 with insetTop 48, that is 48 + 112 =
   * 160px, and the viewport's top margin matches so content starts below the bar.
   */
  private void updateNavigationInsets() {
    if (navigationChrome == null || navigationToolbar == null || viewport == null) return;
    int chromeHeight = insetTop + dp(NAVIGATION_BAR_HEIGHT_DP);
    FrameLayout.LayoutParams navigationLayout =
        (FrameLayout.LayoutParams) navigationChrome.getLayoutParams();
    if (navigationLayout != null) {
      navigationLayout.height = chromeHeight;
      navigationChrome.setLayoutParams(navigationLayout);
    }
    navigationToolbar.setPadding(insetLeft + dp(12), 0, insetRight + dp(16), 0);

    FrameLayout.LayoutParams viewportLayout = (FrameLayout.LayoutParams) viewport.getLayoutParams();
    if (viewportLayout != null) {
      viewportLayout.topMargin = chromeHeight;
      viewport.setLayoutParams(viewportLayout);
    }
  }

  /**
   * The overlay keeps 12dp clear of the right and bottom insets. Its layout params exist because
   * onCreate adds it before any insets pass.
   */
  private void updateFpsInsets() {
    if (fpsOverlay == null) return;
    FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) fpsOverlay.getLayoutParams();
    int margin = dp(12);
    layout.rightMargin = margin + insetRight;
    layout.bottomMargin = margin + insetBottom;
    fpsOverlay.setLayoutParams(layout);
  }

  /**
   * Rounds to the nearest pixel: 56dp at density 2.75 is 154px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Nothing is published until insets have arrived and the viewport has a non-zero size. The
   * typeface identity joins the build fingerprint and locale tags and is capped at 256 characters.
   */
  private void updateFacts() {
    if (destroyed || !insetsReady || viewport.getWidth() <= 0 || viewport.getHeight() <= 0) return;
    String typeface =
        "android-sans-serif:"
            + Build.FINGERPRINT
            + ":"
            + getResources().getConfiguration().getLocales().toLanguageTags();
    if (typeface.length() > 256) typeface = typeface.substring(0, 256);
    // The top inset is reported as 0 when the chrome exists, because the chrome already absorbs it
    // through the viewport's top margin.
    ProjectionHost.DeviceFacts next =
        new ProjectionHost.DeviceFacts(
            viewport.getWidth(),
            viewport.getHeight(),
            navigationChrome == null ? insetTop : 0,
            insetRight,
            insetBottom,
            insetLeft,
            getResources().getDisplayMetrics().density,
            getResources().getConfiguration().fontScale,
            typeface);
    if (sameFacts(facts, next)) return;
    facts = next;
    requestProjection();
  }

  /**
   * A null left side yields false, so the first facts always publish. Doubles are compared with
   * Double.compare, so identical values match exactly.
   */
  private static boolean sameFacts(
      ProjectionHost.DeviceFacts left, ProjectionHost.DeviceFacts right) {
    return left != null
        && left.width == right.width
        && left.height == right.height
        && left.insetTop == right.insetTop
        && left.insetRight == right.insetRight
        && left.insetBottom == right.insetBottom
        && left.insetLeft == right.insetLeft
        && Double.compare(left.density, right.density) == 0
        && Double.compare(left.fontScale, right.fontScale) == 0
        && left.typefaceIdentity.equals(right.typefaceIdentity);
  }

  /**
   * Only the first projection uses the startup trace. Once something is committed, each
   * device-fact change gets its own trace.
   */
  private void requestProjection() {
    requestProjection(activePending == null ? startupTrace : newTrace("device-facts"));
  }

  private AndroidTrace newTrace(String triggerKind) {
    AndroidTrace trace = new AndroidTrace(triggerKind, this::recordActivityTrace);
    if (devPageId != null) trace.bindPageId(devPageId);
    return trace;
  }

  private boolean startupTraceReported;

  /**
   * Only the first startup sample is reported, and only when the launch supplied a request id of 1
   * to 256 characters. The timestamp is the elapsed realtime at the moment of reporting.
   */
  private void recordActivityTrace(JSONObject sample) {
    if (startupTraceReported || !sample.optString("trigger").equals("startup")) return;
    String requestId = getIntent().getStringExtra(EXTRA_TRACE_REQUEST_ID);
    if (requestId == null || requestId.isEmpty() || requestId.length() > 256) return;
    startupTraceReported = true;
    setResult(
        RESULT_OK,
        new Intent()
            .putExtra(EXTRA_TRACE_REQUEST_ID, requestId)
            .putExtra(EXTRA_TRACE_SAMPLE, sample.toString())
            .putExtra(EXTRA_TRACE_FIRST_FRAME_NANOS, SystemClock.elapsedRealtimeNanos()));
  }

  /**
   * Both ownerReceipt and facts arrive asynchronously, so this returns until both exist. When
   * views are showing, focus is captured and frames are stopped before planning, but the old views
   * stay visible until commitPending.
   */
  private void requestProjection(AndroidTrace trace) {
    if (destroyed
        || ownerPoisoned
        || terminalFailure != null
        || ownerReceipt == null
        || facts == null) return;
    if (activeViews != null) {
      try {
        ProjectionHost.InputFocus focus = ProjectionHost.captureInputFocus(activeViews);
        pendingInputFocus = resolveInputFocus(pendingInputFocus, activeInputFocus, focus);
        quiesceSurfaceCallback();
      } catch (Throwable error) {
        reportFailure("projection-detach", error);
        return;
      }
    }
    int revision = reserveProjection();
    planProjection(revision, trace);
  }

  /**
   * May run off the main thread. compareAndSet folds a burst of calls into one posted request. The
   * flag is cleared before the request runs so later changes post again, and the null trace makes
   * planProjection discard runtime trace records.
   */
  private void requestLiveResourceProjection() {
    if (!liveResourceProjectionPosted.compareAndSet(false, true)) return;
    if (!mainHandler.post(
        () -> {
          liveResourceProjectionPosted.set(false);
          if (!destroyed) requestProjection(null);
        })) {
      liveResourceProjectionPosted.set(false);
      if (!destroyed) {
        poisonOwner(
            "live-resource-projection",
            new IllegalStateException("OVXN main queue rejected live resource projection"));
      }
    }
  }

  /**
   * Bumping planRevision supersedes any plan still in flight, since publishPending accepts only
   * the newest revision.
   */
  private int reserveProjection() {
    projectionInFlight = true;
    int revision = ++planRevision;
    projectionSession.requestProjection(revision);
    return revision;
  }

  /**
   * Facts and receipt are captured on the main thread before posting, so the owner thread plans
   * against a consistent pair even if either field changes meanwhile.
   */
  private void planProjection(int revision, AndroidTrace trace) {
    final ProjectionHost.DeviceFacts snapshot = facts;
    final OwnerSession.StartReceipt receipt = ownerReceipt;
    if (!ownerHandler.post(
        () -> {
          try {
            // Startup traces take the runtime's buffered records. With no trace the records are
            // drained anyway so they do not pile up.
            if (trace != null && trace.isStartup()) trace.appendRuntime(owner.drainTraceRecords());
            ProjectionHost.Pending next =
                ProjectionHost.planPending(owner, receipt, snapshot, revision, trace);
            if (trace == null) owner.drainTraceRecords();
            mainHandler.post(() -> publishPending(revision, next));
          } catch (Throwable error) {
            reportFailure("projection-pending", error);
          }
        })) {
      poisonOwner(
          "projection-pending", new IllegalStateException("OVXN owner queue rejected projection"));
    }
  }

  /**
   * Stale revisions are dropped. Focus is captured again because events may have moved it since
   * the request, and the views are materialized on the main thread.
   */
  private void publishPending(int revision, ProjectionHost.Pending pending) {
    if (destroyed || revision != planRevision) return;
    long ticket = pending.trace == null ? 0L : pending.trace.startSpan();
    ProjectionHost.Materialized materialized;
    try {
      if (activeViews != null) {
        ProjectionHost.InputFocus focus = ProjectionHost.captureInputFocus(activeViews);
        pendingInputFocus = resolveInputFocus(pendingInputFocus, activeInputFocus, focus);
      }
      materialized =
          ProjectionHost.materialize(this, pending, this::dispatchSemanticEvent);
      if (pending.trace != null) pending.trace.endSpan("android.materialize", ticket);
    } catch (Throwable error) {
      reportFailure("native-candidate", error);
      return;
    }
    long publishTicket = pending.trace == null ? 0L : pending.trace.startSpan();
    // An existing surface callback must first detach its owner attachment. The commit then runs as
    // that detach's continuation, or directly when no callback exists.
    SurfaceCallback previous = activeSurfaceCallback;
    if (previous != null) {
      previous.detachForCandidate(
          revision,
          () ->
              commitPending(
                  revision, pending, materialized, publishTicket, previous));
    } else {
      commitPending(revision, pending, materialized, publishTicket, null);
    }
  }

  private void commitPending(
      int revision,
      ProjectionHost.Pending pending,
      ProjectionHost.Materialized materialized,
      long publishTicket,
      SurfaceCallback previous) {
    // Revision and poison are checked again because commitPending can run after an asynchronous
    // detach. The previous callback must still be the active one for the commit to go ahead.
    if (destroyed || ownerPoisoned || revision != planRevision) return;
    if (previous != null) {
      if (activeSurfaceCallback != previous) return;
      previous.finishCandidateDetach();
      activeSurfaceCallback = null;
    }
    // Scroll positions are read from the old views before they are replaced and restored onto the
    // new ones after attachment.
    Map<String, ProjectionHost.ScrollPosition> scrollPositions =
        activeViews == null ? null : ProjectionHost.captureScrollPositions(activeViews);
    NativeFrameObserver previousNative = activeNativeFrameObserver;
    if (previousNative != null) previousNative.stop();
    activeNativeFrameObserver = null;
    activeInputFocus = null;
    interactionHost.publish(materialized.interaction);
    activePending = pending;
    activeViews = materialized;
    activeHostCommands = new HostCommand.Visible(ownerReceipt, revision, pending, materialized);
    fpsOverlay.setRendererLane(materialized.surface == null ? "native" : "impeller");
    viewport.removeAllViews();
    viewport.addView(materialized.root, materialized.root.getLayoutParams());
    if (scrollPositions != null) ProjectionHost.restoreScrollPositions(materialized, scrollPositions);
    if (pendingInputFocus != null) ProjectionHost.restoreInputFocus(materialized, pendingInputFocus);
    activeInputFocus = ProjectionHost.captureInputFocus(materialized);
    // A null surface selects native views, watched by NativeFrameObserver. Otherwise the
    // SurfaceView path renders through the owner, and its callback is added only after the root is
    // attached.
    if (materialized.surface == null) {
      NativeFrameObserver nativeFrames =
          new NativeFrameObserver(revision, pending, materialized);
      activeNativeFrameObserver = nativeFrames;
      nativeFrames.start();
      Log.i(TAG, "native projection ready identity=" + pending.projectionIdentity);
    } else {
      SurfaceCallback callback = new SurfaceCallback(pending, materialized);
      activeSurfaceCallback = callback;
      materialized.surface.getHolder().addCallback(callback);
    }
    // The session learns the new head before queued events drain, so staleness is judged against
    // the projection that is actually visible.
    projectionInFlight = false;
    projectionSession.publish(projectionHead(revision, pending));
    interactionHost.synchronizeFocusState();
    listWindowHost.publish(
        ownerGeneration,
        revision,
        pending.transactionRevision,
        materialized.listWindows);
    publishHostRefTokens(activeHostCommands.tokens());
    if (pending.trace != null) pending.trace.endSpan("android.publish", publishTicket);
    drainEventReceipts();
    drainQueuedEvents();
    // The focus snapshot is kept only while queued work may still need it.
    if (!projectionSession.hasPendingWork()) pendingInputFocus = null;
  }

  /**
   * Events from views of an older pending, or rejected by the plan, are dropped. DISPATCH starts
   * the work at once; any other non-rejected decision starts nothing here, and drainQueuedEvents
   * polls the session later.
   */
  private void dispatchSemanticEvent(
      ProjectionHost.Pending pending, ProjectionHost.PlatformEvent event) {
    if (destroyed
        || pending != activePending
        || !ProjectionHost.acceptsEvent(pending, event.nodeIdentity, event.type)) return;
    EventWork work = new EventWork(event.nodeIdentity, event.type, event, null, null, newTrace("semantic-event"));
    long ticket = work.trace.startSpan();
    ProjectionSession.Admission admission =
        projectionSession.admit(
            projectionSession.activeHead(),
            event.nodeIdentity,
            event.queueType(),
            work);
    work.trace.endSpan("android.event.admission", ticket);
    // queueStartedNanos holds the ticket of the queue-wait span, which startEvent closes when the
    // work leaves the queue.
    work.queueStartedNanos = work.trace.startSpan();
    drainEventReceipts();
    if (admission.decision == ProjectionSession.Decision.REJECTED) return;
    if (admission.decision == ProjectionSession.Decision.DISPATCH) {
      startEvent(pending, admission.event);
    }
  }

  /**
   * The return value tells InteractionHost whether the event was taken: true for DISPATCH and
   * every other decision except REJECTED. The recognizer's input timings are copied into the
   * trace.
   */
  private boolean dispatchInteractionEvent(InteractionHost.Event event) {
    ProjectionHost.Pending pending = activePending;
    if (destroyed
        || pending == null
        || !ProjectionHost.acceptsEvent(pending, event)) return false;
    EventWork work = new EventWork(event.nodeIdentity, event.type, null, event, null, newTrace("semantic-event"));
    work.trace.add("android.input.motion", event.inputMicros);
    work.trace.add("android.input.recognizer", event.recognizerMicros);
    long ticket = work.trace.startSpan();
    ProjectionSession.Admission admission =
        projectionSession.admit(
            projectionSession.activeHead(),
            event.nodeIdentity,
            event.queueType(),
            work);
    work.trace.endSpan("android.event.admission", ticket);
    work.queueStartedNanos = work.trace.startSpan();
    drainEventReceipts();
    if (admission.decision == ProjectionSession.Decision.DISPATCH) {
      startEvent(pending, admission.event);
    }
    return admission.decision != ProjectionSession.Decision.REJECTED;
  }

  /**
   * The owner generation comes from the request or else the receipt. An event from a previous
   * activity instance carries a different generation and is refused.
   */
  private boolean dispatchListWindowEvent(ListWindowHost.Event event) {
    ProjectionHost.Pending pending = activePending;
    int eventOwnerGeneration =
        event.request != null
            ? event.request.ownerGeneration
            : event.receipt.ownerGeneration;
    if (destroyed
        || pending == null
        || eventOwnerGeneration != ownerGeneration
        || !ProjectionHost.acceptsEvent(pending, event)) return false;
    EventWork work = new EventWork(event.nodeIdentity, event.type, null, null, event, newTrace("semantic-event"));
    long ticket = work.trace.startSpan();
    ProjectionSession.Admission admission =
        projectionSession.admit(
            projectionSession.activeHead(), event.nodeIdentity, event.queueType(), work);
    work.trace.endSpan("android.event.admission", ticket);
    work.queueStartedNanos = work.trace.startSpan();
    drainEventReceipts();
    if (admission.decision == ProjectionSession.Decision.DISPATCH) {
      startEvent(pending, admission.event);
    }
    return admission.decision != ProjectionSession.Decision.REJECTED;
  }

  /**
   * Tokens go to the owner thread. A missing owner handler counts as a rejected post and poisons
   * the owner.
   */
  private void publishHostRefTokens(List<HostCommand.Token> tokens) {
    if (ownerHandler == null
        || !ownerHandler.post(
            () -> {
              try {
                owner.publishHostRefTokens(tokens);
              } catch (Throwable error) {
                reportFailure("host-ref-publication", error);
              }
            })) {
      poisonOwner(
          "host-ref-publication",
          new IllegalStateException("OVXN owner queue rejected host ref publication"));
    }
  }

  /**
   * Every path ends with exactly one posted result. If the last sequence was 5, another request
   * with sequence 5 or lower gets invalid-sequence. With 64 commands outstanding, the next raises
   * the count to 65, is undone and gets queue-full.
   */
  private void submitHostCommand(HostCommand.Request request) {
    ++requestedHostCommandCount;
    if (request.sequence <= lastHostCommandSequence) {
      postHostCommandResult(request.rejected("invalid-sequence"));
      return;
    }
    lastHostCommandSequence = request.sequence;
    if (pendingHostCommands.incrementAndGet() > 64) {
      pendingHostCommands.decrementAndGet();
      postHostCommandResult(request.rejected("queue-full"));
      return;
    }
    if (!mainHandler.post(() -> executeHostCommand(request))) {
      pendingHostCommands.decrementAndGet();
      postHostCommandResult(request.rejected("platform-failure"));
    }
  }

  /**
   * Runs on the main thread. It cancels with disposed or unmounted when nothing can execute the
   * request, turns exceptions into platform-failure, and always releases the pending slot in
   * finally.
   */
  private void executeHostCommand(HostCommand.Request request) {
    HostCommand.Result result;
    try {
      HostCommand.Visible current = activeHostCommands;
      if (destroyed) result = request.cancelled("disposed");
      else if (current == null) result = request.cancelled("unmounted");
      else result = current.execute(this, request);
    } catch (Throwable error) {
      result = request.rejected("platform-failure");
      Log.e(TAG, "OVXN host command failed", error);
    } finally {
      pendingHostCommands.decrementAndGet();
    }
    // The terminal is recorded as "status" or "status:reason".
    lastHostCommandTerminal =
        result.status + (result.reason == null ? "" : ":" + result.reason);
    if (result.status.equals("completed")) ++completedHostCommandCount;
    postHostCommandResult(result);
  }

  /**
   * Results are settled on the owner thread. After destroy, a rejected post is dropped silently
   * instead of poisoning the owner.
   */
  private void postHostCommandResult(HostCommand.Result result) {
    if ((ownerHandler == null
            || !ownerHandler.post(
                () -> {
                  try {
                    owner.settleHostCommand(result);
                  } catch (Throwable error) {
                    if (!destroyed) reportFailure("host-command-terminal", error);
                  }
                }))
        && !destroyed) {
      poisonOwner(
          "host-command-terminal",
          new IllegalStateException("OVXN owner queue rejected host command terminal"));
    }
  }

  /**
   * The queue-wait span is closed and the ordinal bound before the session marks the event
   * started. Both the result and any owner failure return to the main thread.
   */
  private void startEvent(ProjectionHost.Pending pending, ProjectionSession.Event event) {
    EventWork work = (EventWork) event.payload;
    work.trace.endSpan("android.event.queue-wait", work.queueStartedNanos);
    work.trace.bindEventOrdinal(event.ordinal);
    projectionSession.start(event);
    if (!ownerHandler.post(
        () -> {
          try {
            ProjectionHost.EventResult result =
                ProjectionHost.dispatchEventResult(
                    owner,
                    ownerReceipt,
                    pending,
                    work.nodeIdentity,
                    work.type,
                    work.platformEvent,
                    event.ordinal,
                    work.interactionEvent,
                    work.listEvent,
                    work.trace);
            mainHandler.post(() -> completeEvent(event, result));
          } catch (Throwable error) {
            mainHandler.post(() -> failEvent(event, "owner-dispatch-failed", error));
          }
        })) {
      // If the owner queue refuses the event, it gets a rejected receipt before the failure is
      // reported, so the session does not keep it as started.
      projectionSession.reject(event, "owner-queue-rejected");
      drainEventReceipts();
      reportFailure(
          "semantic-event", new IllegalStateException("OVXN owner queue rejected semantic event"));
    }
  }

  /**
   * Missing fields or a non-integer revision send the event to failEvent as invalid-result.
   * alreadyVisible is true when the active projection already shows the resulting transaction
   * revision and identity.
   */
  private void completeEvent(
      ProjectionSession.Event event, ProjectionHost.EventResult eventResult) {
    if (destroyed) return;
    JSONObject result = eventResult.value;
    final boolean alreadyVisible;
    try {
      JSONObject transaction = result.getJSONObject("transaction");
      JSONObject receipt = result.getJSONObject("receipt");
      // The interaction record is settled before any queued work can start.
      if (event.payload instanceof EventWork work && work.interactionEvent != null) {
        interactionHost.settle(work.interactionEvent, receipt);
      }
      String outcome = receipt.getString("status");
      if (receipt.has("reason")) outcome += ":" + receipt.getString("reason");
      EventWork payload = (EventWork) event.payload;
      if (payload.interactionEvent != null && payload.interactionEvent.isNativeStyleState()) {
        projectionSession.completeState(
            event,
            exactInt(transaction, "revision"),
            transaction.getString("identity"),
            outcome);
      } else {
        projectionSession.complete(
            event,
            exactInt(transaction, "revision"),
            transaction.getString("identity"),
            outcome);
      }
      ProjectionHost.Pending active = activePending;
      alreadyVisible =
          active != null
              && active.transactionRevision == exactInt(transaction, "revision")
              && active.transactionIdentity.equals(transaction.getString("identity"));
    } catch (Throwable error) {
      failEvent(event, "invalid-result", error);
      return;
    }
    Log.i(
        TAG,
        "semantic event "
            + result.optJSONObject("receipt").optString("status")
            + " ordinal="
            + event.ordinal
            + " identity="
            + result.optString("eventPlanIdentity"));
    EventWork payload = (EventWork) event.payload;
    // Native style state always reserves and plans a fresh projection under the event's trace.
    // Queued events then drain against the still-active head.
    if (payload.interactionEvent != null && payload.interactionEvent.isNativeStyleState()) {
      // Native style state is always re-planned rather than patched.
      if (eventResult.patch != null) {
        // Native style state never carries a patch; fail closed if one arrives.
        reportFailure(
            "semantic-event",
            new IllegalStateException("OVXN native style state cannot use an immediate patch"));
        return;
      }
      drainEventReceipts();
      int revision = reserveProjection();
      planProjection(revision, payload.trace);
      drainQueuedEvents();
      return;
    }
    // A patch that applies ends the work here. If it is refused or rolled back, the code falls
    // through to the visible check or a full projection.
    if (eventResult.patch != null && commitPatch(eventResult.patch)) return;
    if (alreadyVisible) {
      drainEventReceipts();
      drainQueuedEvents();
    } else {
      requestProjection(((EventWork) event.payload).trace);
    }
  }

  /**
   * A patch applies only over the exact pending it was built from, with no projection in flight, a
   * transaction revision that moves forward, and a projection revision of exactly planRevision +
   * 1. With planRevision 7, a patch carrying 8 passes and 9 does not.
   */
  private boolean commitPatch(ProjectionHost.Patch patch) {
    if (destroyed
        || ownerPoisoned
        || terminalFailure != null
        || activePending != patch.source
        || activeViews == null
        || projectionInFlight
        || patch.next.transactionRevision <= patch.source.transactionRevision
        || patch.next.interactionPlan.projectionRevision != planRevision + 1) {
      Log.w(
          TAG,
          "OVXN stable patch precondition rejected destroyed="
              + destroyed
              + " poisoned="
              + ownerPoisoned
              + " terminal="
              + (terminalFailure != null)
              + " source="
              + (activePending == patch.source)
              + " views="
              + (activeViews != null)
              + " projectionInFlight="
              + projectionInFlight
              + " transaction="
              + patch.source.transactionRevision
              + "->"
              + patch.next.transactionRevision
              + " projection="
              + planRevision
              + "->"
              + patch.next.interactionPlan.projectionRevision);
      return false;
    }
    AndroidTrace trace = patch.next.trace;
    long apply = trace == null ? 0L : trace.startSpan();
    final ProjectionHost.PatchReceipt receipt;
    try {
      receipt = ProjectionHost.applyPatch(patch, activeViews);
      if (trace != null) trace.endSpan("android.patch.apply", apply);
    } catch (Throwable error) {
      // The view mutation was rolled back; the caller falls back to a full projection.
      Log.w(TAG, "OVXN stable patch rolled back; using full projection", error);
      return false;
    }
    long publish = trace == null ? 0L : trace.startSpan();
    // Adopting the patch's revision as planRevision keeps later plan and patch checks consistent
    // with what is now on screen.
    int revision = receipt.pending.interactionPlan.projectionRevision;
    projectionSession.requestProjection(revision);
    planRevision = revision;
    NativeFrameObserver previousNative = activeNativeFrameObserver;
    if (previousNative != null) previousNative.stop();
    activeNativeFrameObserver = null;
    interactionHost.publish(receipt.materialized.interaction);
    activePending = receipt.pending;
    activeViews = receipt.materialized;
    activeHostCommands =
        new HostCommand.Visible(ownerReceipt, revision, receipt.pending, receipt.materialized);
    publishHostRefTokens(activeHostCommands.tokens());
    projectionSession.publish(projectionHead(revision, receipt.pending));
    interactionHost.synchronizeFocusState();
    listWindowHost.publish(
        ownerGeneration,
        revision,
        receipt.pending.transactionRevision,
        receipt.materialized.listWindows);
    // Patched views are always watched by a native observer, whatever renderer was active before.
    NativeFrameObserver nativeFrames =
        new NativeFrameObserver(revision, receipt.pending, receipt.materialized);
    activeNativeFrameObserver = nativeFrames;
    nativeFrames.start();
    // Forces a draw so the new observer's onDraw fires even when the patch changed nothing
    // visible.
    receipt.materialized.root.postInvalidateOnAnimation();
    ++committedPatchCount;
    if (trace != null) trace.endSpan("android.patch.publish", publish);
    drainEventReceipts();
    drainQueuedEvents();
    return true;
  }

  /**
   * The session is told only while the activity is alive, because onDestroy already aborted it.
   * The failure is reported in every case.
   */
  private void failEvent(ProjectionSession.Event event, String reason, Throwable error) {
    if (!destroyed) {
      projectionSession.reject(event, reason);
      drainEventReceipts();
    }
    reportFailure("semantic-event", error);
  }

  /**
   * Polls until one event starts, the queue empties, or no pending is active. Rejected dispatches
   * are skipped, and list window requests are rebased to the current generation and revisions
   * before the staleness check.
   */
  private void drainQueuedEvents() {
    while (activePending != null) {
      ProjectionSession.Dispatch dispatch = projectionSession.poll();
      drainEventReceipts();
      if (dispatch == null) return;
      if (dispatch.decision == ProjectionSession.Decision.REJECTED) continue;
      EventWork payload = (EventWork) dispatch.event.payload;
      if (payload.listEvent != null && payload.listEvent.type.equals("listWindowRequest")) {
        payload.listEvent =
            listWindowHost.rebaseRequest(
                payload.listEvent,
                ownerGeneration,
                activePending.interactionPlan.projectionRevision,
                activePending.transactionRevision);
      }
      boolean stale =
          payload.listEvent != null
              ? !ProjectionHost.acceptsEvent(activePending, payload.listEvent)
              : payload.interactionEvent == null
                  ? !ProjectionHost.acceptsEvent(
                      activePending, payload.nodeIdentity, payload.type)
                  : !ProjectionHost.acceptsEvent(activePending, payload.interactionEvent);
      if (!stale) {
        startEvent(activePending, dispatch.event);
        return;
      }
      // A stale event is settled and the loop keeps polling for the next candidate.
      if (payload.listEvent != null && payload.listEvent.type.equals("listWindowVisible")) {
        // A stale visible-window report is superseded by a newer window.
        projectionSession.supersede(dispatch.event, "newer-window");
      } else projectionSession.reject(dispatch.event, "stale-node");
      drainEventReceipts();
    }
  }

  private static ProjectionSession.Head projectionHead(
      int projectionRevision, ProjectionHost.Pending pending) {
    return new ProjectionSession.Head(
        projectionRevision,
        pending.projectionIdentity,
        pending.transactionRevision,
        pending.transactionIdentity);
  }

  /**
   * Any receipt state other than completed or coalesced counts as rejected, superseded included.
   * The ordinal only grows, through Math.max.
   */
  private void drainEventReceipts() {
    for (ProjectionSession.Receipt receipt : projectionSession.drainReceipts()) {
      lastEventOrdinal = Math.max(lastEventOrdinal, receipt.ordinal);
      if (receipt.state.equals("completed")) completedEventCount += 1;
      else if (receipt.state.equals("coalesced")) coalescedEventCount += 1;
      else rejectedEventCount += 1;
      Log.i(
          TAG,
          "semantic event terminal ordinal="
              + receipt.ordinal
              + " state="
              + receipt.state
              + " reason="
              + receipt.reason);
    }
  }

  /**
   * Generations must be positive, because 0 means none in the surface callback fields and any in
   * detachOwner. An overflow into negative values throws instead of wrapping.
   */
  private static int nextSurfaceGeneration() {
    int generation = NEXT_SURFACE_GENERATION.incrementAndGet();
    if (generation <= 0) throw new IllegalStateException("OVXN surface generation exhausted");
    return generation;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // A keyboard tap the views consume ends dispatch. Otherwise the interaction host gets a
    // viewport-relative copy, and the view tree still gets the original.
    if (activeViews != null && ProjectionHost.consumeKeyboardTap(activeViews, event)) return true;
    boolean interactionHandled = false;
    if (interactionHost != null) {
      MotionEvent viewportEvent = viewportMotionEvent(event);
      try {
        interactionHandled = interactionHost.onMotionEvent(viewportEvent);
      } finally {
        viewportEvent.recycle();
      }
    }
    boolean superHandled = super.dispatchTouchEvent(event);
    // The event is claimed if either the interaction host or the view tree handled it.
    return interactionHandled || superHandled;
  }

  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event) {
    if (interactionHost != null) {
      MotionEvent viewportEvent = viewportMotionEvent(event);
      try {
        // Hover goes to the interaction host for its side effects only, and the view tree's result
        // is returned.
        interactionHost.onHoverEvent(viewportEvent);
      } finally {
        viewportEvent.recycle();
      }
    }
    return super.dispatchGenericMotionEvent(event);
  }

  /**
   * The copy is shifted by the viewport's offset in the root. With chrome, the top offset includes
   * the bar height, so y=200 becomes 40 when the viewport starts at 160.
   */
  private MotionEvent viewportMotionEvent(MotionEvent event) {
    MotionEvent viewportEvent = MotionEvent.obtain(event);
    if (viewport != null) {
      viewportEvent.offsetLocation(-viewport.getLeft(), -viewport.getTop());
    }
    return viewportEvent;
  }

  /**
   * A readiness result counts only if its callback is still active and its surface generation is
   * current; otherwise it is dropped silently.
   */
  private void acceptReady(
      SurfaceCallback callback, int generation, ProjectionHost.Ready ready) {
    if (destroyed
        || activeSurfaceCallback != callback
        || !callback.accepts(generation)) return;
    callback.accept(generation, ready);
    Log.i(
        TAG,
        "source projection ready generation="
            + generation
            + " identity="
            + ready.projection.optString("identity")
            + " static="
            + ready.staticSceneIdentity
            + " animated="
            + ready.animated);
  }

  /**
   * Stops frames and unhooks the holder but leaves the owner's surface attachment in place until
   * the plan commits.
   */
  private void quiesceSurfaceCallback() {
    SurfaceCallback callback = activeSurfaceCallback;
    if (callback != null) callback.quiesce();
  }

  /**
   * Unlike quiesce, this retires the callback and clears every piece of active projection state,
   * leaving an empty viewport.
   */
  private void detachSurfaceCallback() {
    SurfaceCallback callback = activeSurfaceCallback;
    activeSurfaceCallback = null;
    if (callback != null) callback.retire();
    NativeFrameObserver nativeFrames = activeNativeFrameObserver;
    if (nativeFrames != null) nativeFrames.stop();
    activeNativeFrameObserver = null;
    projectionInFlight = false;
    activeInputFocus = null;
    activeHostCommands = null;
    activeViews = null;
    activePending = null;
    viewport.removeAllViews();
  }

  private void poisonOwner(String stage, Throwable error) {
    ownerPoisoned = true;
    reportFailure(stage, error);
  }

  /**
   * Ignored once owner teardown has settled. A failure from a retired callback or generation is
   * only logged. After destroy it is recorded without poisoning.
   */
  private void reportSurfaceFailure(
      SurfaceCallback callback, int generation, String stage, Throwable error) {
    mainHandler.post(
        () -> {
          if (terminal.settled()) return;
          if (activeSurfaceCallback != callback || !callback.accepts(generation)) {
            Log.w(TAG, "OVXN ignored stale " + stage + " failure generation=" + generation, error);
            return;
          }
          // After destruction the failure is only recorded.
          if (destroyed) {
            recordTerminalFailure(error);
            return;
          }
          poisonOwner(stage, error);
        });
  }

  /**
   * Callable from any thread; the handling always runs on the main thread.
   */
  private void reportFailure(String stage, Throwable error) {
    Log.e(TAG, "OVXN " + stage + " failed", error);
    if (Looper.myLooper() == Looper.getMainLooper()) {
      handleFailureOnMain(stage, error);
    } else {
      mainHandler.post(() -> handleFailureOnMain(stage, error));
    }
  }

  /**
   * After destroy, failures are only recorded until teardown settles. A dev session sends FAILED
   * once and finishes. The surface is then detached and a status message replaces the viewport
   * content.
   */
  private void handleFailureOnMain(String stage, Throwable error) {
    if (destroyed) {
      if (!terminal.settled()) {
        recordTerminalFailure(error);
      }
      return;
    }
    recordTerminalFailure(error);
    if (devSessionId != null && !devFailureSent) {
      devFailureSent = true;
      notifyDevPage(
          ACTION_DEV_PAGE_FAILED,
          stage
              + ": "
              + (error.getMessage() == null
                  ? error.getClass().getSimpleName()
                  : error.getMessage()));
      finish();
    }
    try {
      detachSurfaceCallback();
    } catch (Throwable detachError) {
      Log.e(TAG, "OVXN surface detach after failure failed", detachError);
    }
    TextView status = new TextView(this);
    status.setTextColor(Color.WHITE);
    status.setGravity(Gravity.CENTER);
    status.setText("OVXN " + stage + " failed\n" + error.getMessage());
    viewport.removeAllViews();
    viewport.addView(
        status,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * The first failure wins and later ones become suppressed. The same instance is never added to
   * itself, since Throwable.addSuppressed refuses self-suppression.
   */
  private void recordTerminalFailure(Throwable error) {
    if (terminalFailure == null) {
      terminalFailure = error;
    } else if (terminalFailure != error) {
      terminalFailure.addSuppressed(error);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    fpsOverlay.start();
  }

  @Override
  protected void onPause() {
    fpsOverlay.stop();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Stop the overlay even if onPause was skipped.
    fpsOverlay.stop();
    // destroyed is set only after the hosts close. Everything after it then sees the activity as
    // gone: the receiver, event and plan paths, and the frame observers.
    interactionHost.close();
    listWindowHost.close();
    destroyed = true;
    if (devReloadReceiver != null) {
      unregisterReceiver(devReloadReceiver);
      devReloadReceiver = null;
    }
    remoteCancellation.cancel();
    // Raising planRevision invalidates any plan or detach continuation still in flight.
    ++planRevision;
    projectionInFlight = false;
    projectionSession.abort("activity-destroyed");
    drainEventReceipts();
    pendingInputFocus = null;
    // Remove the insets listener so no later device facts are published.
    viewport.setOnApplyWindowInsetsListener(null);
    try {
      detachSurfaceCallback();
    } catch (Throwable error) {
      recordTerminalFailure(error);
      Log.e(TAG, "OVXN surface detach during destroy failed", error);
    }
    // Owner teardown is bounded by a wall-clock deadline.
    final int token = terminal.begin();
    terminalDeadline = () -> expireOwnerTeardown(token);
    mainHandler.postDelayed(terminalDeadline, OWNER_TEARDOWN_TIMEOUT_MILLIS);
    // The owner is closed and its thread quit on the owner thread itself. Its failure, if any, is
    // carried back to the main thread.
    if (ownerHandler != null) {
      boolean posted =
          ownerHandler.post(
              () -> {
                Throwable failure = null;
                try {
                  owner.close();
                } catch (Throwable error) {
                  failure = error;
                }
                ownerThread.quitSafely();
                Throwable capturedFailure = failure;
                mainHandler.post(() -> completeOwnerTeardown(token, capturedFailure));
              });
      if (!posted) {
        ownerThread.quitSafely();
        completeOwnerTeardown(
            token, new IllegalStateException("OVXN owner queue rejected dispose"));
      }
    } else {
      completeOwnerTeardown(token, null);
    }
    super.onDestroy();
  }

  /**
   * Polls every 10ms until the owner thread has exited. The completion is then accepted only if
   * the deadline has not already claimed the token, and in that case the deadline is cancelled and
   * CLOSED is sent.
   */
  private void completeOwnerTeardown(int token, Throwable failure) {
    if (terminal.settled()) {
      Log.w(TAG, "OVXN ignored late owner teardown completion");
      return;
    }
    if (ownerThread != null && ownerThread.isAlive()) {
      mainHandler.postDelayed(
          () -> completeOwnerTeardown(token, failure), OWNER_THREAD_POLL_MILLIS);
      return;
    }
    if (!terminal.complete(token)) {
      Log.w(TAG, "OVXN ignored late owner teardown completion");
      return;
    }
    if (terminalDeadline != null) mainHandler.removeCallbacks(terminalDeadline);
    terminalDeadline = null;
    if (failure != null) {
      recordTerminalFailure(failure);
      Log.e(TAG, "OVXN owner dispose failed", failure);
    }
    if (devSessionId != null) notifyDevPage(ACTION_DEV_PAGE_CLOSED, null);
  }

  /**
   * If the deadline wins, the owner is poisoned and a timeout is recorded; the owner thread may
   * still be running.
   */
  private void expireOwnerTeardown(int token) {
    if (!terminal.expire(token)) return;
    ownerPoisoned = true;
    IllegalStateException timeout =
        new IllegalStateException("OVXN owner teardown exceeded its wall-clock deadline");
    recordTerminalFailure(timeout);
    Log.e(
        TAG,
        "OVXN owner teardown poisoned; external process fail-safe required",
        timeout);
  }

  boolean terminalDisposed() {
    return terminal.disposed();
  }

  boolean terminalSettled() {
    return terminal.settled();
  }

  Throwable terminalFailure() {
    return terminalFailure;
  }

  boolean ownerPoisonedForInstrumentation() {
    return ownerPoisoned;
  }

  int ownerGenerationForInstrumentation() {
    return ownerGeneration;
  }

  /**
   * Running means a started owner with no poison and no terminal failure.
   */
  boolean ownerRunningForInstrumentation() {
    return ownerReceipt != null && !ownerPoisoned && terminalFailure == null;
  }

  boolean continuationRestoredForInstrumentation() {
    return ownerReceipt != null && ownerReceipt.continuationRestored;
  }

  String observedFrameIdentity() {
    return observedFrameIdentity;
  }

  int observedSurfaceGeneration() {
    return observedSurfaceGeneration;
  }

  String deliveryReceiptForInstrumentation() {
    return deliveryReceiptForInstrumentation;
  }

  int completedHostCommandCountForInstrumentation() {
    return completedHostCommandCount;
  }

  int requestedHostCommandCountForInstrumentation() {
    return requestedHostCommandCount;
  }

  String lastHostCommandTerminalForInstrumentation() {
    return lastHostCommandTerminal;
  }

  /**
   * Refuses to run on non-debuggable builds.
   */
  void requestProjectionForInstrumentation() {
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
      throw new IllegalStateException(
          "OVXN instrumentation projection requires debug");
    }
    requestProjection();
  }

  /**
   * With nothing focused, the pending focus survives only if none was active: pending P with
   * active null gives P, and with active A gives null. When the captured position equals the
   * active one, pending wins and takes the captured IME state; otherwise the capture wins.
   */
  static ProjectionHost.InputFocus resolveInputFocus(
      ProjectionHost.InputFocus pending,
      ProjectionHost.InputFocus active,
      ProjectionHost.InputFocus captured) {
    if (captured == null) {
      // Nothing is focused now: the pending focus survives only if none was active.
      return active == null ? pending : null;
    }
    if (pending != null && active != null && sameInputPosition(active, captured)) {
      if (pending.imeActive == captured.imeActive) return pending;
      // Keep the pending selection but take the captured IME state.
      return new ProjectionHost.InputFocus(
          pending.nodeIdentity,
          pending.selectionStart,
          pending.selectionEnd,
          captured.imeActive,
          pending.uncontrolledValue);
    }
    return captured;
  }

  /**
   * The IME state is left out on purpose, so only node, selection and uncontrolled value decide
   * equality.
   */
  private static boolean sameInputPosition(
      ProjectionHost.InputFocus left, ProjectionHost.InputFocus right) {
    return left.nodeIdentity.equals(right.nodeIdentity)
        && left.selectionStart == right.selectionStart
        && left.selectionEnd == right.selectionEnd
        && (left.uncontrolledValue == null
            ? right.uncontrolledValue == null
            : left.uncontrolledValue.equals(right.uncontrolledValue));
  }

  /**
   * Only a boxed Integer passes; a Long, a Double such as 3.0 or a string "3" throws.
   */
  private static int exactInt(JSONObject object, String key) throws Exception {
    Object value = object.get(key);
    if (!(value instanceof Integer)) {
      throw new IllegalStateException("OVXN event result integer is invalid: " + key);
    }
    return (Integer) value;
  }

  /**
   * The session is main-thread state, so off-thread reads are refused.
   */
  boolean semanticEventPendingForInstrumentation() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("OVXN event state must be read on the UI thread");
    }
    return projectionSession.hasPendingWork();
  }

  int completedEventCountForInstrumentation() {
    return completedEventCount;
  }

  int committedPatchCountForInstrumentation() {
    return committedPatchCount;
  }

  int coalescedEventCountForInstrumentation() {
    return coalescedEventCount;
  }

  int rejectedEventCountForInstrumentation() {
    return rejectedEventCount;
  }

  long lastEventOrdinalForInstrumentation() {
    return lastEventOrdinal;
  }

  /**
   * Screen coordinates are converted to the decor view's frame before the hit test.
   */
  String interactionHitLabelForInstrumentation(float screenX, float screenY) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("OVXN interaction hit must be read on the UI thread");
    }
    int[] location = new int[2];
    getWindow().getDecorView().getLocationOnScreen(location);
    return interactionHost.hitLabelForInstrumentation(
        screenX - location[0], screenY - location[1]);
  }

  ListWindowHost.Observation listWindowObservationForInstrumentation() {
    return listWindowHost.observation();
  }

  /**
   * Manages one materialized SurfaceView. Every surface gets a fresh generation, and owner-thread
   * work checks accepts() so results for retired surfaces are dropped. uiReady is owned by the
   * main thread and ownerReady by the owner thread. detachRequest invalidates older detach
   * continuations.
   */
  private final class SurfaceCallback implements SurfaceHolder.Callback, Choreographer.FrameCallback {
    private final ProjectionHost.Pending pending;
    private final ProjectionHost.Materialized views;
    private final long firstFrameTicket;
    private volatile boolean live;
    private volatile int generation;
    private int requestedGeneration;
    private int requestedFormat;
    private int requestedWidth;
    private int requestedHeight;
    private int uiReadyGeneration;
    private int ownerReadyGeneration;
    private ProjectionHost.Ready uiReady;
    private ProjectionHost.Ready ownerReady;
    private boolean frameInFlight;
    private boolean frameScheduled;
    private long acceptedEpochNanos;
    private int detachRequest;
    private volatile boolean cancelled;

    SurfaceCallback(ProjectionHost.Pending pending, ProjectionHost.Materialized views) {
      this.pending = pending;
      this.views = views;
      firstFrameTicket = pending.trace == null ? 0L : pending.trace.startSpan();
    }

    /**
     * The request fields are reset so the next surfaceChanged always posts an attach for the new
     * generation.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      if (!current()) return;
      generation = nextSurfaceGeneration();
      live = true;
      requestedGeneration = 0;
    }

    /**
     * A repeat of the size already requested is ignored. A new size on an already requested
     * generation retires that generation and takes a fresh one: 1080x1920 then 1920x1080 on
     * generation 4 detaches 4 and attaches as 5.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      if (!current() || !live || width <= 0 || height <= 0) return;
      if (requestedGeneration == generation
          && requestedFormat == format
          && requestedWidth == width
          && requestedHeight == height) return;
      if (requestedGeneration == generation) {
        int retired = generation;
        live = false;
        cancelFrames();
        requestSurfaceDetach(
            retired,
            null);
        generation = nextSurfaceGeneration();
        live = true;
      }
      final int acceptedGeneration = generation;
      Surface surface = holder.getSurface();
      // An invalid surface returns before the request is recorded, so a later surfaceChanged can
      // retry.
      if (!surface.isValid()) return;
      requestedGeneration = acceptedGeneration;
      requestedFormat = format;
      requestedWidth = width;
      requestedHeight = height;
      if (!ownerHandler.post(
          () -> {
            try {
              // accepts is checked before and after planning, because the generation can change
              // while the owner works.
              if (!accepts(acceptedGeneration)) return;
              ProjectionHost.Ready ready =
                  ProjectionHost.planReady(
                      owner, pending, acceptedGeneration, width, height);
              if (!accepts(acceptedGeneration) || !surface.isValid()) return;
              owner.attachStatic(ImpellerWire.staticScene(pending, ready), surface);
              ownerReady = ready;
              ownerReadyGeneration = acceptedGeneration;
              mainHandler.post(() -> acceptReady(this, acceptedGeneration, ready));
            } catch (Throwable error) {
              reportSurfaceFailure(this, acceptedGeneration, "projection-ready", error);
            }
          })) {
        poisonOwner(
            "projection-ready", new IllegalStateException("OVXN owner queue rejected surface attach"));
      }
    }

    /**
     * Runs without a current() check, so even a retired callback detaches the attachment matching
     * its last generation.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      int retired = generation;
      live = false;
      requestedGeneration = 0;
      cancelFrames();
      requestSurfaceDetach(
          retired,
          null);
    }

    /**
     * Only one frame is in flight at a time. The epoch is the first frame time after accept. Times
     * go to the owner as decimal strings, and the frame's needsNextFrame decides whether another
     * frame is scheduled.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
      frameScheduled = false;
      if (!current() || !accepts(uiReadyGeneration) || uiReady == null || frameInFlight) return;
      if (acceptedEpochNanos == 0) acceptedEpochNanos = frameTimeNanos;
      final int frameGeneration = uiReadyGeneration;
      final long epoch = acceptedEpochNanos;
      final ProjectionHost.Ready ready = uiReady;
      frameInFlight = true;
      if (!ownerHandler.post(
          () -> {
            try {
              if (!accepts(frameGeneration)) return;
              JSONObject frame =
                  owner.call(
                      3,
                      new JSONObject()
                          .put("projectionIdentity", ready.projection.getString("identity"))
                          .put("surfaceGeneration", frameGeneration)
                          .put("acceptedEpochNanos", Long.toString(epoch))
                          .put("frameTimeNanos", Long.toString(frameTimeNanos)));
              owner.renderFrame(ImpellerWire.frame(frame), frame);
              if (pending.trace != null) {
                pending.trace.appendRuntime(owner.drainTraceRecords());
              }
              boolean next = frame.getBoolean("needsNextFrame");
              String identity = frame.getString("identity");
              mainHandler.post(() -> completeFrame(frameGeneration, ready, identity, next));
            } catch (Throwable error) {
              mainHandler.post(
                  () -> {
                    frameInFlight = false;
                    reportSurfaceFailure(this, frameGeneration, "impeller-frame", error);
                  });
            }
          })) {
        frameInFlight = false;
        poisonOwner("impeller-frame", new IllegalStateException("OVXN owner queue rejected frame"));
      }
    }

    /**
     * A fresh readiness restarts the epoch and clears the in-flight flag, then schedules the first
     * frame.
     */
    private void accept(int surfaceGeneration, ProjectionHost.Ready ready) {
      if (!accepts(surfaceGeneration)) return;
      uiReady = ready;
      uiReadyGeneration = surfaceGeneration;
      acceptedEpochNanos = 0;
      frameInFlight = false;
      scheduleFrame();
    }

    /**
     * A frame counts only if the same readiness is still current. It publishes the observed
     * identity, finishes the trace and signals dev readiness, which is one-shot.
     */
    private void completeFrame(
        int surfaceGeneration, ProjectionHost.Ready ready, String identity, boolean next) {
      frameInFlight = false;
      if (!current() || !accepts(surfaceGeneration) || uiReady != ready) return;
      observedFrameIdentity = identity;
      observedSurfaceGeneration = surfaceGeneration;
      if (pending.trace != null) {
        pending.trace.endSpan("android.first-frame", firstFrameTicket);
        pending.trace.finish(ownerReceipt, pending.projection, "impeller", identity);
      }
      notifyDevReady();
      if (next) scheduleFrame();
    }

    private void scheduleFrame() {
      if (frameScheduled || frameInFlight || uiReady == null || !accepts(uiReadyGeneration)) return;
      frameScheduled = true;
      Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * Clears all UI-side readiness, so doFrame and scheduleFrame refuse work until accept runs
     * again.
     */
    private void cancelFrames() {
      if (frameScheduled) Choreographer.getInstance().removeFrameCallback(this);
      frameScheduled = false;
      frameInFlight = false;
      uiReady = null;
      uiReadyGeneration = 0;
      acceptedEpochNanos = 0;
    }

    /**
     * Runs on the owner thread. Generation 0 detaches whatever is attached; any other value
     * detaches only a matching attachment, so a late detach of a retired generation leaves a newer
     * one alone.
     */
    private void detachOwner(int expectedGeneration) throws Exception {
      if (ownerReady == null) return;
      if (expectedGeneration != 0 && ownerReadyGeneration != expectedGeneration) return;
      owner.detach(ImpellerWire.detach(ownerReady.projection));
      ownerReady = null;
      ownerReadyGeneration = 0;
    }

    /**
     * Each detach has a deadline, and a failure or timeout poisons the owner. afterDetach runs on
     * the main thread only after a successful detach.
     */
    private void requestSurfaceDetach(int expectedGeneration, Runnable afterDetach) {
      // The detach is bounded by a wall-clock deadline that poisons the owner.
      DetachAttempt attempt = new DetachAttempt(afterDetach);
      attempt.start();
      if (ownerHandler == null) {
        attempt.fail(new IllegalStateException("OVXN surface detach has no owner queue"));
        return;
      }
      if (!ownerHandler.post(
          () -> {
            try {
              detachOwner(expectedGeneration);
            } catch (Throwable error) {
              mainHandler.post(() -> attempt.fail(error));
              return;
            }
            mainHandler.post(attempt::complete);
          })) {
        attempt.fail(
            new IllegalStateException("OVXN owner queue rejected surface detach"));
      }
    }

    private void quiesce() {
      live = false;
      cancelFrames();
      views.surface.getHolder().removeCallback(this);
    }

    /**
     * Detaches every generation. The commit continuation runs only if no newer detach was
     * requested and the same revision and callback are still current.
     */
    private void detachForCandidate(int revision, Runnable ready) {
      quiesce();
      int request = ++detachRequest;
      requestSurfaceDetach(
          0,
          () -> {
            if (request != detachRequest
                || destroyed
                || ownerPoisoned
                || revision != planRevision
                || activeSurfaceCallback != this) return;
            ready.run();
          });
    }

    /**
     * Marks the callback cancelled, so a later retire does nothing and older continuations see a
     * changed request number.
     */
    private void finishCandidateDetach() {
      cancelled = true;
      live = false;
      ++detachRequest;
    }

    private void retire() {
      if (cancelled) return;
      cancelled = true;
      quiesce();
      ++detachRequest;
      requestSurfaceDetach(0, null);
    }

    /**
     * settled ensures only the first of complete and fail acts, and each removes the deadline so
     * it cannot fire afterwards.
     */
    private final class DetachAttempt {
      private final Runnable afterDetach;
      private final Runnable deadline;
      private boolean settled;

      DetachAttempt(Runnable afterDetach) {
        this.afterDetach = afterDetach;
        this.deadline =
            () -> fail(
                new IllegalStateException(
                    "OVXN surface detach exceeded its wall-clock deadline"));
      }

      void start() {
        mainHandler.postDelayed(deadline, SURFACE_DETACH_TIMEOUT_MILLIS);
      }

      void complete() {
        if (settled) return;
        settled = true;
        mainHandler.removeCallbacks(deadline);
        if (afterDetach != null) afterDetach.run();
      }

      void fail(Throwable error) {
        if (settled) return;
        settled = true;
        mainHandler.removeCallbacks(deadline);
        poisonOwner("surface-detach", error);
      }
    }

    /**
     * Called from both threads, so it reads only volatile fields: poison, cancellation, liveness
     * and the current generation.
     */
    private boolean accepts(int surfaceGeneration) {
      return !ownerPoisoned
          && !cancelled
          && live
          && generation == surfaceGeneration;
    }

    /**
     * Main-thread check that this callback still belongs to the active projection.
     */
    private boolean current() {
      return !destroyed
          && !ownerPoisoned
          && !cancelled
          && activeSurfaceCallback == this
          && activePending == pending
          && activeViews == views;
    }
  }

  /**
   * Marks the first draw of native views. The first onDraw schedules one Choreographer frame; that
   * frame finishes the trace, signals dev readiness and unregisters the observer.
   */
  private final class NativeFrameObserver
      implements ViewTreeObserver.OnDrawListener, Choreographer.FrameCallback {
    private final int revision;
    private final ProjectionHost.Pending pending;
    private final ProjectionHost.Materialized views;
    private final long started;
    private boolean frameScheduled;
    private boolean cancelled;

    NativeFrameObserver(
        int revision, ProjectionHost.Pending pending, ProjectionHost.Materialized views) {
      this.revision = revision;
      this.pending = pending;
      this.views = views;
      started = pending.trace == null ? 0L : pending.trace.startSpan();
    }

    void start() {
      views.root.getViewTreeObserver().addOnDrawListener(this);
    }

    @Override
    public void onDraw() {
      if (!current() || frameScheduled) return;
      frameScheduled = true;
      // One frame callback per observed draw; the draw listener is removed afterwards.
      views.root.post(this::removeDrawListener);
      Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
      frameScheduled = false;
      if (!current()) return;
      if (pending.trace != null) {
        pending.trace.endSpan("android.first-frame", started);
        // Revision 3 with frame time low bits 0x1a2b3c4d gives "frame:000000031a2b3c4d".
        String frameIdentity =
            String.format(
                Locale.ROOT,
                "frame:%08x%08x",
                pending.transactionRevision,
                (int) frameTimeNanos);
        pending.trace.finish(ownerReceipt, pending.projection, "native", frameIdentity);
      }
      notifyDevReady();
      activeNativeFrameObserver = null;
    }

    void stop() {
      if (cancelled) return;
      cancelled = true;
      removeDrawListener();
      if (frameScheduled) Choreographer.getInstance().removeFrameCallback(this);
      frameScheduled = false;
    }

    /**
     * isAlive is checked because a detached root may hand back a dead observer.
     */
    private void removeDrawListener() {
      ViewTreeObserver observer = views.root.getViewTreeObserver();
      if (observer.isAlive()) observer.removeOnDrawListener(this);
    }

    private boolean current() {
      return !destroyed
          && !cancelled
          && activeNativeFrameObserver == this
          && planRevision == revision
          && activePending == pending
          && activeViews == views;
    }
  }

  /**
   * Each constructor call sets at most one of the three event sources. listEvent is mutable
   * because drainQueuedEvents rebases queued list window requests.
   */
  private static final class EventWork {
    final String nodeIdentity;
    final String type;
    final ProjectionHost.PlatformEvent platformEvent;
    final InteractionHost.Event interactionEvent;
    ListWindowHost.Event listEvent;
    final AndroidTrace trace;
    long queueStartedNanos;

    EventWork(
        String nodeIdentity,
        String type,
        ProjectionHost.PlatformEvent platformEvent,
        InteractionHost.Event interactionEvent,
        ListWindowHost.Event listEvent,
        AndroidTrace trace) {
      this.nodeIdentity = nodeIdentity;
      this.type = type;
      this.platformEvent = platformEvent;
      this.interactionEvent = interactionEvent;
      this.listEvent = listEvent;
      this.trace = trace;
    }
  }

}
