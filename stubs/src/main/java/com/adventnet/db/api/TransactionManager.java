// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.api;

import java.sql.SQLException;

/**
 * One transaction at a time, on one connection that RelationalAPI.getConnection()
 * hands out while it is open; begin may nest.
 */
public class TransactionManager {

    private RelationalAPI relAPI;

    TransactionManager(RelationalAPI relAPI) {
        this.relAPI = relAPI;
    }

    public void begin() throws SQLException {
        relAPI.begin();
    }

    public void commit() throws SQLException {
        relAPI.commit();
    }

    public void rollback() throws SQLException {
        relAPI.rollback();
    }
}
