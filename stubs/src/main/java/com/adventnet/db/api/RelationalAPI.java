// Replacement of the persistence framework (not the product's code): written from its callers in this project.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.adapter.mds.DBThreadLocal;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.PersistenceInitializer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JDBC access to the database of database_params.conf (or, for a data source
 * other than "default" in DBThreadLocal, to its url.&lt;name&gt;): connections,
 * SQL of queries and schema changes. It changes the schema only; DataAccess
 * keeps the meta tables and the metadata cache in step.
 */
public class RelationalAPI {

    private static final Logger OUT = Logger.getLogger(RelationalAPI.class.getName());
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private DBAdapter adapter = null;
    private Map idle = new HashMap();
    private Connection txConnection = null;
    private String txURL = null;
    private int txDepth = 0;
    private TransactionManager transactionManager = new TransactionManager(this);

    private RelationalAPI() {
    }

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public synchronized DBAdapter getDBAdapter() {
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        if (dbName == null) {
            throw new IllegalStateException("The database is not initialized (PersistenceInitializer.initializeDB)");
        }
        if (adapter == null || !adapter.getDBName().equals(dbName)) {
            adapter = new DBAdapter(dbName);
        }
        return adapter;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    private String getURL() {
        String dataSource = DBThreadLocal.get();
        String url = null;
        if (dataSource != null && !dataSource.equals("default")) {
            url = PersistenceInitializer.getConfigurationValue("url." + dataSource);
        }
        return url != null ? url : PersistenceInitializer.getConfigurationValue("url");
    }

    private Connection open(String url) throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", PersistenceInitializer.getConfigurationValue("username"));
        String password = PersistenceInitializer.getConfigurationValue("password");
        props.setProperty("password", password == null ? "" : password);
        if (url.startsWith("jdbc:firebird") && url.indexOf("charSet") < 0 && url.indexOf("encoding") < 0) {
            props.setProperty("charSet", "UTF-8");
        }
        return DriverManager.getConnection(url, props);
    }

    /**
     * A connection; closing it gives it back. While a transaction is open this
     * is the transaction's connection, and closing it does nothing.
     */
    public synchronized Connection getConnection() throws SQLException {
        if (txConnection != null) {
            return wrap(txConnection, null);
        }
        String url = getURL();
        if (url == null) {
            throw new SQLException("The database is not initialized (PersistenceInitializer.initializeDB)");
        }
        return wrap(take(url), url);
    }

    private Connection take(String url) throws SQLException {
        List pool = (List) idle.get(url);
        while (pool != null && !pool.isEmpty()) {
            Connection c = (Connection) pool.remove(pool.size() - 1);
            if (!c.isClosed()) {
                return c;
            }
        }
        return open(url);
    }

    private synchronized void giveBack(Connection c, String url) throws SQLException {
        if (c.isClosed()) {
            return;
        }
        if (!c.getAutoCommit()) {
            c.rollback();
            c.setAutoCommit(true);
        }
        List pool = (List) idle.get(url);
        if (pool == null) {
            pool = new ArrayList();
            idle.put(url, pool);
        }
        pool.add(c);
    }

    private Connection wrap(final Connection real, final String url) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[]{Connection.class}, new InvocationHandler() {
            private boolean closed = false;

            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("close")) {
                    if (!closed && url != null) {
                        giveBack(real, url);
                    }
                    closed = true;
                    return null;
                } else if (method.getName().equals("isClosed")) {
                    return Boolean.valueOf(closed || real.isClosed());
                }
                try {
                    return method.invoke(real, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }

    synchronized void begin() throws SQLException {
        if (txDepth++ == 0) {
            String url = getURL();
            Connection c = take(url);
            c.setAutoCommit(false);
            txConnection = c;
            txURL = url;
        }
    }

    synchronized void commit() throws SQLException {
        if (txConnection == null || --txDepth > 0) {
            return;
        }
        Connection c = txConnection;
        txConnection = null;
        try {
            c.commit();
        } finally {
            giveBack(c, txURL);
        }
    }

    synchronized void rollback() throws SQLException {
        txDepth = 0;
        if (txConnection == null) {
            return;
        }
        Connection c = txConnection;
        txConnection = null;
        try {
            c.rollback();
        } finally {
            giveBack(c, txURL);
        }
    }

    public synchronized boolean isInTransaction() {
        return txConnection != null;
    }

    /**
     * Closes every connection, the one of an open transaction too (rolled back).
     */
    public synchronized void closeAllConnections() {
        if (txConnection != null) {
            try {
                txConnection.rollback();
                txConnection.close();
            } catch (SQLException e) {
                OUT.log(Level.WARNING, "Closing the transaction's connection", e);
            }
            txConnection = null;
            txDepth = 0;
        }
        for (Iterator it = idle.values().iterator(); it.hasNext();) {
            for (Iterator c = ((List) it.next()).iterator(); c.hasNext();) {
                try {
                    ((Connection) c.next()).close();
                } catch (SQLException e) {
                    OUT.log(Level.WARNING, "Closing a connection", e);
                }
            }
        }
        idle.clear();
    }

    public void execute(String sql) throws SQLException {
        Connection c = getConnection();
        try {
            execute(c, sql);
        } finally {
            c.close();
        }
    }

    public void execute(Connection c, String sql) throws SQLException {
        OUT.log(Level.INFO, "Executing SQL :: {0}", sql);
        Statement s = c.createStatement();
        try {
            s.execute(sql);
        } finally {
            s.close();
        }
    }

    /**
     * The names of the columns that the table has in the database.
     */
    public List getColumnNames(Connection c, String tableName) throws SQLException {
        Statement s = c.createStatement();
        try {
            ResultSet rs = s.executeQuery("SELECT * FROM " + getDBAdapter().getSQLGenerator().quote(tableName) + " WHERE 1 = 0");
            ResultSetMetaData md = rs.getMetaData();
            List names = new ArrayList();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                names.add(md.getColumnLabel(i));
            }
            rs.close();
            return names;
        } finally {
            s.close();
        }
    }

