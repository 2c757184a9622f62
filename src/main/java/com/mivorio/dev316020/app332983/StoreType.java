/*
 * Lists the app stores with numeric codes. detectStore picks the first constant coded 0, which
 * with the codes declared here is GOOGLE_PLAY.
 */
package com.mivorio.dev316020.app332983;

public enum StoreType {
    GOOGLE_PLAY(0),
    AMAZON_APP_STORE(1),
    SAMSUNG_APP_STORE(2);

    private final int storeCode;

    public static StoreType detectStore() {
        return GOOGLE_PLAY.storeCode == 0 ? GOOGLE_PLAY :
                AMAZON_APP_STORE.storeCode == 0 ? AMAZON_APP_STORE :
                        SAMSUNG_APP_STORE.storeCode == 0 ? SAMSUNG_APP_STORE : GOOGLE_PLAY;
    }

    private StoreType(int in) {
        storeCode = in;
    }
}
