/*
 * Runnable that runs the owner's sendLoop on the thread that MulticastDiscovery.start creates.
 */
package cz.briretia.android.discovery;

final class SendTask implements Runnable {

    final MulticastDiscovery owner;

    SendTask(MulticastDiscovery owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.sendLoop();
    }
}
