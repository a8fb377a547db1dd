/*
 * Wraps the inherited install and revert steps with moves of the ./lib/tomcat directory, with
 * paths relative to the working directory. On install, ./lib/tomcat is renamed to ./lib/tomcat_old
 * before super.install runs. A fresh ./lib/tomcat is then created, and commons-beanutils.jar is
 * copied into it from the old directory, entry by entry. On revert, any existing ./lib/tomcat is
 * deleted recursively and ./lib/tomcat_old is renamed back before super.revert runs.
 */
package com.adventnet.persistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TomcatPreProcessor extends DefaultPreProcessor{
    
    private static final Logger OUT = Logger.getLogger(TomcatPreProcessor.class.getName());
    
    
    /**
     * install calls this before super.install, and copyJar later reads commons-beanutils.jar from
     * the renamed location. It returns false when the source is missing or the rename fails.
     */
    private static boolean moveTomcatDirectoryInstall() {
    	String fromDirName = "./lib/tomcat";
    	String toDirName = "./lib/tomcat_old";
    	
    	OUT.log(Level.INFO, "Moving Dir {0} to {1} ", new String[]{fromDirName, toDirName});
    		return moveDirectory(fromDirName, toDirName);
    }
    
    /**
     * Undoes the install move. A ./lib/tomcat present at this point is deleted first, because
     * File.renameTo may fail when the target already exists.
     */
    private static boolean moveTomcatDirectoryRevert() {
        	String fromDirName = "./lib/tomcat_old";
        	String toDirName = "./lib/tomcat";
        	File fromDir = new File(fromDirName);
        	File toDir = new File(toDirName);
        	OUT.log(Level.INFO, "From Dir {0} exists {1} toDir {2} exists {3}", new Object[]{fromDir.getAbsolutePath() , Boolean.valueOf(fromDir.exists()) , toDir.getAbsolutePath() , Boolean.valueOf(toDir.exists())});
         	if(toDir.exists() && toDir.isDirectory()) {
         		deleteDirectory(toDirName);
         	}
        return moveDirectory(fromDirName, toDirName);
    }
    
    /**
     * Only an existing directory is renamed; a missing path or a plain file gives false with a
     * warning. Otherwise the result is that of File.renameTo, which can also be false, for example
     * across file systems.
     */
    private static boolean moveDirectory(String fromDirName, String toDirName) {
    	File fromDir = new File(fromDirName);
    	if(fromDir.exists() && fromDir.isDirectory()) {
    		File toDir = new File(toDirName);
    		OUT.log(Level.INFO, "RENAMING TOMCAT DIRECTORY");
    		return fromDir.renameTo(toDir);
    	}
    	OUT.log(Level.WARNING, "Unable to peform the rename of directory {0} to {1}", new String[]{fromDirName, toDirName});
    	return false;
    }
    
    /**
     * Deletes depth first: files are deleted in the loop, subdirectories by recursion, and then
     * the directory itself once it is empty. A failed file delete returns false at once and leaves
     * the remaining entries in place. A path that is not an existing directory returns false.
     */
    private static boolean deleteDirectory(String dirName) {
    	File dirToDelete = new File(dirName);
    	if(dirToDelete.exists() && dirToDelete.isDirectory()) {
    		File allFiles[] = dirToDelete.listFiles();
    		for(File curFile : allFiles) {
    			OUT.log(Level.INFO, "Deleting file {0} from directory {1}", new String[]{curFile.getName(), dirName});
    			if(curFile.isDirectory()) {
    				deleteDirectory(curFile.getAbsolutePath());
    			}
    			else {
    				if(!curFile.delete()) {
    					return false;
    				}
    			}
    		}
			return dirToDelete.delete();
    	}
    	return false;
    }
    
    /**
     * Writes each entry of inFile into a new jar at outFile in 1024-byte chunks. Each output entry
     * is built from the source entry's name alone, so names and contents are carried over but not
     * times or other entry metadata. I/O failures propagate to the caller.
     */
    private static boolean copyJar( String inFile, String outFile ) throws IOException, FileNotFoundException {
    	

        // -- Local Variables
    	File inFileObj = new File(inFile);
        JarFile          inJar           = new JarFile(inFileObj);
        JarOutputStream  jarOutStream    = new JarOutputStream (
                            new FileOutputStream( outFile ));


        byte[]           buffer         = new byte[1024];
        JarEntry         entry, nextEntry;
        InputStream      entryStream;
        int              bytesRead;
        
        Enumeration<JarEntry> entries = inJar.entries();
        while ( entries.hasMoreElements() ) {

            nextEntry = entries.nextElement();
            entry     = new JarEntry (nextEntry.getName());

            entryStream = inJar.getInputStream(entry);

            jarOutStream.putNextEntry( entry );

            while( (bytesRead = entryStream.read(buffer)) != -1 )
                jarOutStream.write( buffer, 0, bytesRead );
            entryStream.close();

        }
        OUT.log(Level.INFO, "{0} jar copied successfully", new String[]{inFile});
        // Closing the jar stream writes the archive's central directory; without it the output
        // would not be a readable jar.
        jarOutStream.close();
        inJar.close();
        return true;
    }
    
    
    
    /**
     * The order matters. The old directory is moved aside, the inherited install runs, then
     * ./lib/tomcat is made and commons-beanutils.jar is copied back into it. The inherited result
     * is returned only if the copy succeeds; an exception from the copy is logged and 0 is
     * returned instead.
     */
    public int install(Properties properties){
    	OUT.log(Level.INFO, "Install invoked with properties {0}", properties);
        int retVal;
        
    	moveTomcatDirectoryInstall();
    	retVal = super.install(properties);
        //copy the jar after creating the folder.
        try {
         File jf = new File("./lib/tomcat");
         OUT.log(Level.INFO, "Dir tomcat Exists: " +jf.exists());
         // mkdir gives false if the directory already exists or cannot be made. The result is only
         // logged, and the copy is attempted either way.
         boolean b = jf.mkdir();
         OUT.log(Level.INFO, "Dir tomcat created: " +  b);
         copyJar("./lib/tomcat_old/commons-beanutils.jar", "./lib/tomcat/commons-beanutils.jar");
         return retVal;
        }
        catch(Exception e) {
        	OUT.log(Level.SEVERE, "JAR copy error  " + e.getMessage());
        }
    	return 0;
    }
    
    /**
     * Restores the directory first, then returns the inherited revert result whether or not the
     * restore succeeded.
     */
    public int revert(Properties properties){
    	OUT.log(Level.INFO, "Revert invoked with properties {0}", properties);
    	moveTomcatDirectoryRevert();
		return super.revert(properties);
    }

}
