/*
 * Migrates an existing installation from a workflow-based scheduling schema to a task-engine
 * schema as a post-install step. install checks a system property, initialises the update
 * environment and then runs installPatch. installPatch creates four tables from an XML data
 * dictionary, renumbers table metadata and rewrites personality rows. It then changes the schema
 * in three phases: preInvoke adds new columns, migrateData fills them from old ones, and
 * postInvoke drops the old columns and adds a foreign key. The relAPI field is set at the start of
 * installPatch, and every helper that runs raw SQL reads it.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TaskEnginePostProcessor extends DefaultPostProcessor
{
	/**
	 * Stays null until installPatch assigns it; execute, addTaskEngineTables and migrateData all
	 * dereference it, so they can only run after that assignment.
	 */
	private RelationalAPI relAPI = null;

	/**
	 * Returns 1 when migration is not requested, when initialisation reports failure, or on
	 * success, and 9 when any exception is caught. Only an absent property or the exact lowercase
	 * value false skips the work; with taskengine.migrate unset the method returns 1 without
	 * touching the database.
	 */
	public int install(Properties props)
	{
		if(System.getProperty("taskengine.migrate", "false").equals("false"))
		{
			return 1;
		}
		// -1 means no outcome yet; any other value left after initialisation ends the method
		// before the patch runs.
		int returnVal = -1;
		try
		{
			boolean success = UpdateManagerUtil.initializeForInstall(props);
			if(!success)
			{
				returnVal = 1;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			returnVal = 9;
		}
		if(returnVal != -1)
		{
			return returnVal;
		}
		// Assigns the inherited backUpDir field from the system property of the same name before
		// the patch starts.
		backUpDir = System.getProperty("backUpDir");
		try
		{
			installPatch(props);
			returnVal = 1;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			returnVal = 9;
		}
		finally
		{
			try
			{
				// Runs after both success and failure; exceptions from stopping are swallowed so
				// they cannot change returnVal.
				PersistenceInitializer.stopDB();
			}
			catch(Exception e)
			{
			}
		}
		if(returnVal == 1)
		{
			// Set only when the patch completed without an exception.
			System.setProperty("UpdateOperation", String.valueOf(0));
		}
		return returnVal;
	}

	/**
	 * Order matters: relAPI must be set before any helper runs SQL. The constituent insert in
	 * updatePersonality looks up Calendar_Periodicity, which addTaskEngineTables creates just
	 * before. All schema changes finish before the data handlers load and the XML rows are added.
	 */
	public void installPatch(Properties props) throws Exception
	{
		relAPI = RelationalAPI.getInstance();
		addTaskEngineTables();
		updatePersonality();
		updateDDChanges();
		UpdateManagerUtil.loadAllDVH();
		// These two XML files are resolved under server.home, while addTaskEngineTables reads its
		// data dictionary under server.dir.
		DataObject data = Xml2DoConverter.transform(System.getProperty("server.home")+"/conf/TaskEngine/service.xml");
		DataAccess.add(data);
		data = Xml2DoConverter.transform(System.getProperty("server.home")+"/conf/TaskEngine/bean.xml");
		DataAccess.add(data);
	}

	/**
	 * Removes Task_Input_Pers, moves Schedule_Pers from module WorkEngine to TaskEngine, then
	 * inserts a ConstituentTable row linking Schedule_Pers to Calendar_Periodicity. The row's IDs
	 * are found by subselects on personality name, table name and constraint name.
	 */
	private void updatePersonality() throws Exception
	{
		PersonalityConfigurationUtil.removePersonality("Task_Input_Pers");
		String updatePersConf = "UPDATE `PersonalityConfiguration` SET `MODULENAME` = 'TaskEngine' WHERE `MODULENAME` = 'WorkEngine' AND `PERSONALITYNAME` = 'Schedule_Pers'";
		// Every SQL string in this class is written with backtick-quoted names and passed through
		// getDBSpecificSQL before it runs.
		updatePersConf = UpdateManagerUtil.getDBSpecificSQL(updatePersConf);
		execute(updatePersConf);
		String addEntryInConstituentTable = "INSERT INTO `ConstituentTable` VALUES((SELECT `PERSONALITYID` FROM `PersonalityConfiguration` WHERE `PERSONALITYNAME` = 'Schedule_Pers'), (SELECT `TABLE_ID` FROM `TableDetails` WHERE `TABLE_NAME` = 'Calendar_Periodicity'), 4, 0, (SELECT `CONSTRAINT_ID` FROM `ConstraintDefinition` WHERE `CONSTRAINT_NAME` = 'Calendar_Periodicity_FK1'))";
		updatePersConf = UpdateManagerUtil.getDBSpecificSQL(addEntryInConstituentTable);
		execute(updatePersConf);
	}

	/**
	 * The three phases must stay in this order: postInvoke drops the columns that migrateData
	 * reads, so running it earlier would lose the data before it is copied.
	 */
	private void updateDDChanges() throws Exception
	{
		preInvoke();
		migrateData();
		postInvoke();
	}

	/**
	 * Returns MAX(column) plus one, for example 43 when the largest value is 42. On an empty table
	 * MAX is SQL NULL, which JDBC getInt reads as 0, giving 1. The rs argument is only reassigned
	 * locally; the caller's variable is unchanged.
	 */
	private int getNextID(String tableName, String columnName, Statement stmt, ResultSet rs) throws Exception
	{
		String sql = "SELECT MAX(`"+columnName+"`) FROM `"+tableName+"`";
		sql = UpdateManagerUtil.getDBSpecificSQL(sql);
		rs = stmt.executeQuery(sql);
		rs.next();
		int id = rs.getInt(1);
		return id+1;
	}

	private void addTaskEngineTables() throws Exception
	{
		URL url = new File(System.getProperty("server.dir")+"/conf/TaskEngine/data-dictionary.xml").toURL();
		DataDictionary taskEngineDD = PersistenceUtil.getDataDictionary(url);
		// The four tables are created one at a time in list order under the TaskEngine module.
		List tableNames = new ArrayList(5);
		tableNames.add("TaskEngine_Task"); tableNames.add("Scheduled_Task"); tableNames.add("Working_Hours"); tableNames.add("Calendar_Periodicity");
		for(int i = 0; i < tableNames.size(); i++)
		{
			DataAccess.createTable("TaskEngine", taskEngineDD.getTableDefinitionByName((String)tableNames.get(i)));
		}
		Connection con = null; Statement stmt = null, stmt1 = null; ResultSet rs = null;
		try
		{
			con = relAPI.getConnection();
			stmt = con.createStatement();
			stmt1 = con.createStatement();
			// Places Task_Input 5 and Default_Task_Input 8 after Scheduled_Task. For example, if
			// Scheduled_Task has order 120, they get 125 and 128, so both sort after it in the
			// renumbering below.
			String sql = "SELECT `TABLE_ORDER` FROM `TableDetails` WHERE `TABLE_NAME` = 'Scheduled_Task'";
			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			rs = stmt.executeQuery(sql);
			rs.next();
			int order = rs.getInt("TABLE_ORDER");
			order =  order + 5;
			sql = "UPDATE `TableDetails` SET `TABLE_ORDER` = "+order+" WHERE `TABLE_NAME` = 'Task_Input'";
			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			stmt.execute(sql);
			order = order+3;
			sql = "UPDATE `TableDetails` SET `TABLE_ORDER` = "+order+" WHERE `TABLE_NAME` = 'Default_Task_Input'";
			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			stmt.execute(sql);
			// renumber all tables in steps of 10, keeping their current order
			sql = "SELECT `TABLE_ID` FROM `TableDetails` ORDER BY `TABLE_ORDER` ASC";
			sql = UpdateManagerUtil.getDBSpecificSQL(sql);
			rs = stmt.executeQuery(sql);
			// Counter for the new orders. Three rows with orders 120, 125 and 128 become 10, 20
			// and 30; rows with equal orders keep whatever order the database returns.
			int TABLE_ORDER = 0;
			while(rs.next())
			{
				int TABLE_ID = rs.getInt(1);
				TABLE_ORDER += 10;
				sql = "UPDATE `TableDetails` SET `TABLE_ORDER` = "+TABLE_ORDER+" WHERE `TABLE_ID` = "+TABLE_ID+"";
				sql = UpdateManagerUtil.getDBSpecificSQL(sql);
				// Updates go through stmt1 because stmt's result set is still being iterated, and
				// running another statement on stmt would close it.
				stmt1.execute(sql);
			}
		}
		finally
		{
			// Closes the resources in the reverse order of opening.
			if(rs != null) { rs.close(); }
			if(stmt1 != null) { stmt1.close(); }
			if(stmt != null) { stmt.close(); }
			if(con != null) { con.close(); }
		}
	}

	/**
	 * isPre true selects the add-column branch of each helper. Periodic also gets a non-null
	 * EXECUTE_IMMEDIATELY column that defaults to false.
	 */
	private void preInvoke() throws Exception
	{
		boolean isPre = true;
		AlterTableQuery addColInPeriodic = new AlterTableQueryImpl("Periodic", "EXECUTE_IMMEDIATELY", AlterTableQuery.ADD_COLUMN);
		addColInPeriodic.setDataType("BOOLEAN");
		addColInPeriodic.setMaxLength(5);
		addColInPeriodic.setNullable(false);
		addColInPeriodic.setDefaultValue(new Boolean(false));
		alterTable(addColInPeriodic);
		updateTaskInputChanges(isPre);
		updateDefaultTaskInputChanges(isPre);
		updateScheduleAudit(isPre);
	}

	/**
	 * Fills the new tables and columns from the old workflow data and seeds the TASKID sequence.
	 */
	private void migrateData() throws Exception
	{
		String insertIntoTE_Task = null;
		// Unless isWorkFlow is set (checked case-insensitively), tasks come from Java_Api joined
		// with Templates and keep each row's class name. Otherwise every template becomes a task
		// with one fixed class name.
		if(System.getProperty("isWorkFlow", "false").equalsIgnoreCase("false"))
		{
			insertIntoTE_Task = "INSERT INTO `TaskEngine_Task` SELECT a.`TASK_TEMPLATE_ID`, b.`NAME`, a.`CLASS_NAME` FROM `Java_Api` a INNER JOIN `Templates` b ON a.`TASK_TEMPLATE_ID` = b.`TEMPLATE_ID`";
			insertIntoTE_Task = UpdateManagerUtil.getDBSpecificSQL(insertIntoTE_Task);
		}
		else
		{
			insertIntoTE_Task = "INSERT INTO `TaskEngine_Task` SELECT `TEMPLATE_ID`, `NAME`, \"com.adventnet.workengine.internal.WorkFlowExecution\"  FROM `Templates`";
			insertIntoTE_Task = UpdateManagerUtil.getDBSpecificSQL(insertIntoTE_Task);
		}
		execute(insertIntoTE_Task);
		Connection con = null; Statement stmt = null; ResultSet rs = null;
		
		try
		{
			con = relAPI.getConnection();
			stmt = con.createStatement();
			// Reads the largest migrated TASK_ID on this connection. The insert below stores that
			// value plus one under TASKID; with a maximum of 17, TASKID is 18.
			int taskid = getNextID("TaskEngine_Task", "TASK_ID", stmt, rs);
			String insertSegGenState = "INSERT INTO `SeqGenState` VALUES('TASKID', "+taskid+")";
			insertSegGenState = UpdateManagerUtil.getDBSpecificSQL(insertSegGenState);
			execute(insertSegGenState);
		}
		finally
		{
			if(rs != null) { rs.close();}
			if(stmt != null){ stmt.close();}
			if(con != null) { con.close(); }
		}
		// The new status column is 4 when either old status is 4 and 3 otherwise. For example,
		// admin 2 and operational 4 gives 4, while admin 2 and operational 1 gives 3.
		String insertIntoSch_Task = "INSERT INTO `Scheduled_Task` SELECT `SCHEDULE_ID`, `WORKFLOW_TEMPLATE_ID`, `OFFSET`, `SCHEDULE_MODE`, CASE WHEN `ADMIN_STATUS` = 4 OR `OPERATIONAL_STATUS` = 4 THEN 4 ELSE 3 END, `AUDIT_FLAG`, `TRANSACTION_TIME`, `RETRY_SCHEDULE_ID`, `SKIP_MISSED_SCHEDULE`, `REMOVE_ON_EXPIRY` FROM `Scheduled_WorkFlow`";
		insertIntoSch_Task = UpdateManagerUtil.getDBSpecificSQL(insertIntoSch_Task);
		execute(insertIntoSch_Task);
		// Task IDs were copied from template IDs above, so copying WORKFLOW_TEMPLATE_ID here makes
		// each Task_Input row point at the same task that Scheduled_Task holds for its schedule.
		String updateTaskInput_TASK_ID = "UPDATE `Task_Input` SET `TASK_ID` = `WORKFLOW_TEMPLATE_ID`";
		updateTaskInput_TASK_ID = UpdateManagerUtil.getDBSpecificSQL(updateTaskInput_TASK_ID);
		execute(updateTaskInput_TASK_ID);
		// Rows whose ADMIN_STATUS is 3 keep it; all others take OPERATIONAL_STATUS. This must
		// happen before postInvoke drops OPERATIONAL_STATUS.
		String updateTaskInput_ADMIN_STATUS = "UPDATE `Task_Input` SET `ADMIN_STATUS` = `OPERATIONAL_STATUS` WHERE `ADMIN_STATUS` != 3";
		updateTaskInput_ADMIN_STATUS = UpdateManagerUtil.getDBSpecificSQL(updateTaskInput_ADMIN_STATUS);
		execute(updateTaskInput_ADMIN_STATUS);
		// A SERVER_ID of -1 maps to 0 and any other value to 1. Rows with a NULL SERVER_ID match
		// neither comparison and keep the column default of true.
		String updateTaskInput_IS_COMM = "UPDATE `Task_Input` SET `IS_COMMISSIONED` = 0 WHERE `SERVER_ID` = -1";
		updateTaskInput_IS_COMM = UpdateManagerUtil.getDBSpecificSQL(updateTaskInput_IS_COMM);
		execute(updateTaskInput_IS_COMM);
		updateTaskInput_IS_COMM = "UPDATE `Task_Input` SET `IS_COMMISSIONED` = 1 WHERE `SERVER_ID` != -1";
		updateTaskInput_IS_COMM = UpdateManagerUtil.getDBSpecificSQL(updateTaskInput_IS_COMM);
		execute(updateTaskInput_IS_COMM);
		// Copies the three workflow audit columns into the task columns added in preInvoke;
		// postInvoke drops the old ones afterwards.
		String updateSchedule_Audit_TASK_ID = "UPDATE `Schedule_Audit` SET `TASK_ID` = `WORKFLOW_ID`";
		updateSchedule_Audit_TASK_ID = UpdateManagerUtil.getDBSpecificSQL(updateSchedule_Audit_TASK_ID);
		execute(updateSchedule_Audit_TASK_ID);
		String updateSchedule_Audit_TASK_NAME = "UPDATE `Schedule_Audit` SET `TASK_NAME` = `WORKFLOW_NAME`";
		updateSchedule_Audit_TASK_NAME = UpdateManagerUtil.getDBSpecificSQL(updateSchedule_Audit_TASK_NAME);
		execute(updateSchedule_Audit_TASK_NAME);
		String updateSchedule_Audit_WES = "UPDATE `Schedule_Audit` SET `TASK_EXECUTION_STATUS` = `WORKFLOW_EXECUTION_STATUS`";
		updateSchedule_Audit_WES = UpdateManagerUtil.getDBSpecificSQL(updateSchedule_Audit_WES);
		execute(updateSchedule_Audit_WES);
	}

	/**
	 * isPre false selects the drop-and-constrain branches. Default_Task_Input has no work in this
	 * phase, and Schedule loses its ADMIN_STATUS column.
	 */
	private void postInvoke() throws Exception
	{
		boolean isPre = false;
		AlterTableQuery delADMIN_STATUS = new AlterTableQueryImpl("Schedule", "ADMIN_STATUS", AlterTableQuery.DELETE_COLUMN);
		alterTable(delADMIN_STATUS);
		updateTaskInputChanges(isPre);
		updateDefaultTaskInputChanges(isPre);
		updateScheduleAudit(isPre);
	}

	/**
	 * Before migration, adds IS_COMMISSIONED (default true) and a non-null BIGINT TASK_ID. After
	 * migration, loosens SCHEDULE_TIME, drops six old columns and adds the composite foreign key.
	 */
	private void updateTaskInputChanges(boolean isPre) throws Exception
	{
		if(isPre)
		{
			AlterTableQuery addTaskInput_IS_COMM = new AlterTableQueryImpl("Task_Input", "IS_COMMISSIONED", AlterTableQuery.ADD_COLUMN);
			addTaskInput_IS_COMM.setDataType("BOOLEAN");
			addTaskInput_IS_COMM.setMaxLength(5);
			addTaskInput_IS_COMM.setNullable(false);
			addTaskInput_IS_COMM.setDefaultValue(new Boolean(true));
			alterTable(addTaskInput_IS_COMM);
			AlterTableQuery addTaskInput_TASK_ID = new AlterTableQueryImpl("Task_Input", "TASK_ID", AlterTableQuery.ADD_COLUMN);
			addTaskInput_TASK_ID.setDataType("BIGINT");
			addTaskInput_TASK_ID.setMaxLength(20);
			addTaskInput_TASK_ID.setNullable(false);
			alterTable(addTaskInput_TASK_ID);
		}
		else
		{
			AlterTableQuery modSCHEDULE_TIME = new AlterTableQueryImpl("Task_Input", "SCHEDULE_TIME", AlterTableQuery.MODIFY_COLUMN);
			modSCHEDULE_TIME.setDataType("DATETIME");
			modSCHEDULE_TIME.setDefaultValue(new Timestamp(0L));
			modSCHEDULE_TIME.setNullable(true);
			alterTable(modSCHEDULE_TIME);
			// The metadata default is the string form of Timestamp(0), so its text depends on the
			// JVM's time zone. It is kept in step with the column default set just above.
			String modifySCHEDULE_TIME = "UPDATE `ColumnDetails` SET `DEFAULT_VALUE` = '"+(new Timestamp(0L))+"' WHERE `COLUMN_NAME` = 'SCHEDULE_TIME' AND `TABLE_ID` = (SELECT `TABLE_ID` FROM `TableDetails` WHERE `TABLE_NAME` = 'Task_Input')";
			modifySCHEDULE_TIME = UpdateManagerUtil.getDBSpecificSQL(modifySCHEDULE_TIME);
			execute(modifySCHEDULE_TIME);
			AlterTableQuery delWF_TEMP_ID = new AlterTableQueryImpl("Task_Input", "WORKFLOW_TEMPLATE_ID", AlterTableQuery.DELETE_COLUMN);
			alterTable(delWF_TEMP_ID);
			AlterTableQuery delEXEC_START_TIME = new AlterTableQueryImpl("Task_Input", "EXECUTION_START_TIME", AlterTableQuery.DELETE_COLUMN);
			alterTable(delEXEC_START_TIME);
			AlterTableQuery delEXEC_FINISH_TIME = new AlterTableQueryImpl("Task_Input", "EXECUTION_FINISH_TIME", AlterTableQuery.DELETE_COLUMN);
			alterTable(delEXEC_FINISH_TIME);		
			AlterTableQuery delWE_ID = new AlterTableQueryImpl("Task_Input", "WORKENGINE_ID", AlterTableQuery.DELETE_COLUMN);
			alterTable(delWE_ID);
			AlterTableQuery delOP_STATUS = new AlterTableQueryImpl("Task_Input", "OPERATIONAL_STATUS", AlterTableQuery.DELETE_COLUMN);
			alterTable(delOP_STATUS);
			AlterTableQuery delSERVER_ID = new AlterTableQueryImpl("Task_Input", "SERVER_ID", AlterTableQuery.DELETE_COLUMN);
			alterTable(delSERVER_ID);
			// The foreign key maps (SCHEDULE_ID, TASK_ID) onto the same pair in Scheduled_Task
			// with cascading delete. Every existing Task_Input pair must already exist there,
			// which the copies in migrateData arrange.
			List localColumns = new ArrayList(); localColumns.add("SCHEDULE_ID"); localColumns.add("TASK_ID");
			List refColumns = new ArrayList(); refColumns.add("SCHEDULE_ID"); refColumns.add("TASK_ID");
			AlterTableQuery addTaskInput_FK1 = new AlterTableQueryImpl("Task_Input", AlterTableQuery.ADD_FOREIGN_KEY);
			addTaskInput_FK1.setConstraintName("Task_Input_FK1");
			addTaskInput_FK1.setFKConstraint(ForeignKeyDefinition.ON_DELETE_CASCADE);
			addTaskInput_FK1.setFKLocalColumns(localColumns);
			addTaskInput_FK1.setFKMasterTableName("Scheduled_Task");
			addTaskInput_FK1.setFKReferenceColumns(refColumns);
			addTaskInput_FK1.setBidirectional(false);
			alterTable(addTaskInput_FK1);
		}
	}

	/**
	 * Works only in the pre phase, using raw SQL instead of alterTable, so the ColumnDetails row
	 * for TEMPLATE_ID is deleted by hand. The primary key is dropped first and rebuilt last on
	 * INSTANCE_ID and VARIABLE_NAME.
	 */
	private void updateDefaultTaskInputChanges(boolean isPre) throws Exception
	{
		if(isPre)
		{
			AlterTableQuery modVARIABLE_VALUE = new AlterTableQueryImpl("Default_Task_Input", "VARIABLE_VALUE", AlterTableQuery.MODIFY_COLUMN);
			modVARIABLE_VALUE.setDataType("CHAR");
			modVARIABLE_VALUE.setMaxLength(300);
			modVARIABLE_VALUE.setNullable(true);
			alterTable(modVARIABLE_VALUE);
			String delDefault_Task_Input_PK = "ALTER TABLE `Default_Task_Input` DROP CONSTRAINT `Default_Task_Input_PK`";
			delDefault_Task_Input_PK = UpdateManagerUtil.getDBSpecificSQL(delDefault_Task_Input_PK);
			execute(delDefault_Task_Input_PK);
			String delTEMPLATE_ID = "ALTER TABLE `Default_Task_Input` DROP `TEMPLATE_ID`";
			delTEMPLATE_ID = UpdateManagerUtil.getDBSpecificSQL(delTEMPLATE_ID);
			execute(delTEMPLATE_ID);
			String delFromColDetails = "delete from `ColumnDetails` where `TABLE_ID` = (select `TABLE_ID` from `TableDetails` where `TABLE_NAME` = 'Default_Task_Input') and `COLUMN_NAME` = 'TEMPLATE_ID'";
			delFromColDetails = UpdateManagerUtil.getDBSpecificSQL(delFromColDetails);
			execute(delFromColDetails);
			String addDefault_Task_Input_PK = "ALTER TABLE `Default_Task_Input` ADD CONSTRAINT `Default_Task_Input_PK` PRIMARY KEY(`INSTANCE_ID`, `VARIABLE_NAME`)";
			addDefault_Task_Input_PK = UpdateManagerUtil.getDBSpecificSQL(addDefault_Task_Input_PK);
			execute(addDefault_Task_Input_PK);
		}
	}

	/**
	 * Before migration, adds three non-null task columns, with TASK_ID defaulting to -1. After
	 * migration, drops the three workflow columns they replace.
	 */
	private void updateScheduleAudit(boolean isPre) throws Exception
	{
		if(isPre)
		{
			AlterTableQuery addSchAudit_TASK_ID = new AlterTableQueryImpl("Schedule_Audit", "TASK_ID", AlterTableQuery.ADD_COLUMN);
			addSchAudit_TASK_ID.setDataType("BIGINT");
			addSchAudit_TASK_ID.setMaxLength(20);
			addSchAudit_TASK_ID.setNullable(false);
			addSchAudit_TASK_ID.setDefaultValue(-1);
			alterTable(addSchAudit_TASK_ID);
			AlterTableQuery addSchAudit_TASK_NAME = new AlterTableQueryImpl("Schedule_Audit", "TASK_NAME", AlterTableQuery.ADD_COLUMN);
			addSchAudit_TASK_NAME.setDataType("CHAR");
			addSchAudit_TASK_NAME.setMaxLength(150);
			addSchAudit_TASK_NAME.setNullable(false);
			alterTable(addSchAudit_TASK_NAME);
			AlterTableQuery addSchAudit_TASK_EXEC_STATUS = new AlterTableQueryImpl("Schedule_Audit", "TASK_EXECUTION_STATUS", AlterTableQuery.ADD_COLUMN);
			addSchAudit_TASK_EXEC_STATUS.setDataType("CHAR");
			addSchAudit_TASK_EXEC_STATUS.setMaxLength(20);
			addSchAudit_TASK_EXEC_STATUS.setNullable(false);
			alterTable(addSchAudit_TASK_EXEC_STATUS);
		}
		else
		{
			AlterTableQuery delSchAudit_WF_ID = new AlterTableQueryImpl("Schedule_Audit", "WORKFLOW_ID", AlterTableQuery.DELETE_COLUMN);
			alterTable(delSchAudit_WF_ID);
			AlterTableQuery delSchAudit_WF_NAME = new AlterTableQueryImpl("Schedule_Audit", "WORKFLOW_NAME", AlterTableQuery.DELETE_COLUMN);
			alterTable(delSchAudit_WF_NAME);
			AlterTableQuery delSchAudit_WF_EXEC_STATUS = new AlterTableQueryImpl("Schedule_Audit", "WORKFLOW_EXECUTION_STATUS", AlterTableQuery.DELETE_COLUMN);
			alterTable(delSchAudit_WF_EXEC_STATUS);
		}
	}


	/**
	 * Every schema change made through AlterTableQuery passes through here with the second
	 * argument fixed at false.
	 */
	private void alterTable(AlterTableQuery atq) throws DataAccessException, SQLException
	{
		DataAccess.alterTable(atq, false);
	}

	private void execute(String sql) throws SQLException
	{
		relAPI.execute(sql);
	}

	/**
	 * Does no work and returns 1, the same code install returns on success.
	 */
	public int revert(Properties props)
	{
		return 1;
	}
}
