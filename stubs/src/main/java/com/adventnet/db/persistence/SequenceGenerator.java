// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The generator of a column's values: the next value is above both the value
 * that SeqGenState holds for its name and the column's current maximum, and is
 * kept in SeqGenState.
 */
public class SequenceGenerator {

    private String name;
    private String tableName;
    private String columnName;

    public SequenceGenerator(String name, String tableName, String columnName) {
        this.name = name;
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getName() {
        return name;
    }

    public synchronized Object nextValue() throws DataAccessException {
        RelationalAPI relAPI = RelationalAPI.getInstance();
        SQLGenerator sql = relAPI.getDBAdapter().getSQLGenerator();
        String where = " WHERE " + sql.quote("SEQNAME") + " = " + sql.literal(name, "CHAR");
        try {
            Connection c = relAPI.getConnection();
            try {
                Statement s = c.createStatement();
                try {
                    ResultSet rs = s.executeQuery("SELECT " + sql.quote("CURRENTBATCHEND") + " FROM " + sql.quote("SeqGenState") + where);
                    boolean stored = rs.next();
                    long next = stored ? rs.getLong(1) : 0;
                    rs.close();
                    rs = s.executeQuery("SELECT MAX(" + sql.quote(columnName) + ") FROM " + sql.quote(tableName));
                    if (rs.next()) {
                        next = Math.max(next, rs.getLong(1));
                    }
                    rs.close();
                    next++;
                    if (stored) {
                        relAPI.execute(c, "UPDATE " + sql.quote("SeqGenState") + " SET " + sql.quote("CURRENTBATCHEND") + " = " + next + where);
                    } else {
                        relAPI.execute(c, "INSERT INTO " + sql.quote("SeqGenState") + " (" + sql.quote("SEQNAME") + ", "
                                + sql.quote("CURRENTBATCHEND") + ") VALUES (" + sql.literal(name, "CHAR") + ", " + next + ")");
                    }
                    return Long.valueOf(next);
                } finally {
                    s.close();
                }
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw new DataAccessException("Unable to generate the next value of " + name, e);
        }
    }
}
