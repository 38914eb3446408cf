/*
 * Pairs a local id with a raw contact; insertContacts sends the id and the contact's toMap()
 * result.
 */
package cz.briretia.simple.localsync;

import cz.briretia.simple.sync.RawContact;

public final class ContactItem {
	public long id;
	public RawContact contact;
	
	public ContactItem(long id, RawContact contact) {
		this.id = id;
		this.contact = contact;
	}
}
