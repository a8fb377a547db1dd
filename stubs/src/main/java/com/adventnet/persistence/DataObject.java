// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

/**
 * Rows of tables, and the operations (ActionInfo) done on them since they were
 * read or made.
 */
public interface DataObject {

    /** The rows of the table, or of all tables in the order they came when the table is null. */
    public Iterator getRows(String tableName) throws DataAccessException;

    public Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    public Row getRow(String tableName) throws DataAccessException;

    public Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    /** The row of the table with the same primary key as the given row. */
    public Row getRow(String tableName, Row condition) throws DataAccessException;

    public Row findRow(Row row) throws DataAccessException;

    public void addRow(Row row) throws DataAccessException;

    public void updateRow(Row row) throws DataAccessException;

    public void deleteRow(Row row) throws DataAccessException;

    /** Deletes the rows of the table with the key of the condition, or all when it is null. */
    public void deleteRows(String tableName, Row condition) throws DataAccessException;

    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    /** Deletes the rows of the table that match, leaving the rows that refer to them. */
    public void deleteRowsIgnoreFK(String tableName, Criteria criteria) throws DataAccessException;

    public void append(DataObject dataObject) throws DataAccessException;

    /** Adds the rows that this DataObject does not hold yet. */
    public void merge(DataObject dataObject) throws DataAccessException;

    /** The operations that turn this DataObject into the latest one, rows matched by primary key. */
    public DataObject diff(DataObject latest) throws DataAccessException;

    public List getTableNames() throws DataAccessException;

    public boolean containsTable(String tableName) throws DataAccessException;

    public int size(String tableName) throws DataAccessException;

    public boolean isEmpty();

    /** Sets the column of every row of the table. */
    public void set(String tableName, String columnName, Object value) throws DataAccessException;

    /** The values of the column in the rows of the table. */
    public <T> Iterator<T> get(String tableName, String columnName) throws DataAccessException;

    /** The given row and the rows of the given tables joined to it by foreign keys. */
    public DataObject getDataObject(List tableNames, Row row) throws DataAccessException;

    public List getOperations();

    public Object clone();
}
