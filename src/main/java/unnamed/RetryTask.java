package unnamed;

import dev.brimevik.shell.AssistantActivity;

/**
 * "Back" from a request-cache error: returns to the settings dialog the request cache was opened
 * from.
 */
public final class RetryTask implements Runnable {
    private final AssistantActivity activity;

    public RetryTask(AssistantActivity activity, int id) {
        this.activity = activity;
    }

    @Override public void run() {
        activity.showSettingsDialog();
    }
}
