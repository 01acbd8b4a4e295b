/*
 * run() fetches the index on its worker thread, validates every item, and posts showList to the UI
 * thread. Each list button starts a thread for loadDetail, whose dialog posts showDetail. That
 * dialog's clear button starts another thread for clear(), which asks the activity to show the
 * list again. All three worker steps send errors through fail(), which shows the error dialog; its
 * back action is a RetryTask.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import dev.brimevik.shell.AssistantActivity;

/**
 * Lists the service's request-cache entries, shows one entry's detail and clears it. Network work
 * runs on worker threads; each failure shows the error dialog, whose "back" returns to settings.
 */
public final class RequestCacheTask implements Runnable {
    private final AssistantActivity activity;
    private final String base;
    private final Dialog loading;

    public RequestCacheTask(AssistantActivity activity, String base, Dialog loading, int id) {
        this.activity = activity;
        this.base = base;
        this.loading = loading;
    }

    @Override public void run() {
        try {
            // The reply must hold an "items" array; a missing one throws and goes to fail().
            JSONArray list = AssistantActivity.getJson(base + "/api/request-cache").getJSONArray("items");
            ArrayList<JSONObject> items = new ArrayList<>();
            // Each item is validated before it is added, so a single invalid entry fails the whole
            // list and nothing is shown.
            for (int index = 0; index < list.length(); index += 1) {
                AssistantActivity.validateRequestCacheIndexItem(list.getJSONObject(index));
                items.add(list.getJSONObject(index));
            }
            activity.runOnUiThread(() -> {
                // A cancelled loading dialog drops the result.
                if (!loading.isShowing()) return;
                loading.dismiss();
                showList(items);
            });
        } catch (Throwable error) {
            fail(error);
        }
    }

    /**
     * Always posts to the UI thread, because it is called from worker threads; it dismisses the
     * loading dialog even on the detail and clear paths, where that dialog is already gone.
     */
    private void fail(Throwable error) {
        activity.runOnUiThread(() -> {
            loading.dismiss();
            activity.showErrorDialog("Request Cache", error, new RetryTask(activity, 0));
        });
    }

    private void showList(ArrayList<JSONObject> items) {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(activity.dp(14), activity.dp(8), activity.dp(14), activity.dp(16));
        // An empty index shows a muted placeholder line instead of buttons; the dialog still
        // opens.
        if (items.isEmpty()) {
            page.addView(activity.createText("尚无 requestId。", 14, AssistantActivity.COLOR_MUTED,
                    Typeface.NORMAL), AssistantActivity.fullWidthParams());
        }
        // The array lets each click listener reach the dialog, which is built only after every
        // button exists; show() fills holder[0] before any click can happen.
        AlertDialog[] holder = new AlertDialog[1];
        for (JSONObject item : items) {
            String requestId = item.optString("requestId");
            // For experienceId "notes", disposition "miss" and observedAt T the label is the
            // shortened id, " · notes", a newline, then "miss · T"; missing keys give empty
            // strings.
            Button button = activity.createButton(AssistantActivity.shorten(requestId) + " · "
                    + item.optString("experienceId") + "\n" + item.optString("disposition") + " · "
                    + item.optString("observedAt"), false);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // The list closes first, and the detail fetch runs off the UI thread.
            button.setOnClickListener(view -> {
                holder[0].dismiss();
                new Thread(() -> loadDetail(requestId), "ovxn-request-cache-detail").start();
            });
            LinearLayout.LayoutParams params = AssistantActivity.fullWidthParams();
            params.topMargin = activity.dp(8);
            page.addView(button, params);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(page);
        holder[0] = new AlertDialog.Builder(activity)
                .setTitle("Request Cache")
                .setView(scroll)
                .setPositiveButton("关闭", null)
                .show();
    }

    /**
     * Validation gets the requested id, so a detail whose requestId differs is rejected (the test
     * expects a shape error for that case).
     */
    private void loadDetail(String requestId) {
        try {
            JSONObject detail = AssistantActivity.getJson(detailUrl(requestId));
            AssistantActivity.validateRequestCacheDetail(requestId, detail);
            activity.runOnUiThread(() -> showDetail(requestId, detail));
        } catch (Throwable error) {
            fail(error);
        }
    }

    private void showDetail(String requestId, JSONObject detail) {
        TableLayout table = new TableLayout(activity);
        for (String key : new String[] {"requestId", "experienceId", "disposition", "observedAt",
                "ovxnArtifactIdentity"}) {
            table.addView(activity.createKeyValueRow(key, detail.optString(key)));
        }
        table.addView(activity.createKeyValueRow("delivery", detail.optJSONObject("delivery").toString()));
        JSONObject candidate = detail.optJSONObject("candidate");
        // A JSON null candidate is accepted by validation, and optJSONObject turns it into null
        // here, giving a single dash row.
        if (candidate == null) {
            table.addView(activity.createKeyValueRow("candidate", "—"));
        } else {
            table.addView(activity.createKeyValueRow("candidateIdentity", candidate.optString("candidateIdentity")));
            table.addView(activity.createKeyValueRow("entryCount", String.valueOf(candidate.optInt("entryCount"))));
            for (String key : new String[] {"manifestSize", "decodedSize", "zstdSize", "sourceBundleSize",
                    "ownerProgramSize"}) {
                // optInt gives 0 for a missing or non-numeric key, so such a size shows as
                // formatBytes(0).
                table.addView(activity.createKeyValueRow(key, AssistantActivity.formatBytes(candidate.optInt(key))));
            }
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(table);
        new AlertDialog.Builder(activity)
                .setTitle(AssistantActivity.shorten(requestId))
                .setView(scroll)
                .setNegativeButton("清理", (dialog, which) ->
                        new Thread(() -> clear(requestId), "ovxn-request-cache-delete").start())
                .setPositiveButton("关闭", null)
                .show();
    }

    /**
     * The list is reopened through the activity only after the delete succeeds; the test then sees
     * the empty-index placeholder.
     */
    private void clear(String requestId) {
        try {
            AssistantActivity.deleteJson(detailUrl(requestId));
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, "已清理 " + AssistantActivity.shorten(requestId), Toast.LENGTH_SHORT).show();
                activity.showRequestCacheList();
            });
        } catch (Throwable error) {
            fail(error);
        }
    }

    /**
     * Uri.encode escapes the id so it stays one path segment; "a b/c" becomes "a%20b%2Fc".
     */
    private String detailUrl(String requestId) {
        return base + "/api/request-cache/" + Uri.encode(requestId);
    }
}
