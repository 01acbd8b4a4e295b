/*
 * Chooses its mode in the constructor, and run() branches on whether item is null. pin() does
 * blocking work and posts its receiver reply to the UI thread. request() POSTs the prompt, passes
 * the reply's trace events and Server-Timing header to the activity, and builds both a
 * FavoriteItem and a launch intent from the reply. It then waits on awaitResumed before posting
 * open(). Both the request error path and open() compare activity.activeRequestId with this task's
 * requestId, so a request that has since been replaced leaves the status and launch alone.
 */
package unnamed;

import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import dev.brimevik.shell.AssistantActivity;

/**
 * Either pins a favourite (downloads and verifies its candidate, rolling the favourite back on
 * failure) or sends the assistant request and opens the returned page once the activity is in the
 * foreground.
 */
public final class PinTask implements Runnable {
    /**
     * item, receiver and action are set only by the pin constructor, and base through projectId
     * only by the request constructor; the rest stay null.
     */
    private final AssistantActivity activity;
    private final FavoriteItem item;
    private final ResultReceiver receiver;
    private final String action;
    private final String base;
    private final String requestId;
    private final String prompt;
    private final String projectId;

    public PinTask(AssistantActivity activity, FavoriteItem item, ResultReceiver receiver, String action) {
        this.activity = activity;
        this.item = item;
        this.receiver = receiver;
        this.action = action;
        this.base = null;
        this.requestId = null;
        this.prompt = null;
        this.projectId = null;
    }

    /**
     * projectId is read from activity.currentProject at construction, not in run(), so
     * currentProject must be non-null here; switching project before run() does not change where
     * the request goes.
     */
    public PinTask(AssistantActivity activity, String base, String requestId, String prompt, int id) {
        this.activity = activity;
        this.item = null;
        this.receiver = null;
        this.action = null;
        this.base = base;
        this.requestId = requestId;
        this.prompt = prompt;
        this.projectId = activity.currentProject.id;
    }

    @Override public void run() {
        if (item != null) {
            pin();
        } else {
            request();
        }
    }

    /**
     * pinCandidate gets the application context, not the activity. The caller has already added
     * item to activity.favorites before this runs (the test sees one favourite right after
     * pinFavorite), so a failure must undo that.
     */
    private void pin() {
        try {
            AssistantActivity.pinCandidate(activity.getApplicationContext(), item);
            activity.runOnUiThread(() -> AssistantActivity.sendResult(receiver, action, true, "已添加到常用。"));
        } catch (Throwable error) {
            Log.e("OVXN_ASSISTANT", "favorite.pin.failed", error);
            activity.runOnUiThread(() -> {
                // Rollback: a save failure is only logged, so the list is still rerendered and the
                // receiver still gets its failure reply with the pin error's message.
                activity.favorites.remove(item);
                try {
                    activity.saveFavorites();
                } catch (Throwable saveError) {
                    Log.e("OVXN_ASSISTANT", "favorite.store.failed", saveError);
                }
                activity.renderFavorites();
                AssistantActivity.sendResult(receiver, action, false,
                        "固化页面失败：" + AssistantActivity.errorMessage(error));
            });
        }
    }

    private void request() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + "/api/experiences/" + projectId
                    + "/requests").openConnection();
            JSONObject reply;
            try {
                // Timeouts are in milliseconds: 10 s to connect, 20 s for each read.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("accept", "application/json");
                connection.setRequestProperty("content-type", "application/json");
                // The body carries requestId, experienceId (the projectId) and prompt as UTF-8
                // JSON; try-with-resources closes the stream before the reply is read.
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(new JSONObject().put("requestId", requestId).put("experienceId", projectId)
                            .put("prompt", prompt).toString().getBytes(StandardCharsets.UTF_8));
                }
                reply = AssistantActivity.readJson(connection);
                activity.recordServerTiming(requestId, connection.getHeaderField("Server-Timing"));
            } finally {
                connection.disconnect();
            }
            // events is optional: a reply without it skips the loop, and present events are
            // forwarded in array order.
            JSONArray events = reply.optJSONArray("events");
            for (int index = 0; events != null && index < events.length(); index += 1) {
                activity.onServerTrace(requestId, events.getJSONObject(index));
            }
            // getString and getInt throw when a field is missing or mistyped; that lands in the
            // catch and shows the error in the status text.
            String title = reply.getString("title");
            String manifestUrl = reply.getString("manifestUrl");
            // The last argument is true only when the manifest URL uses plain http.
            FavoriteItem page = new FavoriteItem(title, projectId, requestId, base, manifestUrl,
                    reply.getString("candidateIdentity"), reply.getString("manifestContentHash"),
                    reply.getInt("manifestSize"), manifestUrl.startsWith("http://"));
            Intent intent = AssistantActivity.remoteIntent(activity, title, projectId, requestId, base,
                    manifestUrl, page.candidateIdentity, page.manifestContentHash, page.manifestSize, false);
            // When awaitResumed returns false the result is dropped with no status change and
            // submitButton is not re-enabled here.
            if (!activity.awaitResumed(requestId)) return;
            activity.runOnUiThread(() -> open(intent, page));
        } catch (Throwable error) {
            activity.runOnUiThread(() -> {
                // A failure of a replaced request must not overwrite the newer request's status,
                // so it is ignored.
                if (!requestId.equals(activity.activeRequestId)) return;
                activity.statusText.setText(AssistantActivity.errorMessage(error));
                activity.submitButton.setEnabled(true);
            });
        }
    }

    /**
     * Runs on the UI thread. The recheck of activeRequestId and resumed happens under stateLock,
     * and a parked call stores both pendingRequestId and pendingAction so they change together;
     * the UI work after the block runs outside the lock.
     */
    private void open(Intent intent, FavoriteItem page) {
        synchronized (activity.stateLock) {
            if (!requestId.equals(activity.activeRequestId)) return;
            // Paused again since awaitResumed: onResume runs this once the activity is back.
            if (!activity.resumed) {
                activity.pendingRequestId = requestId;
                activity.pendingAction = () -> open(intent, page);
                return;
            }
        }
        // The page's favourite data goes into the intent before launch; the result comes back
        // under REQUEST_REMOTE_ACTIVITY.
        activity.putFavoriteExtras(intent, page);
        activity.statusText.setText("页面已打开：" + page.title);
        activity.submitButton.setEnabled(true);
        activity.startActivityForResult(intent, AssistantActivity.REQUEST_REMOTE_ACTIVITY);
    }
}
