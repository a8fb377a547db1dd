/*
 * Rebuilds the client modules' schema and data after a patch and is the counterpart of
 * ClientPreProcessor in the same package. installPatch first recreates the JoinCriteria and
 * JoinRelCriteria tables from their current definitions. It then creates the ClientFramework and
 * ClientComponents tables from their data-dictionary.xml files under server.home/conf. Finally it
 * reloads the DVH data and imports the rows that ClientPreProcessor exported to client-data.xml.
 * The steps must run in this order, because rows can only be added once their tables exist.
 */
package com.adventnet.client.migration;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.net.URL;
import java.util.Properties;

public class ClientPostProcessor extends DefaultPostProcessor
{

	public void installPatch(Properties patchProperties) throws Exception
	{
                // Recreates the two persistence tables before the module tables that the following
                // steps create and fill.
                doMickeyLiteChanges();

		String moduleNames[] = new String[]{"ClientFramework","ClientComponents"};

                createTables(moduleNames);
			UpdateManagerUtil.loadAllDVH();
			// The tables must already be created by createTables, and the DVH data loaded, before
			// any rows are added.
			populateXmlInDB();
	}

	private void doMickeyLiteChanges() throws Exception
	{
                MetaDataUtil.getDataDictionary( "Persistence");
                // The definition is read before it is removed, so createTable still receives it
                // after the metadata entry is gone.
                TableDefinition td = MetaDataUtil.getTableDefinitionByName("JoinCriteria");

                MetaDataUtil.removeTableDefinition("JoinCriteria");

                DataAccess.createTable("Persistence",td);

                td = MetaDataUtil.getTableDefinitionByName("JoinRelCriteria");
                MetaDataUtil.removeTableDefinition("JoinRelCriteria");

                DataAccess.createTable("Persistence",td);

        }

	public void createTables(String moduleNames[]) throws Exception
	{
		for (int i=0; i<moduleNames.length; i++ ){
			// With server.home set to /opt/app, the first module resolves to
			// /opt/app/conf/ClientFramework/data-dictionary.xml.
			String ddFileName = System.getProperty("server.home") +File.separatorChar +"conf" + File.separatorChar +moduleNames[i]  +File.separatorChar +"data-dictionary.xml";
			URL ddURL = new File(ddFileName).toURL();
			DataDictionary dd = PersistenceUtil.getDataDictionary(ddURL);
			// The dictionary is registered with MetaDataUtil and DataAccess before createTables,
			// which looks the module up by name.
			MetaDataUtil.addDataDictionaryConfiguration(dd);
			DataAccess.addDataDictionary(dd);
			DataAccess.createTables(moduleNames[i]);
		}
	}

	public void populateXmlInDB() throws Exception
	{
		// Personalities are loaded before the XML import so the imported rows find their
		// personality configuration.
		PersistenceInitializer.loadPersonality("ClientFramework",System.getProperty("server.home")+File.separatorChar+"conf"+File.separatorChar+"ClientFramework");
		PersistenceInitializer.loadPersonality("ClientComponents",System.getProperty("server.home")+File.separatorChar+"conf"+File.separatorChar+"ClientComponents");

		// client-data.xml is the file that ClientPreProcessor.createBackupXml writes before it
		// drops these tables.
		DataObject dataobject = Xml2DoConverter.transform(System.getProperty("server.home")+"/client-data.xml");
		DataAccess.add(dataobject);
		dataobject = Xml2DoConverter.transform(System.getProperty("server.home")+"/conf/ClientFramework/service.xml");
		DataAccess.add(dataobject);
	}
}
