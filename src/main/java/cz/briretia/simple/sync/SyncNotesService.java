/*
 * A distinct service entry point, identical in behaviour to SyncService.
 */
package cz.briretia.simple.sync;

public class SyncNotesService extends SyncService{
	
}
