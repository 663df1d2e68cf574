/*
 * Chooses the storage from the system property es.storagetype, default "highlevel" and compared
 * ignoring case; that value yields a new EsStorageImpl for the region, any other yields null.
 */
package kd.scm.common.es.storage;

import kd.scm.common.es.storage.highlevel.EsStorageImpl;

public class EsStorageFactory {

    private EsStorageFactory() {
        throw new IllegalStateException("Utility class");
    }

    public static EsStorage getStorage(String region) {
        String storageType = System.getProperty("es.storagetype", "highlevel");
        if("highlevel".equalsIgnoreCase(storageType)) {
            return new EsStorageImpl(region);
        }
        return null;
    }
}
