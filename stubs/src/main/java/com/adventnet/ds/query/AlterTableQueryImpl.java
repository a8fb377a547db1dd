// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;

import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {

    private String tableName;
    private String columnName;
    private int operationType;
    private String dataType;
    private int maxLength = 0;
    private boolean nullable = true;
    private Object defaultValue;
    private boolean unique = false;
    private String description;
    private String displayName;
    private AllowedValues allowedValues;
    private UniqueValueGeneration uvg;
    private boolean executable = true;
    private String constraintName;
    private List pkColumns;
    private List uniqueCols;
    private List indexColumns;
    private int fkConstraint = 0;
    private String fkMasterTableName;
    private List fkLocalColumns;
    private List fkReferenceColumns;
    private boolean bidirectional = false;

    public AlterTableQueryImpl(String tableName, String columnName, int operationType) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.operationType = operationType;
    }

    public AlterTableQueryImpl(String tableName, int operationType) {
        this(tableName, null, operationType);
    }

    public String getTableName() { return tableName; }
    public int getOperationType() { return operationType; }
    public String getColumnName() { return columnName; }
    public void setColumnName(String columnName) { this.columnName = columnName; }
    public String getDataType() { return dataType; }
    public void setDataType(String dataType) { this.dataType = dataType; }
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public boolean isNullable() { return nullable; }
    public void setNullable(boolean nullable) { this.nullable = nullable; }
    public Object getDefaultValue() { return defaultValue; }
    public void setDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; }
    public boolean isUnique() { return unique; }
    public void setUnique(boolean unique) { this.unique = unique; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public AllowedValues getAllowedValues() { return allowedValues; }
    public void setAllowedValues(AllowedValues allowedValues) { this.allowedValues = allowedValues; }
    public UniqueValueGeneration getUniqueValueGeneration() { return uvg; }
    public void setUniqueValueGeneration(UniqueValueGeneration uvg) { this.uvg = uvg; }
    public boolean isExecutable() { return executable; }
    public void setIsExecutable(boolean executable) { this.executable = executable; }
    public String getConstraintName() { return constraintName; }
    public void setConstraintName(String constraintName) { this.constraintName = constraintName; }
    public List getPKColumns() { return pkColumns; }
    public void setPKColumns(List columns) { this.pkColumns = columns; }
    public List getUniqueCols() { return uniqueCols; }
    public void setUniqueCols(List columns) { this.uniqueCols = columns; }
    public List getIndexColumns() { return indexColumns; }
    public void setIndexColumns(List columns) { this.indexColumns = columns; }
    public int getFKConstraint() { return fkConstraint; }
    public void setFKConstraint(int constraint) { this.fkConstraint = constraint; }
    public String getFKMasterTableName() { return fkMasterTableName; }
    public void setFKMasterTableName(String masterTableName) { this.fkMasterTableName = masterTableName; }
    public List getFKLocalColumns() { return fkLocalColumns; }
    public void setFKLocalColumns(List columns) { this.fkLocalColumns = columns; }
    public List getFKReferenceColumns() { return fkReferenceColumns; }
    public void setFKReferenceColumns(List columns) { this.fkReferenceColumns = columns; }
    public boolean isBidirectional() { return bidirectional; }
    public void setBidirectional(boolean bidirectional) { this.bidirectional = bidirectional; }

    public void validate() throws QueryConstructionException {
        if (tableName == null) {
            throw new QueryConstructionException("The table name is not set");
        }
        switch (operationType) {
            case ADD_COLUMN:
            case MODIFY_COLUMN:
                require(columnName != null && dataType != null, "column name and data type");
                break;
            case DELETE_COLUMN:
                require(columnName != null, "column name");
                break;
            case ADD_UNIQUE_KEY:
                require(constraintName != null && notEmpty(uniqueCols), "constraint name and unique columns");
                break;
            case ADD_FOREIGN_KEY:
                require(constraintName != null && fkMasterTableName != null && notEmpty(fkLocalColumns)
                        && fkReferenceColumns != null && fkLocalColumns.size() == fkReferenceColumns.size(),
                        "constraint name, master table and as many local as reference columns");
                break;
            case ADD_PRIMARY_KEY:
                require(constraintName != null && notEmpty(pkColumns), "constraint name and primary key columns");
                break;
            case ADD_INDEX:
                require(constraintName != null && notEmpty(indexColumns), "constraint name and index columns");
                break;
            case DELETE_UNIQUE_KEY:
            case DELETE_FOREIGN_KEY:
            case DELETE_PRIMARY_KEY:
            case DELETE_INDEX:
                require(constraintName != null, "constraint name");
                break;
            default:
                throw new QueryConstructionException("Unknown operation type " + operationType);
        }
    }

    private static boolean notEmpty(List list) {
        return list != null && !list.isEmpty();
    }

    private void require(boolean set, String what) throws QueryConstructionException {
        if (!set) {
            throw new QueryConstructionException("The " + what + " must be set for the operation " + operationType + " on " + tableName);
        }
    }

    public String toString() {
        return "AlterTableQuery[" + operationType + " " + tableName + (columnName != null ? "." + columnName : "")
                + (constraintName != null ? " " + constraintName : "") + (dataType != null ? " " + dataType + "(" + maxLength + ")" : "")
                + (operationType <= 2 ? " nullable=" + nullable + " default=" + defaultValue : "") + "]";
    }
}
