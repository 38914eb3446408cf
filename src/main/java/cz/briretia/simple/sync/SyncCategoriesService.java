package cz.briretia.simple.sync;

/**
 * Categories sync service.
 */
public class SyncCategoriesService extends SyncService {

}
