// Stand-in of the persistence framework's multi-data-source service (not the product's code): it only logs.
package com.adventnet.ds.adapter.mds;

import com.adventnet.mfw.service.Service;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MDSService implements Service {

    private static final Logger OUT = Logger.getLogger(MDSService.class.getName());

    public void create(Object serviceConfig) throws Exception {
        OUT.log(Level.INFO, "MDSService created with {0}", serviceConfig);
    }

    public void start() throws Exception {
        OUT.log(Level.INFO, "MDSService started; data sources are reached through DBThreadLocal");
    }
}
