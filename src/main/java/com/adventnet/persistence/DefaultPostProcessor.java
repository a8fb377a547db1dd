/*
 * Runs the post-processing steps of a product update: install and revert each initialize through
 * UpdateManagerUtil, copy the "backUpDir" system property into a shared static field, run a fixed
 * sequence of steps, and stop the database in a finally block. Each step loads an updater class
 * and a listener class by name and walks the modules from getModifiedModules, forward for install
 * and backward for revert. It hands each module's data-dictionary, personality-configuration or DO
 * xml files to those updaters when a backup copy exists or the package lists the file. The
 * "UpdateOperation" system property, compared with UpdateManagerUtil.INSTALL, picks the install or
 * revert branch of each step, and the personality and DO xml work runs inside transactions that
 * roll back and rethrow on failure.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.xml.ConfigurationPopulator;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Template for the update manager: install and revert are the entry points, and the remaining
 * public methods are steps or hooks that subclasses may override to change one stage without
 * rewriting the sequence.
 */
public class DefaultPostProcessor implements PrePostProcessInterface {

    private static Logger logger = Logger.getLogger(DefaultPostProcessor.class.getName());	
  /**
   * Static, so every instance shares it. install and revert set it from the system property before
   * any step runs, so the steps expect it to be set before they are called directly.
   */
  public static String backUpDir = null;
  /**
   * Used by getCompletePath and the dictionary paths in updateDDs. Paths passed to isExistInPPM
   * and the DO xml paths are built with "/" instead.
   */
  private static final String SEPARATOR = File.separator;
  /**
   * Updates the meta data dictionary for the given operation.
   * @param op -  the update operation
   * @throws Exception
   */
  public boolean updateMetaDD(int op) throws Exception{
	  // Only logs and returns true. installPatch and revertPatch ignore the return value, so a
	  // subclass must throw to stop the sequence.
	  logger.log(Level.WARNING, "WARNING!!! Should not use the DefaultPostProcessor");
	  return true;
  }
  
  public String getErrorMsg(){
	  return "Error Occured...";
  }
  
  /**
   * Override this method to send the file Array to PrePost Process.
   * @return Array of Objects to be copied for Backup.
   */
  public Object[] getFilesToModify(){
	  // Null here means no files are offered for modification unless a subclass overrides this.
	  return null;
  }

  /**
   * This method will decide whether the files in getFilesToModify is to be
   * backedup or not
   */
  public boolean isFilesToBeBackedUp(){
	  return true;
  }
  
