package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

/**
 * The default <code>DDUpdator</code>. On install each data dictionary file is compared
 * with the installed dictionary of its module and the changes are applied; a module
 * that is not installed yet gets its dictionary and tables. On revert the version to go
 * back to is the backup copy of the file; a file with no backup copy that the pack carried
 * came with it, so its module's tables and dictionary are dropped, and one that the pack
 * did not carry was not changed, so it is skipped.
 */
public class DefaultDDUpdator implements DDUpdator {

  private static Logger logger = Logger.getLogger(DefaultDDUpdator.class.getName());

  private PrePostDDChange listener = null;
  private List<String> ddURLs = new ArrayList<String>();

  public void setDDChangeListener(PrePostDDChange listener){
    this.listener = listener;
  }

  /**
   * Adds a DD file, relative to the product home, or as lib/jarname!/entry inside a jar.
   */
  public void addDDURL(String ddURL){
    ddURLs.add(ddURL.replace(File.separatorChar, '/'));
  }

  /**
   * The URL of the file under the folder, or null when it is not there.
   */
  private URL getURL(String folder, String ddFile) throws Exception{
    int index = ddFile.indexOf("!/");
    File file = new File(folder, index < 0 ? ddFile : ddFile.substring(0, index)).getAbsoluteFile();
    if(!file.exists()){
      return null;
    }
    if(index < 0){
      return file.toURI().toURL();
    }
    ZipFile jar = new ZipFile(file);
    try{
      if(jar.getEntry(ddFile.substring(index + 2)) == null){
        return null;
      }
    }finally{
      jar.close();
    }
    return new URL("jar:" + file.toURI().toURL() + ddFile.substring(index));
  }

  public void update() throws Exception{
    String serverDir = System.getProperty("server.dir", ".");
    boolean revert = String.valueOf(UpdateManagerUtil.REVERT).equals(System.getProperty("UpdateOperation"));
    for(Iterator<String> iterator = ddURLs.iterator(); iterator.hasNext();){
      String ddFile = iterator.next();
      URL url = getURL(serverDir, ddFile);
      if(url == null){
        logger.log(Level.INFO, "DD file not found, hence skipped :: [{0}]", ddFile);
        continue;
      }
      DataDictionary dd = DataModelUpdateUtil.getDataDictionary(url);
      if(revert){
        URL backUpURL = getURL(serverDir + "/" + System.getProperty("backUpDir"), ddFile);
        if(backUpURL == null){
          if(!UpdateManagerUtil.isExistInPPM(ddFile.split("!/")[0])){
            logger.log(Level.INFO, "ddFile not modified :: [{0}]", ddFile);
            continue;
          }
          logger.log(Level.INFO, "DD file [{0}] came with the pack, hence its module is dropped", ddFile);
          dropModule(dd.getName());
          continue;
        }
        dd = DataModelUpdateUtil.getDataDictionary(backUpURL);
      }
      if(MetaDataUtil.getDataDictionary(dd.getName()) == null){
        logger.log(Level.INFO, "New module [{0}] added", dd.getName());
        MetaDataUtil.addDataDictionaryConfiguration(dd);
        DataModelUpdateUtil.createTables(new ArrayList(dd.getTableDefinitions()), listener);
        continue;
      }
      List[] alterQueries = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
      List[] revertQueries = new List[DataModelUpdateUtil.TOTAL_DD_CHANGE_TYPES];
      DataModelUpdateUtil.generateChangesForDD(dd, alterQueries, revertQueries);
      DataModelUpdateUtil.applyDDChanges(alterQueries, revertQueries, listener);
      logger.log(Level.INFO, "DD changes applied for :: [{0}]", ddFile);
    }
  }

  private void dropModule(String moduleName) throws Exception{
    DataDictionary installed = MetaDataUtil.getDataDictionary(moduleName);
    if(installed != null){
      List<String> tableNames = new ArrayList<String>();
      for(Iterator iterator = installed.getTableDefinitions().iterator(); iterator.hasNext();){
        tableNames.add(((TableDefinition)iterator.next()).getTableName());
      }
      DataModelUpdateUtil.dropTables(tableNames, listener);
    }
    DataAccess.dropTables(moduleName);
  }
}
