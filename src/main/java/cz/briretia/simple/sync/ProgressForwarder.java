/*
 * Relays each progress message to the adapter's ongoing notification and marks progress on its
 * sync result, once per message.
 */
package cz.briretia.simple.sync;

final class ProgressForwarder implements ProgressTextListener {
    final LocalSyncAdapter adapter;

    ProgressForwarder(LocalSyncAdapter adapter) {
      this.adapter = adapter;
    }

    @Override
    public final void onMessage(String method, String message) {
      adapter.showOngoingNotification(method, message);
      adapter.syncResult.madeSomeProgress();
    }
  }
