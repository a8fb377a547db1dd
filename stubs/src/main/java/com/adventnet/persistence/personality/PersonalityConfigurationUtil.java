// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.persistence.personality;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SBCache;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The personalities (a dominant table and its constituent tables) as the
 * tables PersonalityConfiguration, DominantTableConfig and ConstituentTable hold them.
 */
public class PersonalityConfigurationUtil {

    private static final Logger OUT = Logger.getLogger(PersonalityConfigurationUtil.class.getName());

    private PersonalityConfigurationUtil() {
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Reads the module's personalities (from the given rows, or from the
     * database) and checks that each dominant table is known.
     */
    public static void initializePersonalityConfiguration(String moduleName, DataObject personalities) throws DataAccessException {
        if (personalities == null) {
            personalities = DataAccess.get("PersonalityConfiguration", eq("PersonalityConfiguration", "MODULENAME", moduleName));
        }
        for (Iterator it = personalities.getRows("PersonalityConfiguration"); it.hasNext();) {
            Row row = (Row) it.next();
            if (SBCache.getTableName(row.get("DOMINANTTABLEID")) == null) {
                throw new DataAccessException("The dominant table of the personality " + row.get("PERSONALITYNAME") + " is unknown");
            }
            OUT.log(Level.INFO, "Personality {0} of {1}", new Object[]{row.get("PERSONALITYNAME"), moduleName});
        }
    }

    /**
     * Removes the personality, and its dominant table's configuration when no other personality uses it.
     */
    public static void removePersonality(String personalityName) throws DataAccessException {
        Row row = DataAccess.get("PersonalityConfiguration", eq("PersonalityConfiguration", "PERSONALITYNAME", personalityName)).getRow("PersonalityConfiguration");
        if (row == null) {
            throw new DataAccessException("No personality " + personalityName);
        }
        DataAccess.delete(eq("PersonalityConfiguration", "PERSONALITYID", row.get("PERSONALITYID")));
        Object dominant = row.get("DOMINANTTABLEID");
        if (DataAccess.get("PersonalityConfiguration", eq("PersonalityConfiguration", "DOMINANTTABLEID", dominant)).isEmpty()) {
            DataAccess.delete(eq("DominantTableConfig", "DOMINANTTABLEID", dominant));
        }
    }

    public static boolean isPartOfPersonality(String tableName) throws DataAccessException {
        return getDominantTable(tableName) != null;
    }

    /**
     * The dominant table of the personality that the table is part of, or null.
     */
    public static String getDominantTable(String tableName) throws DataAccessException {
        Object tableID = SBCache.getTableID(tableName);
        if (tableID == null) {
            return null;
        }
        if (!DataAccess.get("DominantTableConfig", eq("DominantTableConfig", "DOMINANTTABLEID", tableID)).isEmpty()) {
            return tableName;
        }
        Row constituent = DataAccess.get("ConstituentTable", eq("ConstituentTable", "TABLEID", tableID)).getRow("ConstituentTable");
        if (constituent == null) {
            return null;
        }
        Row personality = DataAccess.get("PersonalityConfiguration", eq("PersonalityConfiguration", "PERSONALITYID",
                constituent.get("PERSONALITYID"))).getRow("PersonalityConfiguration");
        return SBCache.getTableName(personality.get("DOMINANTTABLEID"));
    }
}
