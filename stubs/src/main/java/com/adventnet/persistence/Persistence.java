// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

/**
 * The Persistence bean (BeanUtil.lookup("Persistence")).
 */
public interface Persistence {

    public DataObject add(DataObject dataObject) throws DataAccessException;

    public DataObject update(DataObject dataObject) throws DataAccessException;

    public void delete(Row row) throws DataAccessException;

    public void delete(Criteria criteria) throws DataAccessException;
}
