package dev.brimevik.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The README's start command, not part of the test suite: launches one activity with Robolectric as
 * the Android host the way the launcher does, performs the given user actions, prints the visible
 * view tree and the activity's result, and writes a screenshot. Properties: activity, extras
 * ("name=value;name=i:3;name=b:true"), actions ("wait 500;tap-text Press;tap 10 20;drag 10 20 10 200;
 * longpress Press;type hello;back;size 500 800;font-scale 1.3;broadcast ACTION name=value,name=value;
 * follow"), data (a folder that keeps the app's files and preferences between starts), shot (the PNG path),
 * qualifiers (the device's Robolectric qualifiers, e.g. w411dp-h891dp). Text matches a view's text, an empty
 * field's hint or a content description. follow launches the activity that the one in front started; when it
 * finishes, its result goes to the one that started it, which is in front again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  private Activity activity;
  private ActivityController<? extends Activity> controller;
  private final Set<SurfaceView> surfaces = new HashSet<>();
  /** The activities behind the one in front, each with the intent by which it started the one above it. */
  private final ArrayDeque<Behind> behind = new ArrayDeque<>();

  private record Behind(ActivityController<? extends Activity> controller, IntentForResult started) {}

  @Test
  public void start() throws Exception {
    // Frames come with the clock, as on a device, rather than whenever one is requested.
    ShadowChoreographer.setPaused(true);
    var qualifiers = System.getProperty("qualifiers", "");
    if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
    var app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", app.getPackageName() + ".permission.LAUNCH_REMOTE");
    var data = System.getProperty("data", "");
    if (!data.isEmpty()) {
      copy(Path.of(data, "files"), app.getFilesDir().toPath());
      copy(Path.of(data, "no_backup"), app.getNoBackupFilesDir().toPath());
      copy(Path.of(data, "shared_prefs"), app.getDataDir().toPath().resolve("shared_prefs"));
    }
    var intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app, getClass().getPackageName() + "." + System.getProperty("activity", "MainActivity"));
    for (var extra : System.getProperty("extras", "").split(";")) {
      if (extra.isBlank()) continue;
      var name = extra.substring(0, extra.indexOf('='));
      var value = extra.substring(extra.indexOf('=') + 1);
      if (value.startsWith("i:")) intent.putExtra(name, Integer.parseInt(value.substring(2)));
      else if (value.startsWith("b:")) intent.putExtra(name, Boolean.parseBoolean(value.substring(2)));
      else intent.putExtra(name, value);
    }
    controller =
        Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    activity = controller.setup().get();
    run(2500);
    for (var action : System.getProperty("actions", "").split(";")) {
      var words = action.trim().split(" ");
      switch (words[0]) {
        case "wait" -> run(Long.parseLong(words[1]));
        case "tap-text" -> touch(find(action.trim().substring(9)), 0, 0, 0);
        case "longpress" -> touch(find(action.trim().substring(10)), 0, 0, 800);
        case "tap" -> touch(null, Float.parseFloat(words[1]), Float.parseFloat(words[2]), 0);
        case "drag" -> drag(Float.parseFloat(words[1]), Float.parseFloat(words[2]),
            Float.parseFloat(words[3]), Float.parseFloat(words[4]));
        case "type" -> {
          // Robolectric's activity does not track the focus; the window's views do.
          var field = (EditText) activity.getWindow().getDecorView().findFocus();
          field.getText().replace(field.getSelectionStart(), field.getSelectionEnd(), action.trim().substring(5));
        }
        case "back" -> activity.onBackPressed();
        case "size" -> {
          RuntimeEnvironment.setQualifiers("w" + words[1] + "dp-h" + words[2] + "dp");
          controller.configurationChange();
        }
        case "font-scale" -> {
          RuntimeEnvironment.setFontScale(Float.parseFloat(words[1]));
          controller.configurationChange();
        }
        case "broadcast" -> {
          var broadcast = new Intent(words[1]).setPackage(app.getPackageName());
          for (var pair : words.length > 2 ? words[2].split(",") : new String[0])
            broadcast.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
          app.sendBroadcast(broadcast);
        }
        case "follow" -> {
          var started = shadowOf(activity).getNextStartedActivityForResult();
          if (started == null) throw new IllegalArgumentException("no started activity to follow");
          behind.push(new Behind(controller.pause(), started));
          controller = Robolectric.buildActivity(
              Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent);
          activity = controller.setup().get();
          behind.peek().controller().stop();
        }
        case "" -> {}
        default -> throw new IllegalArgumentException("unknown action " + action);
      }
      run(500);
    }
    for (var root : roots()) print(root, "");
    var counts = new HashMap<String, Integer>();
    for (var log : ShadowLog.getLogs())
      if (log.tag.startsWith("OVXN") && counts.merge(log.tag, 1, Integer::sum) <= 5)
        System.out.println("log " + log.tag + ": " + log.msg + (log.throwable == null ? "" : " " + log.throwable));
    counts.forEach((tag, count) -> {
      if (count > 5) System.out.println("log " + tag + ": " + count + " lines in all");
    });
    var result = shadowOf(activity);
    System.out.println("finishing: " + activity.isFinishing() + ", result code: " + result.getResultCode());
    if (result.getResultIntent() != null) System.out.println("result extras: " + result.getResultIntent().getExtras());
    for (IntentForResult started; (started = result.getNextStartedActivityForResult()) != null; )
      System.out.println("started, not followed: " + started.intent.getComponent() + ", request code: "
          + started.requestCode + ", extras: " + started.intent.getExtras());
    var decor = activity.getWindow().getDecorView();
    if (decor.getWidth() > 0) {
      var bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
      decor.draw(new Canvas(bitmap));
      for (var dialog : roots().subList(1, roots().size())) {
        int[] at = new int[2];
        dialog.getLocationOnScreen(at);
        var canvas = new Canvas(bitmap);
        canvas.translate(at[0], at[1]);
        dialog.draw(canvas);
      }
      var shot = new File(System.getProperty("shot", "target/start.png")).getAbsoluteFile();
      try (var out = new FileOutputStream(shot)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("screenshot: " + shot);
    }
    if (activity.isFinishing()) {
      controller.pause().stop().destroy();
      run(1000);
    }
    if (!data.isEmpty()) {
      copy(app.getFilesDir().toPath(), Path.of(data, "files"));
      copy(app.getNoBackupFilesDir().toPath(), Path.of(data, "no_backup"));
      copy(app.getDataDir().toPath().resolve("shared_prefs"), Path.of(data, "shared_prefs"));
    }
  }

  /**
   * Runs the main looper for the given time while the app's other threads run in real time. The
   * display gives each new surface view its surface, which Robolectric does not do by itself.
   */
  private void run(long millis) throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
      try {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
      } catch (NullPointerException error) {
        // Robolectric's recreate ends by focusing the new window, which has had no traversal yet
        // while frames come with the clock; the new activity is resumed by then.
        if (controller.get() == activity) throw error;
      }
      if (activity != null) activity = controller.get();
      if (activity != null && activity.isFinishing() && !behind.isEmpty()) returnToCaller();
      // The window has no real surface, so its draw pass is reported to the draw listeners here.
      if (activity != null) activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnDraw();
      if (activity != null) attachSurfaces(activity.getWindow().getDecorView());
    }
  }

  /** As Android does when the activity in front finishes: the one that started it gets its result and resumes. */
  private void returnToCaller() {
    var finished = controller.pause();
    var result = shadowOf(activity);
    var caller = behind.pop();
    controller = caller.controller().restart();
    activity = controller.get();
    if (caller.started().requestCode >= 0)
      shadowOf(activity).receiveResult(caller.started().intent, result.getResultCode(), result.getResultIntent());
    controller.resume();
    finished.stop().destroy();
  }

  private void attachSurfaces(View view) {
    if (view instanceof SurfaceView slot && slot.isShown() && slot.getWidth() > 0
        && !((ShadowSurfaceView) Shadow.extract(slot)).getFakeSurfaceHolder().getCallbacks().isEmpty()
        && surfaces.add(slot)) {
      var surface = ImageReader.newInstance(slot.getWidth(), slot.getHeight(), PixelFormat.RGBA_8888, 2).getSurface();
      var holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
          return surface;
        }
      };
      for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(slot)).getFakeSurfaceHolder().getCallbacks()) {
        callback.surfaceCreated(holder);
        callback.surfaceChanged(holder, PixelFormat.RGBA_8888, slot.getWidth(), slot.getHeight());
      }
    }
    if (view instanceof ViewGroup group)
      for (int i = 0; i < group.getChildCount(); i++) attachSurfaces(group.getChildAt(i));
  }

  private List<View> roots() {
    var roots = new ArrayList<View>();
    roots.add(activity.getWindow().getDecorView());
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
    return roots;
  }

  private View find(String text) {
    var roots = roots();
    for (int i = roots.size() - 1; i >= 0; i--) {
      var found = find(roots.get(i), text);
      if (found != null) return found;
    }
    throw new IllegalArgumentException("no visible view shows " + text);
  }

  private static View find(View view, String text) {
    if (!view.isShown()) return null;
    if (view instanceof TextView shown && (shown.getText().toString().contains(text)
        || shown.length() == 0 && String.valueOf(shown.getHint()).contains(text))) return view;
    if (String.valueOf(view.getContentDescription()).contains(text)) return view;
    if (view instanceof ViewGroup group)
      for (int i = 0; i < group.getChildCount(); i++) {
        var found = find(group.getChildAt(i), text);
        if (found != null) return found;
      }
    return null;
  }

  /** Touches the middle of a view, or x,y in the activity's window, holding it for the given time. */
  private void touch(View view, float x, float y, long holdMillis) throws InterruptedException {
    var root = activity.getWindow().getDecorView();
    if (view != null) {
      root = view.getRootView();
      int[] at = new int[2];
      view.getLocationInWindow(at);
      x = at[0] + view.getWidth() / 2f;
      y = at[1] + view.getHeight() / 2f;
    }
    long down = SystemClock.uptimeMillis();
    root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
    // The hold counts on the app's clock, which a busy machine runs slower than the wall clock.
    do run(50); while (SystemClock.uptimeMillis() < down + holdMillis);
    root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
  }

  private void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
    var root = activity.getWindow().getDecorView();
    long down = SystemClock.uptimeMillis();
    root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
    for (int step = 1; step <= 10; step++) {
      run(20);
      root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
          x1 + (x2 - x1) * step / 10, y1 + (y2 - y1) * step / 10, 0));
    }
    root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
  }

  private static void print(View view, String indent) {
    int[] at = new int[2];
    view.getLocationOnScreen(at);
    var line = indent + view.getClass().getSimpleName()
        + (view instanceof TextView text ? " \"" + text.getText() + "\"" : "")
        + " [" + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight() + "]"
        + (view.getVisibility() == View.VISIBLE ? view.getAlpha() == 0 ? " transparent" : "" : " hidden");
    System.out.println(line);
    if (view instanceof ViewGroup group && view.getVisibility() == View.VISIBLE)
      for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
  }

  private static void copy(Path from, Path to) throws Exception {
    if (!Files.isDirectory(from)) return;
    try (var paths = Files.walk(from)) {
      for (var path : (Iterable<Path>) paths::iterator) {
        var target = to.resolve(from.relativize(path).toString());
        if (Files.isDirectory(path)) Files.createDirectories(target);
        else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
