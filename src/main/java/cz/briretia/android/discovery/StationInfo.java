/*
 * Describes a discovered station by id, IP address, display name and port. equals and hashCode use
 * id, IP and port but not the name. MulticastDiscovery keys stations by id and uses equals to
 * decide whether an announcement is new information, so an announcement that differs only in name
 * is not treated as a change.
 */
package cz.briretia.android.discovery;

public final class StationInfo {

    public StationInfo(String id, String ip, String name, int port) {
        this.id = id;
        this.ip = ip;
        this.name = name;
        this.port = port;
    }

    private String id;
    private String ip;
    private String name;
    private int port;

    public final String getId() {
        return id;
    }

    public final String getIp() {
        return ip;
    }

    public final int getPort() {
        return port;
    }

    /**
     * Hashes the same three fields that equals compares, so equal stations always give equal
     * hashes.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((ip == null) ? 0 : ip.hashCode());
        result = prime * result + port;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        StationInfo other = (StationInfo) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (ip == null) {
            if (other.ip != null)
                return false;
        } else if (!ip.equals(other.ip))
            return false;
        if (port != other.port)
            return false;
        return true;
    }

    /**
     * Includes the name even though equals ignores it.
     */
    @Override
    public final String toString() {
        return "MuStationInfo [id=" + id + ", ip=" + ip + ", name=" + name + ", port=" + port + "]";
    }

}
