// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence.internal;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Names the bean that handles the operations on DataObjects.
 */
public class Operation {

    private static final Logger OUT = Logger.getLogger(Operation.class.getName());

    private Operation() {
    }

    public static void setOperationHandler(String handlerName) {
        OUT.log(Level.INFO, "Operations on DataObjects are handled by DataAccess; handler named {0}", handlerName);
    }
}