    /**
     * The columns of the table's definition that the table has in the database
     * (it may have an older layout), in the order of the definition; all the
     * database's columns when the table is not defined.
     */
    public List getExistingColumns(Connection c, String tableName) throws SQLException {
        List inDB = getColumnNames(c, tableName);
        TableDefinition td = null;
        try {
            td = MetaDataUtil.getTableDefinitionByName(tableName);
        } catch (Exception e) {
            OUT.log(Level.FINE, "No definition for " + tableName, e);
        }
        if (td == null) {
            return inDB;
        }
        List existing = new ArrayList();
        for (Iterator it = td.getColumnNames().iterator(); it.hasNext();) {
            String name = (String) it.next();
            for (Iterator db = inDB.iterator(); db.hasNext();) {
                if (name.equalsIgnoreCase((String) db.next())) {
                    existing.add(name);
                    break;
                }
            }
        }
        return existing;
    }

    public String getSelectSQL(SelectQuery query, Connection c) throws QueryConstructionException, SQLException {
        Map tableColumns = new HashMap();
        for (Iterator it = query.getTableList().iterator(); it.hasNext();) {
            String table = (String) it.next();
            tableColumns.put(table, getExistingColumns(c, table));
        }
        return getDBAdapter().getSQLGenerator().getSQLForSelect(query, tableColumns);
    }

    public String getSelectSQL(Query query) throws QueryConstructionException {
        try {
            Connection c = getConnection();
            try {
                return getSelectSQL((SelectQuery) query, c);
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            throw new QueryConstructionException("Unable to read the columns of " + query + ": " + e.getMessage());
        }
    }

    public DataSet executeQuery(SelectQuery query, Connection c) throws QueryConstructionException, SQLException {
        String sql = getSelectSQL(query, c);
        OUT.log(Level.FINE, "Executing SQL :: {0}", sql);
        Statement s = c.createStatement();
        try {
            return new DataSet(s, s.executeQuery(sql));
        } catch (SQLException e) {
            s.close();
            throw e;
        }
    }

    /** INSERT of the given values (Column to value). */
    public String getInsertSQL(String tableName, Map values) throws QueryConstructionException {
        return getDBAdapter().getSQLGenerator().getSQLForInsert(tableName, values);
    }

    /** UPDATE of the given columns (name to value) of the rows that match. */
    public String getUpdateSQL(String tableName, Map values, Criteria criteria) throws QueryConstructionException {
        return getDBAdapter().getSQLGenerator().getSQLForUpdate(tableName, values, criteria);
    }

    public String getDeleteSQL(String tableName, Criteria criteria) throws QueryConstructionException {
        return getDBAdapter().getSQLGenerator().getSQLForDelete(tableName, criteria);
    }

    /**
     * Changes the table in the database, unless the query is marked as not executable.
     */
    public void alterTable(AlterTableQuery atq) throws SQLException {
        if (!atq.isExecutable()) {
            OUT.log(Level.INFO, "Not executed in the database :: {0}", atq);
            return;
        }
        executeAll(getDBAdapter().getSQLGenerator().getSQLsForAlterTable(atq));
    }

    public void createTable(TableDefinition td, String createTableOptions) throws SQLException {
        executeAll(getDBAdapter().getSQLGenerator().getSQLsForCreateTable(td));
    }

    public void dropTable(String tableName, boolean ignoreErrors, List relatedTables) throws SQLException {
        try {
            execute(getDBAdapter().getSQLGenerator().getSQLForDropTable(tableName));
        } catch (SQLException e) {
            if (!ignoreErrors) {
                throw e;
            }
            OUT.log(Level.WARNING, "Ignored the failure to drop " + tableName, e);
        }
    }

    private void executeAll(List sqls) throws SQLException {
        Connection c = getConnection();
        try {
            for (Iterator it = sqls.iterator(); it.hasNext();) {
                execute(c, (String) it.next());
            }
        } finally {
            c.close();
        }
    }

    /**
     * Whether the table exists in the database.
     */
    public boolean tableExists(String tableName) {
        try {
            Connection c = getConnection();
            try {
                getColumnNames(c, tableName);
                return true;
            } finally {
                c.close();
            }
        } catch (SQLException e) {
            return false;
        }
    }
}
