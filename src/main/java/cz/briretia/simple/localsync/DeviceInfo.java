/*
 * The station's answer to ServerInfo: request status (0 ok), protocol version, uid (or the error
 * text when the status is not 0) and machine name.
 */
package cz.briretia.simple.localsync;

public final class DeviceInfo {
	public long status;
	public long protocolVersion;
	public String uid;
	public String name;

	public DeviceInfo(Long status, Long protocolVersion, String uid, String name) {
		// a key the station left out counts as 0
		this.status = status == null ? 0 : status;
		this.protocolVersion = protocolVersion == null ? 0 : protocolVersion;
		this.uid = uid;
		this.name = name;
	}
}
