/*
 * Shows a scrollable list of the pages the experience service offers for one list mode, and opens
 * a chosen page in the remote page screen. onCreate builds the views and starts a background
 * thread that fetches the list. The result or the error message is handed back to the UI thread,
 * and show adds one button per page. The base URL and the mode come from the launching intent's
 * extras.
 */
package dev.brimevik.shell;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the pages the experience service offers for one list mode ("examples" or "published")
 * and opens the chosen one in RemoteActivity.
 */
public final class PublishedPagesActivity extends Activity {
    /**
     * Holds one button per fetched page. Only show fills it, on the UI thread.
     */
    private LinearLayout list;
    /**
     * Starts with the loading text, then shows either the page count or the error message.
     */
    private TextView statusText;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String base = getIntent().getStringExtra("ovxnPublishedPagesBaseUrl");
        String mode = getIntent().getStringExtra("ovxnPageListMode");
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(18), dp(20), dp(24));
        content.setBackgroundColor(AssistantActivity.COLOR_BACKGROUND);
        // Only a mode exactly equal to "examples" gets the examples title; any other value,
        // including a missing extra, gets the published title.
        content.addView(text("examples".equals(mode) ? "示例页" : "已发布 SDUI 页面", 24,
                AssistantActivity.COLOR_INK, Typeface.BOLD), AssistantActivity.fullWidthParams());
        statusText = text("正在读取页面列表…", 14, AssistantActivity.COLOR_MUTED, Typeface.NORMAL);
        content.addView(statusText, AssistantActivity.fullWidthParams());
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        content.addView(list, AssistantActivity.fullWidthParams());
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(content);
        setContentView(scroll);
        // The HTTP request runs on its own named thread so the UI thread is never blocked by it.
        new Thread(() -> load(base, mode), "ovxn-published-pages").start();
    }

    private void load(String base, String mode) {
        try {
            // The mode is URL-encoded so it travels as a single query value. A response without a
            // "pages" array throws here and ends up in the status text.
            JSONArray pages = AssistantActivity.getJson(base + "/api/pages?mode=" + Uri.encode(mode))
                    .getJSONArray("pages");
            runOnUiThread(() -> show(base, pages));
        } catch (Exception error) {
            // Every failure, including a JSON parse error, replaces the loading text with the
            // error message and leaves the list empty.
            runOnUiThread(() -> statusText.setText(AssistantActivity.errorMessage(error)));
        }
    }

    private void show(String base, JSONArray pages) {
        // The count is shown even when the list is empty, e.g. "0 个页面".
        statusText.setText(pages.length() + " 个页面");
        for (int index = 0; index < pages.length(); index += 1) {
            JSONObject page = pages.optJSONObject(index);
            Button button = new Button(this);
            button.setText(page.optString("title"));
            button.setAllCaps(false);
            button.setTextColor(AssistantActivity.COLOR_SURFACE);
            button.setBackgroundColor(Color.WHITE);
            // Each button captures its own page object. Missing keys become "" from optString and
            // 0 from optInt. The request id is null and the last argument is false, whereas
            // reopening a favourite passes its stored request id and true.
            button.setOnClickListener(view -> startActivity(AssistantActivity.remoteIntent(this,
                    page.optString("title"), page.optString("experienceId"), null, base,
                    page.optString("manifestUrl"), page.optString("candidateIdentity"),
                    page.optString("manifestContentHash"), page.optInt("manifestSize"), false)));
            LinearLayout.LayoutParams params = AssistantActivity.fullWidthParams();
            params.topMargin = dp(8);
            list.addView(button, params);
        }
    }

    private TextView text(String value, int size, int color, int style) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, style);
        return view;
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and rounding, e.g. 20 dp at
     * density 2.75 gives 55 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
