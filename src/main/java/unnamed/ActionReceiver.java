package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import dev.brimevik.shell.AssistantActivity;

/**
 * Receives the favourite actions of a remote page: the data carries "action", the typed name as
 * "input" (add only) and the ResultReceiver for the reply as "receiver".
 */
public final class ActionReceiver extends ResultReceiver {
    private final AssistantActivity activity;
    private final FavoriteItem item;

    public ActionReceiver(AssistantActivity activity, Handler handler, FavoriteItem item) {
        super(handler);
        this.activity = activity;
        this.item = item;
    }

    @Override protected void onReceiveResult(int resultCode, Bundle data) {
        String action = data.getString("action");
        ResultReceiver reply = data.getParcelable("receiver");
        if ("favorite.add".equals(action)) {
            String name = data.getString("input", "").trim();
            activity.pinFavorite(name.isEmpty() ? item : new FavoriteItem(name, item.experienceId,
                    item.requestId, item.base, item.manifestUrl, item.candidateIdentity, item.manifestContentHash,
                    item.manifestSize, item.allowInsecureHttp), action, reply);
        } else if ("favorite.remove".equals(action)) {
            activity.unpinFavorite(item.candidateIdentity, action, reply);
        } else {
            AssistantActivity.sendResult(reply, action, false, "常用页面最多 5 个。");
        }
    }
}
