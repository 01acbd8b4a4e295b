/*
 * A click listener whose id decides what the payload is. 0 is a FavoriteItem, reopened for a
 * result; 1 is a one-element dialog holder, dismissed before the request cache list opens; 2 is a
 * String placed in the prompt input; any other id is a ProjectDescriptor, which is applied. A
 * payload of the wrong type throws ClassCastException.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import dev.brimevik.shell.AssistantActivity;

public final class IndexedClickListener implements View.OnClickListener {
    private final AssistantActivity activity;
    private final Object payload;
    private final int id;

    public IndexedClickListener(AssistantActivity activity, Object payload, int id) {
        this.activity = activity;
        this.payload = payload;
        this.id = id;
    }

    @Override public void onClick(View view) {
        switch (id) {
            case 0: {
                FavoriteItem favorite = (FavoriteItem) payload;
                Intent intent = AssistantActivity.remoteIntent(activity, favorite.title, favorite.experienceId,
                        favorite.requestId, favorite.base, favorite.manifestUrl, favorite.candidateIdentity,
                        favorite.manifestContentHash, favorite.manifestSize, true);
                activity.putFavoriteExtras(intent, favorite);
                // Started for a result under REQUEST_REMOTE_ACTIVITY so the activity can react
                // when the remote page returns.
                activity.startActivityForResult(intent, AssistantActivity.REQUEST_REMOTE_ACTIVITY);
                break;
            }
            case 1:
                ((AlertDialog[]) payload)[0].dismiss();
                activity.showRequestCacheList();
                break;
            case 2:
                activity.promptInput.setText((String) payload);
                break;
            default:
                // ManifestSyncTask builds its buttons with id 3, which lands here. It passes false
                // when it applies its own selection, but true here.
                activity.applyProject((ProjectDescriptor) payload, true);
                break;
        }
    }
}
