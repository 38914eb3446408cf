/*
 * Polls once a second while a direct sync is running, by reposting the activity's abortTask
 * through its handler, and closes the activity once the sync has stopped.
 */
package cz.briretia.simple.sync;

  final class AbortSyncRunnable implements Runnable {
    final AbortSyncActivity activity;

    AbortSyncRunnable(AbortSyncActivity activity) {
      this.activity = activity;
    }

    @Override
    public final void run() {
      if (!DirectSyncService.isRunning(activity)) {
        activity.finish();
        return;
      }
      if (activity.abortTask != null) {
        activity.handler.postDelayed(activity.abortTask, 1000L);
      }
    }
  }
