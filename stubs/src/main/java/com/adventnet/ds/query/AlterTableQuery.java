// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.util.List;

/**
 * A change of a table's definition. Operation types: 1 add column, 2 modify
 * column, 3 drop column, 4 add unique key, 5 drop unique key, 6 add foreign
 * key, 7 drop foreign key, 8 drop primary key, 9 add primary key, 10 add
 * index, 11 drop index.
 */
public interface AlterTableQuery {

    public static final int ADD_COLUMN = 1;
    public static final int MODIFY_COLUMN = 2;
    public static final int DELETE_COLUMN = 3;
    public static final int ADD_UNIQUE_KEY = 4;
    public static final int DELETE_UNIQUE_KEY = 5;
    public static final int ADD_FOREIGN_KEY = 6;
    public static final int DELETE_FOREIGN_KEY = 7;
    public static final int DELETE_PRIMARY_KEY = 8;
    public static final int ADD_PRIMARY_KEY = 9;
    public static final int ADD_INDEX = 10;
    public static final int DELETE_INDEX = 11;

    public String getTableName();

    public int getOperationType();

    public String getColumnName();

    public void setColumnName(String columnName);

    public String getDataType();

    public void setDataType(String dataType);

    public int getMaxLength();

    public void setMaxLength(int maxLength);

    public boolean isNullable();

    public void setNullable(boolean nullable);

    public Object getDefaultValue();

    public void setDefaultValue(Object defaultValue);

    public boolean isUnique();

    public void setUnique(boolean unique);

    public String getDescription();

    public void setDescription(String description);

    public String getDisplayName();

    public void setDisplayName(String displayName);

    public AllowedValues getAllowedValues();

    public void setAllowedValues(AllowedValues allowedValues);

    public UniqueValueGeneration getUniqueValueGeneration();

    public void setUniqueValueGeneration(UniqueValueGeneration uvg);

    public boolean isExecutable();

    public void setIsExecutable(boolean executable);

    public String getConstraintName();

    public void setConstraintName(String constraintName);

    public List getPKColumns();

    public void setPKColumns(List columns);

    public List getUniqueCols();

    public void setUniqueCols(List columns);

    public List getIndexColumns();

    public void setIndexColumns(List columns);

    public int getFKConstraint();

    public void setFKConstraint(int constraint);

    public String getFKMasterTableName();

    public void setFKMasterTableName(String masterTableName);

    public List getFKLocalColumns();

    public void setFKLocalColumns(List columns);

    public List getFKReferenceColumns();

    public void setFKReferenceColumns(List columns);

    public boolean isBidirectional();

    public void setBidirectional(boolean bidirectional);

    /**
     * Checks that the values that the operation needs are set.
     */
    public void validate() throws QueryConstructionException;
}
