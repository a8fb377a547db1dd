// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence.metadata;

import java.util.List;

/**
 * The values a column may take: a list, a range, or a pattern. One with none
 * of them set stands for no restriction.
 */
public class AllowedValues {

    private Object fromVal;
    private Object toVal;
    private List valueList;
    private String pattern;

    public Object getFromVal() { return fromVal; }
    public void setFromVal(Object fromVal) { this.fromVal = fromVal; }
    public Object getToVal() { return toVal; }
    public void setToVal(Object toVal) { this.toVal = toVal; }
    public List getValueList() { return valueList; }
    public void setValueList(List valueList) { this.valueList = valueList; }
    public String getPattern() { return pattern; }
    public void setPattern(String pattern) { this.pattern = pattern; }

    public boolean isEmpty() {
        return fromVal == null && toVal == null && pattern == null && (valueList == null || valueList.isEmpty());
    }

    public String toString() {
        return "AllowedValues[" + (valueList != null ? valueList : "") + (fromVal != null ? " from " + fromVal : "")
                + (toVal != null ? " to " + toVal : "") + (pattern != null ? " pattern " + pattern : "") + "]";
    }
}
