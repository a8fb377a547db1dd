/*
 * Runs as an update-tool post-processor that patches the persistence metadata tables with plain
 * SQL on install. install initialises UpdateManagerUtil, then calls updateChanges, which always
 * fills missing TableDetails.TABLE_ORDER values. updateChanges calls updateTEDDChanges only when
 * no TaskEngine_Task table definition can be found; that method registers TaskEngine as a Module
 * and SB_Applications row, moves seven tables to that application and drops five foreign keys.
 * Each helper takes the caller's Statement, and every SQL string goes through
 * UpdateManagerUtil.getDBSpecificSQL before it runs. The database is stopped at the end of install
 * whether or not it succeeded.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class TaskEngineDDPostProcessor implements PrePostProcessInterface
{
	/**
	 * Get error message
	 */
    public String getErrorMsg()
	{
		return "Error occured...";
	}

	/**
	 * Get the files to be modified in case of rollback
	 */
    public Object[] getFilesToModify()
	{
		// Returning null reports no files to modify.
		return null;
	}

	/**
	 * Backup the files to be modified
	 */
    public boolean isFilesToBeBackedUp()
	{
		return true;
	}

	/**
	 * Install the component
	 */
	public int install(Properties props)
	{
		// The value 1 is returned both on success and when the key check below fails, while 9
		// marks an exception.
		int returnVal = 1;
        try
        {
        	// UpdateOperation is set as a system property before init so that it is visible to
        	// code reading it during initialisation.
        	System.setProperty("UpdateOperation", String.valueOf(UpdateManagerUtil.INSTALL));
            UpdateManagerUtil.init(props);
            if (!UpdateManagerUtil.initializeMicKey())
            {
                // Returning here still runs the finally block, so the database is stopped even
                // when nothing was changed.
                return 1;
            }
            System.out.println("Entering into :: TaskEngineDDPostProcessor :: install");
			updateChanges(UpdateManagerUtil.INSTALL);
        }
		catch (Exception exc)
		{
			exc.printStackTrace();
			returnVal = 9;
		}
        finally
        {
            try
            {
                // Any failure while stopping the database is swallowed so that it cannot replace
                // the result already chosen.
                PersistenceInitializer.stopDB();
            }
            catch (Exception e)
            {
            }
        }
		System.out.println("Returning from :: TaskEngineDDPostProcessor :: install");

		return returnVal;
	}

	private void updateChanges(int operation) throws Exception
	{
		RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = null;

		try
		{
			con = relAPI.getConnection();
        stmt = con.createStatement();

            // Each row with no order gets ten times its table id, for example TABLE_ID 7 becomes
            // TABLE_ORDER 70.
            sql = "UPDATE `TableDetails` SET `TABLE_ORDER` = `TABLE_ID` * 10 WHERE `TABLE_ORDER` IS NULL";
            sql = UpdateManagerUtil.getDBSpecificSQL(sql);
            System.out.println("SQL :: " + sql);
            stmt.execute(sql);
            
            // The flag starts as false and turns true only on the migration path below.
            System.setProperty("taskengine.migrate", "false");
            TableDefinition tabDef = null;
			try {
				// A lookup that throws is handled like a missing definition, so either case leads
				// to the migration.
				tabDef = MetaDataUtil.getTableDefinitionByName("TaskEngine_Task");
			} catch (Exception e) {
			}
            if(tabDef == null){
				System.setProperty("taskengine.migrate", "true");
        // The same Statement is reused, so all migration SQL runs on this connection; it is closed
        // in the finally block below.
        updateTEDDChanges(operation,stmt,rs);
				
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			// The exception is rethrown after logging so that install can turn it into return code
			// 9.
			throw (exc);
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (stmt != null)
			{
				stmt.close();
			}
			if (con != null)
			{
				con.close();
			}
		}
	}

    private void setMaxSize(Statement stmt, ResultSet rs, String tableName, String columnName, int maxsize) throws Exception
    {

        int COLUMN_ID = getColumnID(stmt, rs, tableName, columnName);
        // When getColumnID finds no match it returns -1, and this update is then issued for
        // COLUMN_ID -1.
        String sql = "UPDATE `ColumnDetails` SET `MAX_SIZE` = " + maxsize + " WHERE `COLUMN_ID` = " + COLUMN_ID;
        sql = UpdateManagerUtil.getDBSpecificSQL(sql);
        System.out.println("SQL :: " + sql);
        stmt.executeUpdate(sql);
    }

    private int getColumnID(Statement stmt, ResultSet rs, String tableName, String columnName) throws Exception
    {
        String sql;
        // The table and column names are spliced into quoted literals, and only the first matching
        // row is used.
        sql = "SELECT `a`.`COLUMN_ID` FROM `ColumnDetails` AS `a` INNER JOIN `TableDetails` AS `b` ON `a`.`TABLE_ID` = `b`.`TABLE_ID` WHERE `b`.`TABLE_NAME` = '" + tableName + "' AND `a`.`COLUMN_NAME` = '" + columnName + "'";
        sql = UpdateManagerUtil.getDBSpecificSQL(sql);
        rs = stmt.executeQuery(sql);
        if (rs.next())
        {
            return rs.getInt(1);
        }
        return -1;
    }

	public void updateMetaDDChanges(int operation,Statement stmt,ResultSet rs) throws Exception
	{
		String sql = null;

        // Only INSTALL does anything; any other operation code leaves the schema untouched.
        if(operation == UpdateManagerUtil.INSTALL)
        {
            // Each ALTER is followed by setMaxSize, so the MAX_SIZE recorded in ColumnDetails
            // matches the new physical column width.
            sql = "ALTER TABLE `ColumnDetails` MODIFY `COLUMN_NAME` VARCHAR(150) NOT NULL";

			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
	        System.out.println("SQL :: " + sql);
        	stmt.execute(sql);
            setMaxSize(stmt, rs, "ColumnDetails", "COLUMN_NAME", 150);

            sql = "ALTER TABLE `ColumnDetails` MODIFY `DISPLAY_NAME` VARCHAR(150)";

			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			System.out.println("SQL :: " + sql);
			stmt.execute(sql);
            setMaxSize(stmt, rs, "ColumnDetails", "DISPLAY_NAME", 150);

            sql = "ALTER TABLE `ColumnDetails` MODIFY `NAME_COLUMN` VARCHAR(150)";

			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			System.out.println("SQL :: " + sql);
			stmt.execute(sql);
            setMaxSize(stmt, rs, "ColumnDetails", "NAME_COLUMN", 150);

            sql = "ALTER TABLE `ColumnDetails` MODIFY `GENERATOR_NAME` VARCHAR(250)";

			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
	        System.out.println("SQL :: " + sql);
			stmt.execute(sql);
            setMaxSize(stmt, rs, "ColumnDetails", "GENERATOR_NAME", 250);

            sql = "ALTER TABLE `ColumnDetails` MODIFY `DEFAULT_VALUE` VARCHAR(255)";

			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
	        System.out.println("SQL :: " + sql);
			stmt.execute(sql);
            setMaxSize(stmt, rs, "ColumnDetails", "DEFAULT_VALUE", 255);

            sql = "ALTER TABLE `AllowedValues` MODIFY `VALUE` VARCHAR(255) NOT NULL";

			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
	        System.out.println("SQL :: " + sql);
			stmt.execute(sql);
            setMaxSize(stmt, rs, "AllowedValues", "VALUE", 255);
        }
	}

    private int getNextID(String tableName, String columnName, Statement stmt, ResultSet rs) throws Exception
    {
        // An empty table gives a NULL maximum, which getInt reads as 0, so the next id is 1; a
        // maximum of 12 gives 13.
        String sql = "SELECT MAX(`" + columnName + "`) FROM `" + tableName + "`";
        sql = UpdateManagerUtil.getDBSpecificSQL(sql);
        rs = stmt.executeQuery(sql);
        rs.next();
        return rs.getInt(1) + 1;
    }

	private void updateTEDDChanges(int operation,Statement stmt,ResultSet rs) throws Exception
	{
		String sql = null;

        if(operation == UpdateManagerUtil.INSTALL)
        {
            // The new module id is the current MAX(MODULE_ID) plus one, taken from the table
            // rather than from a sequence.
            int moduleID = getNextID("Module", "MODULE_ID", stmt, rs);

             //get from module.xml
            DataObject dobj = Xml2DoConverter.transform(System.getProperty("server.home")+"/conf/module.xml");
            // The order value comes from the TaskEngine entry in conf/module.xml under
            // server.home; if there is no such row, or MODULEORDER is null, the following lines
            // throw.
            Row row =  dobj.getRow("Module", new Criteria(new Column("Module", "MODULENAME"),"TaskEngine",QueryConstants.EQUAL));
            int moduleOrder = (Integer)row.get("MODULEORDER");
            System.out.println("MODULEORDER "+moduleOrder);
            
            sql = "INSERT INTO `Module` (MODULE_ID, MODULEORDER, MODULENAME) VALUES (" + moduleID + ", " + moduleOrder + ", 'TaskEngine')";
            sql = UpdateManagerUtil.getDBSpecificSQL(sql);
            stmt.execute(sql);

            int applID = getNextID("SB_Applications", "APPL_ID", stmt, rs);
            // This row must be inserted before the TableDetails update below, because that update
            // looks up APPL_ID by the name TaskEngine.
            sql = "INSERT INTO `SB_Applications` (`APPL_ID`, `APPL_NAME`) VALUES (" + applID + ", 'TaskEngine')";
            sql = UpdateManagerUtil.getDBSpecificSQL(sql);
            stmt.execute(sql);

            // The subquery reassigns Schedule, Periodic, Calendar, Composite, Task_Input,
            // Default_Task_Input and Schedule_Audit to the TaskEngine application.
            String changeModule = "UPDATE `TableDetails` SET `APPL_ID` = (SELECT `APPL_ID` FROM `SB_Applications` WHERE `APPL_NAME` = 'TaskEngine') WHERE `TABLE_NAME` IN('Schedule', 'Periodic', 'Calendar', 'Composite', 'Task_Input', 'Default_Task_Input', 'Schedule_Audit')";
            changeModule = UpdateManagerUtil.getDBSpecificSQL(changeModule);
            stmt.execute(changeModule);

            // The five constraints are dropped through DataAccess rather than raw SQL, one
            // AlterTableQuery each, with false passed as the second argument.
            AlterTableQuery deletFK = new AlterTableQueryImpl("Scheduled_WorkFlow", AlterTableQuery.DELETE_FOREIGN_KEY);
            deletFK.setConstraintName("ScheduledWorkFlow_FK1");
            DataAccess.alterTable(deletFK, false);

            deletFK = new AlterTableQueryImpl("Scheduled_WorkFlow", AlterTableQuery.DELETE_FOREIGN_KEY);
            deletFK.setConstraintName("ScheduledWorkFlow_FK4");
            DataAccess.alterTable(deletFK, false);

            AlterTableQuery delTaskInput_FK1 = new AlterTableQueryImpl("Task_Input", AlterTableQuery.DELETE_FOREIGN_KEY);
            delTaskInput_FK1.setConstraintName("Task_Input_FK1");
            DataAccess.alterTable(delTaskInput_FK1, false);

            AlterTableQuery delTaskInput_FK2 = new AlterTableQueryImpl("Task_Input", AlterTableQuery.DELETE_FOREIGN_KEY);
            delTaskInput_FK2.setConstraintName("Task_Input_FK2");
            DataAccess.alterTable(delTaskInput_FK2, false);

            AlterTableQuery delDefault_Task_Input_FK2 = new AlterTableQueryImpl("Default_Task_Input", AlterTableQuery.DELETE_FOREIGN_KEY);
            delDefault_Task_Input_FK2.setConstraintName("Default_Task_Input_FK2");
            DataAccess.alterTable(delDefault_Task_Input_FK2, false);
        }
    }

    /**
     * Revert; nothing is undone here, success is always reported
     */
	public int revert(Properties props)
	{
		// The code 1 is the same value install returns on success.
		return 1;
	}
}
