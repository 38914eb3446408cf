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
		this.status = status;
		this.protocolVersion = protocolVersion;
		this.uid = uid;
		this.name = name;
	}
}
