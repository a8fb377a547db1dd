// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {

    public QueryConstructionException(String message) {
        super(message);
    }
}
