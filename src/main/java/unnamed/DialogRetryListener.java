/*
 * A dialog button listener that runs the given retry action on every click, whichever button was
 * pressed.
 */
package unnamed;

import android.content.DialogInterface;

public final class DialogRetryListener implements DialogInterface.OnClickListener {
    private final Runnable retry;

    public DialogRetryListener(int id, Runnable retry) {
        this.retry = retry;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        retry.run();
    }
}
