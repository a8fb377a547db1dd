package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

/**
 * <p><code>PrePostDDChange</code> is told of each change of a data dictionary before
 * and after it is made; a pre-invocation that returns false skips the change.</p>
 */
public interface PrePostDDChange {

	public boolean preInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception;

	public void postInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception;

	public boolean preInvokeForCreateTable(TableDefinition tableDefinition) throws Exception;

	public void postInvokeForCreateTable(TableDefinition tableDefinition) throws Exception;

	public boolean preInvokeForDropTable(TableDefinition tableDefinition) throws Exception;

	public void postInvokeForDropTable(TableDefinition tableDefinition) throws Exception;
}
