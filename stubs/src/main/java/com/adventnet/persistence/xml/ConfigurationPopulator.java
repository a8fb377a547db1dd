// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

/**
 * Writes the rows of a conf XML in a way of its own instead of DataAccess.
 */
public interface ConfigurationPopulator {

    public void populate(DataObject dataObject) throws Exception;

    public void update(DataObject dataObject) throws Exception;
}
