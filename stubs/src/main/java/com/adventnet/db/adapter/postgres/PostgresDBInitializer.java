// Stand-in of the persistence framework's database-server starter (not the product's code): the database
// server is not run by this project, so stopping it only logs what was asked.
package com.adventnet.db.adapter.postgres;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgresDBInitializer {

    private static final Logger OUT = Logger.getLogger(PostgresDBInitializer.class.getName());

    public void stopDBServer(String[] args) {
        OUT.log(Level.INFO, "Asked to stop the Postgres server with {0}; the server is not managed here", Arrays.asList(args));
    }
}
