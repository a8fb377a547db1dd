// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.ds.query;

/**
 * A query on tables of the data dictionaries.
 */
public interface Query {

    public Criteria getCriteria();

    public void setCriteria(Criteria criteria);
}
