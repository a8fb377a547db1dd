// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.adapter;

/**
 * The adapter of the configured database (DBName of database_params.conf).
 */
public class DBAdapter {

    private String dbName;
    private SQLGenerator sqlGenerator;

    public DBAdapter(String dbName) {
        this.dbName = dbName;
        this.sqlGenerator = new SQLGenerator(dbName);
    }

    public String getDBName() {
        return dbName;
    }

    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }
}
