/*
 * Implements PrePostDDChange by approving every create, alter and drop table change and logging
 * each one at INFO after it is made; it keeps no state besides the shared class logger.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The default listener of data dictionary changes: lets every change through.
 */
public class CustomDDChangeListener implements PrePostDDChange {

  private static Logger logger = Logger.getLogger(CustomDDChangeListener.class.getName());

  /**
   * Always returns true, so no alter is vetoed.
   */
  public boolean preInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception{
    return true;
  }

  public void postInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception{
    // The query object is formatted into the message through its toString.
    logger.log(Level.INFO, "Altered :: [{0}]", alterTableQuery);
  }

  public boolean preInvokeForCreateTable(TableDefinition tableDefinition) throws Exception{
    return true;
  }

  public void postInvokeForCreateTable(TableDefinition tableDefinition) throws Exception{
    logger.log(Level.INFO, "Created table :: [{0}]", tableDefinition.getTableName());
  }

  public boolean preInvokeForDropTable(TableDefinition tableDefinition) throws Exception{
    return true;
  }

  public void postInvokeForDropTable(TableDefinition tableDefinition) throws Exception{
    // The null check logs null instead of throwing when no table definition is given.
    logger.log(Level.INFO, "Dropped table :: [{0}]", tableDefinition == null ? null : tableDefinition.getTableName());
  }
}
