/*
 * Loads the experience list from base + "/api/experiences" on a worker thread. Each entry is
 * parsed into a ProjectDescriptor in a local list, and only then is the activity's state replaced
 * on the UI thread. On success, show replaces activity.items, rebuilds the drawer buttons and
 * applies a selection. On failure only the status text changes, and both paths re-enable the
 * submit button.
 */
package unnamed;

import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import dev.brimevik.shell.AssistantActivity;

/**
 * Lists the service's experiences on a worker thread, then fills the drawer and selects the
 * current experience (or the first one) on the UI thread.
 */
public final class ManifestSyncTask implements Runnable {
    private final AssistantActivity activity;
    private final String base;

    public ManifestSyncTask(AssistantActivity activity, String base, int id) {
        this.activity = activity;
        this.base = base;
    }

    @Override public void run() {
        // Parsing into a local list means that a bad entry partway through leaves activity.items
        // and the drawer exactly as they were.
        ArrayList<ProjectDescriptor> loaded = new ArrayList<>();
        try {
            JSONArray experiences = AssistantActivity.getJson(base + "/api/experiences").getJSONArray("experiences");
            for (int index = 0; index < experiences.length(); index += 1) {
                JSONObject experience = experiences.getJSONObject(index);
                ArrayList<String> suggestions = new ArrayList<>();
                JSONArray list = experience.optJSONArray("suggestions");
                // Suggestions are optional, and a missing array yields an empty list.
                for (int i = 0; list != null && i < list.length(); i += 1) suggestions.add(list.getString(i));
                // id, kind and title are required. A missing description becomes "", a missing
                // acceptsPrompt becomes false, and promptHint is null when it is absent or JSON
                // null.
                loaded.add(new ProjectDescriptor(experience.getString("id"), experience.getString("kind"),
                        experience.getString("title"), experience.optString("description"),
                        experience.optBoolean("acceptsPrompt"),
                        experience.isNull("promptHint") ? null : experience.getString("promptHint"), suggestions));
            }
        } catch (Exception error) {
            activity.runOnUiThread(() -> {
                activity.statusText.setText(AssistantActivity.errorMessage(error));
                activity.submitButton.setEnabled(true);
            });
            return;
        }
        activity.runOnUiThread(() -> show(loaded));
    }

    private void show(ArrayList<ProjectDescriptor> loaded) {
        activity.items.clear();
        activity.items.addAll(loaded);
        activity.exampleList.removeAllViews();
        // The first experience is the default, replaced by the one whose id matches
        // currentProjectId. For ids [a, b, c] with current b, b is chosen; with current z, a is
        // chosen; with an empty list nothing is applied.
        ProjectDescriptor selected = loaded.isEmpty() ? null : loaded.get(0);
        for (ProjectDescriptor descriptor : loaded) {
            if (descriptor.id.equals(activity.currentProjectId)) selected = descriptor;
            Button button = activity.createButton(descriptor.title, false);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // Id 3 reaches the default branch of IndexedClickListener, which applies this
            // descriptor.
            button.setOnClickListener(new IndexedClickListener(activity, descriptor, 3));
            LinearLayout.LayoutParams params = AssistantActivity.fullWidthParams();
            params.bottomMargin = activity.dp(8);
            activity.exampleList.addView(button, params);
        }
        if (selected != null) activity.applyProject(selected, false);
        activity.statusText.setText("已连接体验服务 · " + loaded.size() + " 个体验");
        // Submit is re-enabled here and in the error path alike, so it never stays disabled after
        // a sync.
        activity.submitButton.setEnabled(true);
    }
}