  /**
   * Update the DDs
   * @throws Exception
   */
  public void updateDDs() throws Exception{
    // Root for the backup lookups below, so a backup path is serverHome, then backUpDir, then the
    // relative conf path.
    String serverHome = System.getProperty("server.dir");
    String ddUpdatorName = UpdateManagerUtil.getDefaultDDUpdator();
    // The class must have a public no-argument constructor and implement DDUpdator, otherwise
    // loading, instantiation or the cast throws and the whole step fails.
    DDUpdator ddUpdator = (DDUpdator) Thread.currentThread().getContextClassLoader().loadClass(ddUpdatorName).newInstance();

    PrePostDDChange listener = null;

    String listenerClass = UpdateManagerUtil.getDefaultDDListener();
    listener = (PrePostDDChange) Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();

    // The listener is attached before any URL is added, so it is in place for the single update
    // call at the end.
    ddUpdator.setDDChangeListener(listener);
    
    List modifiedModuleInPPM = UpdateManagerUtil.getModifiedModules();
    logger.log(Level.INFO, "Modified DDs as per PPM :: "+modifiedModuleInPPM);
    // Any value other than the INSTALL code, including the revert code, takes the revert branch.
    if(System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.INSTALL))){
    // On install the persistence meta dictionary goes first, and only if it changed. The revert
    // branch adds it last and unconditionally, which mirrors that order.
    if(UpdateManagerUtil.isMetaDDModified()){

      ddUpdator.addDDURL("lib/AdvPersistence.jar!/com/adventnet/db/persistence/metadata/conf/data-dictionary.xml");
      }
    for(Iterator moduleItr = modifiedModuleInPPM.iterator(); moduleItr.hasNext();){

      // For module "Foo" on a Unix system this becomes "conf/Foo/" and then
      // "conf/Foo/data-dictionary.xml", or "conf/Foo/dd-files.xml" when the module has a
      // dd-files.xml.
      String ddFileConfPath = "conf"+this.SEPARATOR;
      String moduleName = (String)moduleItr.next();
      String fileName = null;
      
      ddFileConfPath += (moduleName+this.SEPARATOR);
      // The Persistence module gets no per-module entry. The jar-bundled meta dictionary is the
      // only persistence dictionary this method adds.
      if(moduleName.equals("Persistence")){
        continue;
      }
      if(UpdateManagerUtil.isContainDDfilesXML(moduleName)){
    	  fileName = "dd-files.xml";
      }
      else{
    	  fileName = "data-dictionary.xml";
      }

      String ddFile = ddFileConfPath+fileName;

      // Recorded for every other module, even when its URL is not added below.
      UpdateManagerUtil.addDDFileVsModuleName(ddFile, moduleName);

      // For example, "/opt/srv", "bk" and "conf/Foo/data-dictionary.xml" give
      // "/opt/srv/bk/conf/Foo/data-dictionary.xml".
      String backUpConfPath = this.getCompletePath(serverHome,this.backUpDir,ddFile);
      File ppmDDFile = new File(backUpConfPath);

      // A backup copy means the file existed before the update. Without one, the file is added
      // only if the package lists it under its "/" path, and otherwise the updater never sees it.
      if(ppmDDFile.exists()){
        logger.log(Level.INFO, "URL added in DefaultDDUpdator :: [{0}]", ddFile);
        ddUpdator.addDDURL(ddFile);
      }
      else if(UpdateManagerUtil.isExistInPPM("conf/"+moduleName+"/"+fileName)){
        logger.log(Level.INFO, "Added module :: [{0}]", ddFile);
        logger.log(Level.INFO, "URL added in DefaultDDUpdator :: [{0}]", ddFile);
        ddUpdator.addDDURL(ddFile);
      }
    }
    }
    else{
    	logger.log(Level.INFO, "UpdateDDs REVERT called:::::: " );
      // Starting the iterator at size() and walking with previous() processes the modules
      // last-to-first, the reverse of install.
      ListIterator moduleItr = modifiedModuleInPPM.listIterator(modifiedModuleInPPM.size());
    	logger.log(Level.INFO, "UpdateDDs REVERT called:::::: " + moduleItr.hasPrevious());
      while(moduleItr.hasPrevious()){

        String ddFileConfPath = "conf"+this.SEPARATOR;
        String moduleName = (String)moduleItr.previous();
        String fileName = null;
        
        ddFileConfPath += (moduleName+this.SEPARATOR);
        if(moduleName.equals("Persistence")){
          continue;
        }
        if(UpdateManagerUtil.isContainDDfilesXML(moduleName)){
      	  fileName = "dd-files.xml";
        }
        else{
      	  fileName = "data-dictionary.xml";
        }
        String ddFile = ddFileConfPath+fileName;

        UpdateManagerUtil.addDDFileVsModuleName(ddFile, moduleName);

    	logger.log(Level.INFO, "URL added in DefaultDDUpdator :: [{0}]", ddFile);

        String backUpConfPath = this.getCompletePath(serverHome,this.backUpDir,ddFile);
        File ppmDDFile = new File(backUpConfPath);

    	logger.log(Level.INFO, "URL added in DefaultDDUpdator ppmDDFile :: [{0}]", ppmDDFile);

        if(ppmDDFile.exists()){
            logger.log(Level.INFO, "If part URL added in DefaultDDUpdator :: [{0}]", ddFile);
          ddUpdator.addDDURL(ddFile);
        }
        else if(UpdateManagerUtil.isExistInPPM("conf/"+moduleName+"/"+fileName)){
        	logger.log(Level.INFO, "Newly added module marked for drop :: [{0}]", ddFile);
        	logger.log(Level.INFO, "Else :: URL added in DefaultDDUpdator :: [{0}]", ddFile);
          	ddUpdator.addDDURL(ddFile);
        }
          else{
        	  logger.log(Level.INFO, "ddFile not modified :: [{0}]", "conf/"+moduleName+"/"+fileName);         	
          }
      }
      ddUpdator.addDDURL("lib/AdvPersistence.jar!/com/adventnet/db/persistence/metadata/conf/data-dictionary.xml");
    }
    // All collected URLs are applied in one call, after the order has been fixed by the loop
    // above.
    ddUpdator.update();
    logger.log(Level.INFO, "UpdateDDs called:::::: " );
  }

  /**
   * Call the APIS to load all the Dynamic Value Handlers to the System.
   */
  public void loadDynamicValueHandlers() throws Exception{
    UpdateManagerUtil.loadAllDVH();
  }

  
  /**
   * Update the Personality Configuartions
   * @throws Exception
   */
  public void updatePersonalityConfigurations() throws Exception{

	  logger.log(Level.INFO, "updatePersonalityConfigurations ");

	  // Same loading pattern as updateDDs. No listener is attached to the updater here; it is
	  // passed with every updateChanges or revertChanges call instead.
	  String xmlupdatorname = UpdateManagerUtil.getDefaultPersUpdator();
	  XmlUpdator xmlUpdator = (XmlUpdator)Thread.currentThread().getContextClassLoader().loadClass(xmlupdatorname).newInstance();

	  String listenerClass = UpdateManagerUtil.getDefaultPersListener();
	  PrePostDOXMLChange listener = (PrePostDOXMLChange)Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();

	  List modifiedModuleInPPM = UpdateManagerUtil.getModifiedModules();
    if(System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.INSTALL))){
	  for(Iterator moduleItr = modifiedModuleInPPM.iterator(); moduleItr.hasNext();){

		  String moduleName = (String)moduleItr.next();
		  // For module "Foo" on Unix this gives "conf/Foo/personality-configuration.xml".
		  String fileToBeUpdated = this.getCompletePath("conf",moduleName,"personality-configuration.xml");
    
		  // Unlike updateDDs, this path is not prefixed with server.dir, so a relative backUpDir
		  // resolves against the working directory.
		  String persFilePath = this.getCompletePath(this.backUpDir,fileToBeUpdated);
		  File persFile = new File(persFilePath);

		  // Only modules whose file has a backup copy are handled. There is no package check here
		  // as there is for dictionaries and DO xmls.
		  if(persFile.exists()){
			  UpdateManagerUtil.addDDFileVsModuleName(fileToBeUpdated, moduleName);
			  logger.log(Level.INFO, "personality-config file need to be updated :: [{0}]", fileToBeUpdated);
			  // No populator is passed. A false result becomes a RuntimeException, which the
			  // caller's transaction handling rolls back.
			  if(!xmlUpdator.updateChanges(fileToBeUpdated,this.backUpDir,listener, null)){
				  throw new RuntimeException("Exception occured while updateChanges for the xml :: "+fileToBeUpdated);
			  }
			  logger.log(Level.INFO, "Personality configuration has been updated :: [{0}]", fileToBeUpdated);
		  }
	  }
      }
    else{
      // Backward walk so that revert undoes modules in the opposite order to install.
      for(ListIterator moduleItr = modifiedModuleInPPM.listIterator(modifiedModuleInPPM.size()); moduleItr.hasPrevious();){

        String moduleName = (String)moduleItr.previous();
        String fileToBeUpdated = this.getCompletePath("conf",moduleName,"personality-configuration.xml");
  
        String persFilePath = this.getCompletePath(this.backUpDir,fileToBeUpdated);
        File persFile = new File(persFilePath);
  
        if(persFile.exists()){
          UpdateManagerUtil.addDDFileVsModuleName(fileToBeUpdated, moduleName);
          logger.log(Level.INFO, "personality-config file need to be updated :: [{0}]", fileToBeUpdated);
          if(!xmlUpdator.revertChanges(fileToBeUpdated,this.backUpDir,listener, null)){
            throw new RuntimeException("Exception occured while updateChanges for the xml :: "+fileToBeUpdated);
          }
          logger.log(Level.INFO, "Personality configuration has been updated :: [{0}]", fileToBeUpdated);
        }
      }
    }

	// Runs after both branches and inside the caller's transaction, so its deletions commit or
	// roll back together with the personality changes.
	removeUnreferedDominantTableEntries();    
  }

  /**
   * Update the DoXmls
   * @throws Exception
   */
  public void updateDOXmls() throws Exception{

    String xmlUpdatorName = UpdateManagerUtil.getDefaultDoUpdator();
    XmlUpdator xmlUpdator = (XmlUpdator)Thread.currentThread().getContextClassLoader().loadClass(xmlUpdatorName).newInstance();

    String listenerClass = UpdateManagerUtil.getDefaultDoListener();
    PrePostDOXMLChange doXmlChangeListener = (PrePostDOXMLChange)Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();

	  List modifiedModuleInPPM = UpdateManagerUtil.getModifiedModules();

	if(System.getProperty("UpdateOperation").equals(String.valueOf(UpdateManagerUtil.INSTALL))){
    	for(Iterator moduleItr = modifiedModuleInPPM.iterator(); moduleItr.hasNext();){

    		String moduleName = (String)moduleItr.next();
    		String fileToBeUpdated = null;
    		// Each module's conf-files.xml, resolved against the working directory, lists its DO
    		// xml files. A module without one is skipped.
    		String doFileConfPath = "conf/"+moduleName+"/";
    		String doFile = doFileConfPath + "conf-files.xml";
		    File confFile = new File(doFile);		
		    logger.log(Level.FINEST, "ConfFile is {0}", confFile);

		    if(!confFile.exists()){
		    	continue;
		    }

		    // The xml is read into a DataObject. Each "ConfFile" row's URL value names one DO xml
		    // file under the module's conf directory.
		    DataObject object = Xml2DoConverter.transform(confFile.toURL());
		    Iterator rowIterator = object.getRows("ConfFile");	
		    while(rowIterator.hasNext()){
		    	Row row = (Row)rowIterator.next();
		    	logger.log(Level.FINEST, "ConfFile Row is {0}", row);
		    	String doXmlFileName = (String)row.get("URL");		    
		    	// With "bk", "conf/Foo/" and "a.xml" on Unix this gives "bk/conf/Foo//a.xml".
		    	// java.io.File collapses the doubled separator.
		    	String doFilePath =  this.getCompletePath(this.backUpDir,doFileConfPath,doXmlFileName);  
		    	File doXMLFile = new File(doFilePath);

		    	// Same rule as for dictionaries: a backed-up file is updated, and a file without a
		    	// backup is updated only if the package contains it.
		    	if(doXMLFile.exists()) {
		    		fileToBeUpdated = doFileConfPath+doXmlFileName;
					logger.log(Level.INFO, "Existing do-xml file modified :: [{0}]", fileToBeUpdated);			
					this.updateDoXml(xmlUpdator,doXmlChangeListener,fileToBeUpdated);
		    	}
		    	else{
		    		fileToBeUpdated = doFileConfPath+doXmlFileName;
		    		if(UpdateManagerUtil.isExistInPPM(fileToBeUpdated)){
		    			logger.log(Level.INFO, "New do-xml file added :: [{0}]", fileToBeUpdated);
		    			this.updateDoXml(xmlUpdator,doXmlChangeListener,fileToBeUpdated);
		    		}
		    	}	    	
		    }
    	}
	}
	else{
		for(ListIterator moduleItr = modifiedModuleInPPM.listIterator(modifiedModuleInPPM.size()); moduleItr.hasPrevious();){

    		String moduleName = (String)moduleItr.previous();
    		String fileToBeUpdated = null;
    		String doFileConfPath = "conf/"+moduleName+"/";
    		String doFile = doFileConfPath + "conf-files.xml";
		    File confFile = new File(doFile);		
		    logger.log(Level.FINEST, "ConfFile is {0}", confFile);

		    if(!confFile.exists()){
		    	continue;
		    }

		    DataObject object = Xml2DoConverter.transform(confFile.toURL());
		    Iterator iterator = object.getRows("ConfFile");	
		    // Rows are collected in reverse order so that the revert undoes them last-to-first
		    List<Row> rowList = new ArrayList<Row>();
		    while (iterator.hasNext()) {
				// Inserting each row at index 0 leaves the last row read at the head of the list.
				rowList.add(0, (Row) iterator.next());
			}
		    for (Row row : rowList) {
		    	logger.log(Level.FINEST, "ConfFile Row is {0}", row);
		    	String doXmlFileName = (String)row.get("URL");		    
		    	String doFilePath =  this.getCompletePath(this.backUpDir,doFileConfPath,doXmlFileName);  
		    	File doXMLFile = new File(doFilePath);

		    	if(doXMLFile.exists()) {
		    		fileToBeUpdated = doFileConfPath+doXmlFileName;
					logger.log(Level.INFO, "Existing do-xml file modified :: [{0}]", fileToBeUpdated);			
					this.revertDoXml(xmlUpdator,doXmlChangeListener,fileToBeUpdated);
		    	}
		    	else{
		    		fileToBeUpdated = doFileConfPath+doXmlFileName;
		    		if(UpdateManagerUtil.isExistInPPM(fileToBeUpdated)){
		    			logger.log(Level.INFO, "New do-xml file added to revert :: [{0}]", fileToBeUpdated);
		    			this.revertDoXml(xmlUpdator,doXmlChangeListener,fileToBeUpdated);
		    		}
		    	}	    	
		    }
	  	}
	}
  }

  /**
   * Call this method to update the Do Xmls
   * @param xmlUpdator - XmlUpdator instance who updates the xmls
   * @param doXmlChangeListener - PrePostDOXmlChangeListener
   * @param fileToBeUpdated - conf file toBeUpdated name
   * @throws Exception
   */
  private void updateDoXml(XmlUpdator xmlUpdator,PrePostDOXMLChange doXmlChangeListener,String fileToBeUpdated) throws Exception{
	  ConfigurationPopulator populator = null;
	  // The updater chooses the populator for this file. A null name means no populator is passed.
	  String populatorClass = xmlUpdator.getPopulator(fileToBeUpdated);
	  if(populatorClass != null){
		  populator = (ConfigurationPopulator)Thread.currentThread().getContextClassLoader().loadClass(populatorClass).newInstance();
	  }
	  // A false result is turned into an exception so the enclosing transaction rolls back.
	  if(!xmlUpdator.updateChanges(fileToBeUpdated,this.backUpDir,doXmlChangeListener,populator)){      
		  throw new RuntimeException("Exception occured while updateChanges for the xml :: "+fileToBeUpdated);
	  }
	  logger.log(Level.INFO, "DoXML file updated :: [{0}]", fileToBeUpdated);
  }

  private void revertDoXml(XmlUpdator xmlUpdator,PrePostDOXMLChange doXmlChangeListener,String fileToBeUpdated) throws Exception{
	  ConfigurationPopulator populator = null;
	  // On revert the populator name comes from UpdateManagerUtil, not from the updater as in
	  // updateDoXml.
	  String populatorClass = UpdateManagerUtil.getPopulator(fileToBeUpdated);
	  if(populatorClass != null){
		  populator = (ConfigurationPopulator)Thread.currentThread().getContextClassLoader().loadClass(populatorClass).newInstance();
	  }
      logger.log(Level.INFO, "File to be updated :: [{0}]", fileToBeUpdated);
	  if(!xmlUpdator.revertChanges(fileToBeUpdated,this.backUpDir,doXmlChangeListener,populator)){      
		  throw new RuntimeException("Exception occured while updateChanges for the xml :: "+fileToBeUpdated);
	  }
	  logger.log(Level.INFO, "DoXML file hasbeen updated :: [{0}]", fileToBeUpdated);
  }
  
  

  /**
   * Deletes DominantTableConfig rows that no PersonalityConfiguration row points to, so reverted
   * or replaced personalities leave no orphaned dominant table entries.
   */
  private void removeUnreferedDominantTableEntries() throws Exception{
    try{
	List<String> tableNames = new ArrayList<String>();
  	tableNames.add("DominantTableConfig");
  	tableNames.add("PersonalityConfiguration");
  	// Both tables are joined with left joins. The criterion then keeps only DominantTableConfig
  	// rows whose PersonalityConfiguration.DOMINANTTABLEID came back null.
  	boolean[] isLeftJoin = {true, true};
  	Criteria condition = new Criteria(Column.getColumn("PersonalityConfiguration","DOMINANTTABLEID"),null,QueryConstants.EQUAL);

  	SelectQuery sq = QueryConstructor.get(tableNames, isLeftJoin, condition);
  	DataObject dobj = DataAccess.get(sq);
  	// Removes the fetched DominantTableConfig rows from the DataObject, and the update call below
  	// writes those deletions to the database.
  	dobj.deleteRows("DominantTableConfig",(Row) null);
	logger.log(Level.INFO, "Unrefered DominantTableConfig rows delete DO ::: {0}", dobj);
  	DataAccess.update(dobj);
    }catch(DataAccessException ex){
	logger.log(Level.SEVERE, "Exception occured while removing unrefered DominantTableConfig table entries");
	throw ex;
    }
  }
  /**
   * This hook is not called by installPatch or revertPatch in this class.
   */
  public void updateNonDOXmls() throws Exception{
	  //Method needs to be overridden in the sub class.
  }
  
  public void updateConfFiles() throws Exception{
	  //Method needs to be overridden in the sub class.
  }
  
  public void updatePropertyFiles() throws Exception{
	  //Method needs to be overridden in the sub class.
  }
  
  /**
   * Joins the parts with the platform separator between them, with no leading or trailing
   * separator. For example, ("conf", "Foo", "p.xml") gives "conf/Foo/p.xml" on Unix, and no
   * arguments give "".
   */
  private String getCompletePath(String... args){
	  boolean startWithSeperator = false;
	  StringBuilder strBuild = new StringBuilder();
	  for(String arg : args){
		  if(startWithSeperator){
			  strBuild.append(this.SEPARATOR);
		  }
		  strBuild.append(arg);
		  startWithSeperator = true;
	  }
	  return strBuild.toString();
  }

  /**
   * This Api shall be called when the UpdateManager has to initialize all the updation process.
   * Template method which calls other methods
   * @param properties
   */ 
  public int install(Properties properties){
	  // -1 means still undecided. The method returns 1 on success, and also when
	  // initializeForInstall returns false, in which case no step runs. It returns 9 when
	  // initialization or installPatch throws.
	  int returnVal = -1;
	  try{
	  logger.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: install");

	  try{
	    // A copy is changed so that the default handlePersDDChanges=true reaches initialization
	    // only. installPatch and the console-log check below still get the caller's original
	    // properties.
	    Properties props = new Properties();
	    props.putAll(properties);
	    if(!props.containsKey("handlePersDDChanges")){
	      props.setProperty("handlePersDDChanges","true");
	    }
	    logger.log(Level.INFO, "properties in DefaultPostProcessor :: install :: "+props);
	    if(!UpdateManagerUtil.initializeForInstall(props) ){
	      returnVal = 1;
	    }
	  }catch(Exception e){
	    e.printStackTrace();
	    returnVal = 9;
	    UpdateManagerUtil.revertToConsoleLog();
	  }
	  if(returnVal != -1){
	    return returnVal;
	  }
	  // Read only after initialization has succeeded.
	  this.backUpDir = System.getProperty("backUpDir");
	  try{
	    installPatch(properties);
	    returnVal = 1;
	  }catch(Exception e){
	    // revertPatch reads this flag to decide whether only the dictionaries need reverting.
	    System.setProperty("InstallFailure","true");
	    e.printStackTrace();
	    UpdateManagerUtil.revertToConsoleLog();
	    returnVal = 9;
	  }finally{
	    try{
	      // The database is stopped whether installPatch succeeded or failed. A failure here is
	      // only printed and does not change the return value.
	      PersistenceInitializer.stopDB();
	    }catch(Exception e){
	      System.out.println("Error occured While StopDB :: ");
	      e.printStackTrace();
	    }
	  }
	  if(returnVal == 1){
	    // Only a successful run resets UpdateOperation, to "0".
	    System.setProperty("UpdateOperation",String.valueOf(0));
	  }
	  if(properties.getProperty("REVERT_TO_CONSOLE_LOG","false").equalsIgnoreCase("true")){
	    UpdateManagerUtil.revertToConsoleLog();
	  }
	  return returnVal;
	  }finally{
		  // The outer finally logs the value on every return path, including the early return
		  // after initialization.
		  logger.log(Level.INFO, "Returning from DefaultPostProcessor install with the value :: "+returnVal);
	  }
  }
  
  /**
   * This Api shall be called when the UpdateManager has to initialize a revert for a failure operation.
   * This and the subsequent methods has to take care of revert updation.
   * @param properties
   */
  public int revert(Properties properties){
	  // Returns 1 when initializeForRevert returns false or revertPatch succeeds. Any exception
	  // instead returns whatever UpdateManagerUtil.halt gives.
	  int returnVal = -1;
	  {
		  try{
			  // Unlike install, the caller's properties are passed as they are, with no
			  // handlePersDDChanges default.
			  if(!UpdateManagerUtil.initializeForRevert(properties) ){
				  returnVal = 1;
			  }
		  }catch(Exception e){
			  e.printStackTrace();
			  logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revert with FAILURE_REVERT_COMPLETE for exception while initializing MicKey in revert");
			  UpdateManagerUtil.revertToConsoleLog();
			  returnVal = UpdateManagerUtil.halt();
		  }
		  if(returnVal != -1){
			  return returnVal;
		  }
		  this.backUpDir = System.getProperty("backUpDir");
		  try{
			  revertPatch(properties);
			  // Console logging is restored on success only when requested. Both failure paths
			  // restore it unconditionally.
			  if(properties.getProperty("REVERT_TO_CONSOLE_LOG","false").equalsIgnoreCase("true")){
				  UpdateManagerUtil.revertToConsoleLog();
			  }
			  returnVal = 1;
		  }catch(Exception e){
			  e.printStackTrace();
			  logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: exception occured while reverting the Patch");
			  UpdateManagerUtil.revertToConsoleLog();
			  returnVal = UpdateManagerUtil.halt();
		  }finally{
			  try{
				  PersistenceInitializer.stopDB();
			  }
			  catch(Exception e){
				  System.out.println("Error occured While StopDB :: ");
				  e.printStackTrace();
			  }
		  }
	  }
	  return returnVal;
  }
  
  /**
   * This Api shall call all the templated methods for performing a successfull updation in the DB.
   * @param properties
   * @throws Exception
   */
  public void installPatch(Properties properties) throws Exception{
	  logger.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: installPatch");
	  // Dictionaries and dynamic value handlers are applied before the transaction begins, so a
	  // rollback below covers only the personality and DO xml work.
	  updateMetaDD(UpdateManagerUtil.INSTALL);
	  logger.log(Level.INFO, "updateMetaDD finished");

	  updateDDs();
	  logger.log(Level.INFO, "updateDDs finished");

	  loadDynamicValueHandlers();
	  logger.log(Level.INFO, "loadDynamicValueHandlers finished");

	  // Personality xml and DO xml update should be in a single transaction.
	  try{
		  DataAccess.getTransactionManager().begin();

		  // Personality configurations go before DO xmls, and both commit together in one
		  // transaction.
		  updatePersonalityConfigurations();
		  logger.log(Level.INFO, "updatePersonalityConfigurations finished");

		  updateDOXmls();
		  logger.log(Level.INFO, "updateDOXmls finished");
		  DataAccess.getTransactionManager().commit();
	  }catch(Exception e){
		  e.printStackTrace();
		  // The transaction is rolled back before the original exception is rethrown. install
		  // turns that exception into return code 9.
		  DataAccess.getTransactionManager().rollback();
		  throw e;
	  }
	  logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: installPatch");
  }
  
  /**
   * This Api shall call all the templated methods for revering the DB/File changes(if happened).
   * @param properties
   * @throws Exception
   */
  public void revertPatch(Properties properties) throws Exception{

	  logger.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: revertPatch");

	  // Unlike installPatch, this runs before the check below, so a subclass's meta dictionary
	  // revert happens in both revert paths.
	  updateMetaDD(UpdateManagerUtil.REVERT);
	  logger.log(Level.INFO, "updateMetaDD finished");

	  // install sets this flag when installPatch throws. In that case only the dictionaries are
	  // reverted, and the xml and handler steps are skipped.
	  if(System.getProperty("InstallFailure","false").equals("true")){

		  updateDDs();
		  logger.log(Level.INFO, "updateDDs finished");

		  logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch");
		  return;
	  }

	  loadDynamicValueHandlers();
	  logger.log(Level.INFO, "loadDynamicValueHandlers finished");

	  // Install order is reversed: DO xmls first, then dictionaries, then personalities, each xml
	  // phase in its own transaction.
	  try{
		  DataAccess.getTransactionManager().begin();

		  updateDOXmls();
		  logger.log(Level.INFO, "updateDOXmls finished");
		  DataAccess.getTransactionManager().commit();
	  }catch(Exception e){
		  DataAccess.getTransactionManager().rollback();
		  logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch :: error occured while reverting DoXml changes.");
		  throw e;
	  }

	  // The DO xml transaction has already committed at this point, so a failure here or in the
	  // personality phase does not undo the DO xml revert.
	  updateDDs();
	  logger.log(Level.INFO, "updateDDs finished");

	  try{		  
		  DataAccess.getTransactionManager().begin();

		  updatePersonalityConfigurations();
		  logger.log(Level.INFO, "updatePersonalityConfigurations finished");
		  DataAccess.getTransactionManager().commit();
	  }catch(Exception e){
		  DataAccess.getTransactionManager().rollback();
		  logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch :: error occured while reverting personality changes.");
		  throw e;
	  }
	  logger.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch");
  }  
  
}
