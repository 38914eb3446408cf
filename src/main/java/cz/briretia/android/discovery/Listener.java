/*
 * Callback that MulticastDiscovery invokes when its station map changes or discovery stops.
 */
package cz.briretia.android.discovery;

public interface Listener {
    void onChanged();
}
