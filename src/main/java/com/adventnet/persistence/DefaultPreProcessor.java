package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;

/**
 * Base class of the pre-processors: does nothing and reports success.
 * Sub classes override install/revert and call super for the return value.
 */
public class DefaultPreProcessor implements PrePostProcessInterface {

    public int install(Properties properties){
        return 1;
    }

    public int revert(Properties properties){
        return 1;
    }

    public String getErrorMsg(){
        return "Error Occured...";
    }

    /**
     * Override this method to send the file Array to PrePost Process.
     * @return Array of Objects to be copied for Backup.
     */
    public Object[] getFilesToModify(){
        return null;
    }

    /**
     * This method will decide whether the files in getFilesToModify is to be
     * backedup or not
     */
    public boolean isFilesToBeBackedUp(){
        return true;
    }
}
