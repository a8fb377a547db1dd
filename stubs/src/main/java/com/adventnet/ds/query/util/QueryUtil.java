// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.ds.query.util;

import java.sql.Types;

public class QueryUtil {

    private QueryUtil() {
    }

    /**
     * The java.sql.Types constant of a data-dictionary data type.
     */
    public static int getJavaSQLType(String dataType) {
        String type = dataType.toUpperCase();
        if (type.equals("CHAR") || type.equals("NCHAR") || type.equals("SCHAR")) {
            return Types.VARCHAR;
        } else if (type.equals("INTEGER")) {
            return Types.INTEGER;
        } else if (type.equals("TINYINT")) {
            return Types.TINYINT;
        } else if (type.equals("BIGINT")) {
            return Types.BIGINT;
        } else if (type.equals("BOOLEAN")) {
            return Types.BOOLEAN;
        } else if (type.equals("FLOAT")) {
            return Types.FLOAT;
        } else if (type.equals("DOUBLE")) {
            return Types.DOUBLE;
        } else if (type.equals("DATE")) {
            return Types.DATE;
        } else if (type.equals("DATETIME") || type.equals("TIMESTAMP")) {
            return Types.TIMESTAMP;
        } else if (type.equals("BLOB") || type.equals("SBLOB")) {
            return Types.BLOB;
        } else if (type.equals("VARBINARY")) {
            return Types.VARBINARY;
        } else if (type.equals("CLOB")) {
            return Types.CLOB;
        }
        throw new IllegalArgumentException("Unknown data type " + dataType);
    }
}
