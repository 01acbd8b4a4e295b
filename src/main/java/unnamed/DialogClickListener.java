/*
 * A click listener shared by two kinds of dialog buttons. With id 1 the payload is a FavoriteItem:
 * the dialog in holder[0] is dismissed and the favourite is unpinned, so holder[0] must be set
 * before that click. With any other id the payload is a TraceRecord, and its events open in a new
 * dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;

import java.util.Locale;

import dev.brimevik.shell.AssistantActivity;

public final class DialogClickListener implements View.OnClickListener {
    private final AssistantActivity activity;
    private final AlertDialog[] holder;
    private final Object payload;
    private final int id;

    public DialogClickListener(AssistantActivity activity, AlertDialog[] holder, Object payload, int id) {
        this.activity = activity;
        this.holder = holder;
        this.payload = payload;
        this.id = id;
    }

    @Override public void onClick(View view) {
        if (id == 1) {
            holder[0].dismiss();
            activity.unpinFavorite(((FavoriteItem) payload).candidateIdentity, "favorite.remove", null);
            return;
        }
        TraceRecord record = (TraceRecord) payload;
        TableLayout table = new TableLayout(activity);
        // The header row, flagged true, comes first. Each event offset is then formatted with one
        // decimal in the root locale, e.g. 12.36 becomes "12.4ms".
        table.addView(activity.createDetailRow("offset", "phase", "detail", true));
        for (TraceEvent event : record.events) {
            table.addView(activity.createDetailRow(String.format(Locale.ROOT, "%.1fms", event.offset),
                    event.phase, event.detail, false));
        }
        // The table sits inside a horizontal scroll view inside a vertical one, so both wide rows
        // and long traces can scroll.
        HorizontalScrollView wide = new HorizontalScrollView(activity);
        wide.addView(table);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(wide);
        new AlertDialog.Builder(activity)
                .setTitle(record.projectId + " · " + record.requestId)
                .setView(scroll)
                .setPositiveButton("关闭", null)
                .show();
    }
}
