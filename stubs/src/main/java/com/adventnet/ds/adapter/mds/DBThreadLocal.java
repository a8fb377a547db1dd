// Stand-in of the persistence framework's multi-data-source support (not the product's code).
package com.adventnet.ds.adapter.mds;

/**
 * The data source that the current thread works on; RelationalAPI connects to
 * the url.<name> of database_params.conf for any data source but "default".
 */
public class DBThreadLocal {

    private static final ThreadLocal<String> DATA_SOURCE = new ThreadLocal<String>();

    private DBThreadLocal() {
    }

    public static void set(String dataSourceName) {
        DATA_SOURCE.set(dataSourceName);
    }

    public static String get() {
        return DATA_SOURCE.get();
    }
}
