// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

    private String tableName;
    private String columnName;
    private String dataType;
    private int maxLength = 0;
    private boolean nullable = true;
    private Object defaultValue;
    private boolean unique = false;
    private String description;
    private String displayName;
    private AllowedValues allowedValues;
    private UniqueValueGeneration uvg;

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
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

    /** An empty AllowedValues removes the restriction. */
    public void setAllowedValues(AllowedValues allowedValues) {
        this.allowedValues = (allowedValues == null || allowedValues.isEmpty()) ? null : allowedValues;
    }

    public UniqueValueGeneration getUniqueValueGeneration() { return uvg; }
    public void setUniqueValueGeneration(UniqueValueGeneration uvg) { this.uvg = uvg; }

    public String toString() {
        return tableName + "." + columnName + " " + dataType + "(" + maxLength + ")" + (nullable ? "" : " NOT NULL")
                + (defaultValue != null ? " DEFAULT " + defaultValue : "") + (uvg != null ? " GENERATOR " + uvg : "")
                + (allowedValues != null ? " " + allowedValues : "");
    }
}
