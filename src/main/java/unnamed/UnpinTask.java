/*
 * A delete failure reports through the receiver and returns before the favourite list is touched.
 * Otherwise the UI-thread step removes the entry, saves, and puts item back at the same index if
 * the save throws, so the in-memory list matches what was stored.
 */
package unnamed;

import android.os.ResultReceiver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import dev.brimevik.shell.AssistantActivity;

/**
 * Deletes the favourite's cached page on a worker thread, then removes the favourite from the list
 * and the store on the UI thread.
 */
public final class UnpinTask implements Runnable {
    private final AssistantActivity activity;
    private final FavoriteItem item;
    private final String candidateIdentity;
    private final ResultReceiver receiver;
    private final String action;

    public UnpinTask(AssistantActivity activity, FavoriteItem item, String candidateIdentity,
            ResultReceiver receiver, String action) {
        this.activity = activity;
        this.item = item;
        this.candidateIdentity = candidateIdentity;
        this.receiver = receiver;
        this.action = action;
    }

    @Override public void run() {
        try {
            // Only a well-formed identity names a directory of the candidate cache.
            File page = new File(activity.getNoBackupFilesDir(), "ovxn/remote/candidates/" + candidateIdentity);
            // An identity such as "../x" fails the match, so nothing is deleted; a directory that
            // does not exist also goes straight to the list update.
            if (candidateIdentity.matches("[a-f0-9]{64}") && page.exists()) {
                try (Stream<Path> paths = Files.walk(page.toPath())) {
                    // Reverse order puts each child path before its parent, so every directory is
                    // already empty when it is deleted.
                    for (Object path : paths.sorted(Comparator.reverseOrder()).toArray()) {
                        Files.delete((Path) path);
                    }
                }
            }
        } catch (IOException error) {
            activity.runOnUiThread(() -> AssistantActivity.sendResult(receiver, action, false,
                    "删除本地页面失败：" + AssistantActivity.errorMessage(error)));
            return;
        }
        activity.runOnUiThread(() -> {
            // The favourite is found by candidateIdentity, not by item; when none is found (index
            // -1) the save still runs and success is still reported.
            int index = activity.indexOfFavorite(candidateIdentity);
            if (index >= 0) activity.favorites.remove(index);
            try {
                activity.saveFavorites();
            } catch (Throwable error) {
                if (index >= 0) activity.favorites.add(index, item);
                AssistantActivity.sendResult(receiver, action, false,
                        "保存常用失败：" + AssistantActivity.errorMessage(error));
                return;
            }
            activity.renderFavorites();
            AssistantActivity.sendResult(receiver, action, true, "已删除常用及本地页面。");
        });
    }
}
