/*
 * Does the activity's deferred start-up once, after the first frame is drawn. It restores the
 * favourites from the MMKV store and the base URL from shared preferences. It then removes the
 * blocker, restores focus and accessibility, and either asks for a base URL or starts the first
 * manifest sync.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.tencent.mmkv.MMKV;

import org.json.JSONArray;
import org.json.JSONObject;

import dev.brimevik.shell.AssistantActivity;

/**
 * Start-up work after the first frame: opens the favourite store, loads the saved favourites and
 * base URL, lifts the blocker and starts the first manifest sync. A draw listener cannot remove
 * itself inside onDraw, so the work is posted.
 */
public final class LayoutDrawListener implements ViewTreeObserver.OnDrawListener, Runnable {
    private final AssistantActivity activity;

    public LayoutDrawListener(AssistantActivity activity) {
        this.activity = activity;
    }

    @Override public void onDraw() {
        // hasState makes every later draw a no-op, so run is posted only once even when several
        // frames are drawn before it runs.
        if (activity.hasState) return;
        activity.hasState = true;
        activity.root.post(this);
    }

    @Override public void run() {
        activity.root.getViewTreeObserver().removeOnDrawListener(this);
        try {
            MMKV.initialize(activity);
            activity.store = MMKV.mmkvWithID("ovxn-assistant");
            String state = activity.store.decodeString("state", null);
            if (state != null) {
                // The saved state has the shape {"items":[...]}, and every field is required: a
                // missing or wrongly typed one throws.
                JSONArray items = new JSONObject(state).getJSONArray("items");
                for (int index = 0; index < items.length(); index += 1) {
                    JSONObject item = items.getJSONObject(index);
                    activity.favorites.add(new FavoriteItem(item.getString("title"),
                            item.getString("experienceId"), item.getString("requestId"), item.getString("base"),
                            item.getString("manifestUrl"), item.getString("candidateIdentity"),
                            item.getString("manifestContentHash"), item.getInt("manifestSize"),
                            item.getBoolean("allowInsecureHttp")));
                }
            }
        } catch (Throwable error) {
            Log.e("OVXN_ASSISTANT", "favorite.store.load.failed", error);
            // A failure partway through drops the favourites already added as well, so the list is
            // never half loaded. For example, if the third item is bad, the first two are removed
            // too.
            activity.favorites.clear();
        }
        activity.renderFavorites();
        // The base URL is kept in shared preferences, not in the MMKV store. The empty default
        // means none has been set yet.
        String base = activity.getSharedPreferences("ovxn-assistant", Context.MODE_PRIVATE)
                .getString("base-url", "");
        activity.baseUrlInput.setText(base);
        // The blocker is removed and focus and accessibility are restored only after the
        // favourites and the base URL are in place.
        activity.root.removeView(activity.blocker);
        activity.root.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        activity.root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        // An empty base URL opens the drawer to ask for one; the sync runs only when a URL exists.
        if (base.isEmpty()) {
            activity.statusText.setText("请在菜单中填写 SaaS base URL。");
            activity.setDrawerVisible(true);
        } else {
            activity.syncManifest();
        }
    }
}
