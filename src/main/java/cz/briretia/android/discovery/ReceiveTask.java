/*
 * Runnable that runs the owner's blocking receiveLoop on its own thread, which
 * MulticastDiscovery.start creates.
 */
package cz.briretia.android.discovery;

final class ReceiveTask implements Runnable {

    final MulticastDiscovery owner;

    ReceiveTask(MulticastDiscovery owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.receiveLoop();
    }
}
