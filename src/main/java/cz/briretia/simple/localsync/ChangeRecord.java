package cz.briretia.simple.localsync;

import cz.briretia.util.DateUtils;

import java.util.Date;

/**
 * One entry of the station's file change list: path, action, Base64 MD5, directory flag (kind 1),
 * the station's file time and size.
 */
public final class ChangeRecord {
	public String path;
	public int action;
	public String md5;
	public int kind;
	public long modifiedMillis;
	public long size;

	public ChangeRecord(String path, int action, String md5, int kind, String time, long size) {
		this.path = path;
		this.action = action;
		this.md5 = md5;
		this.kind = kind;
		Date d = DateUtils.parseIsoDateMillis(time);
		this.modifiedMillis = d == null ? 0 : d.getTime();
		this.size = size;
	}
}
