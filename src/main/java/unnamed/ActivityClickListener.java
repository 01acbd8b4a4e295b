/*
 * A single click listener for the activity's buttons, where the id chooses the action. 0 opens the
 * drawer, 1 syncs the manifest, 2 and 3 open the page list in examples or published mode, 4 shows
 * traces, 5 shows settings and 6 submits; any other id closes the drawer.
 */
package unnamed;

import android.view.View;

import dev.brimevik.shell.AssistantActivity;

public final class ActivityClickListener implements View.OnClickListener {
    private final AssistantActivity activity;
    private final int id;

    public ActivityClickListener(AssistantActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override public void onClick(View view) {
        switch (id) {
            case 0: activity.setDrawerVisible(true); break;
            case 1: activity.syncManifest(); break;
            case 2: activity.openPublishedPages("examples"); break;
            case 3: activity.openPublishedPages("published"); break;
            case 4: activity.showTraceViewer(); break;
            case 5: activity.showSettingsDialog(); break;
            case 6: activity.submit(); break;
            default: activity.setDrawerVisible(false); break;
        }
    }
}
