/*
 * Passes each reported percent value straight to the adapter as pending operations, without
 * scaling or checks.
 */
package cz.briretia.simple.sync;

final class StatusForwarder implements PercentListener {
    final LocalSyncAdapter adapter;

    StatusForwarder(LocalSyncAdapter adapter) {
      this.adapter = adapter;
    }

    @Override
    public final void onPercent(int percent) {
      adapter.addPendingOperations(percent);
    }
  }
