package com.adventnet.persistence;

/**
 * The updator of personality-configuration.xml: an XML2DOUpdater with the
 * default preference of the personality XMLs.
 */
public class PersonalityConfigurationUpdator extends XML2DOUpdater {

  public int getPreference(String fileToBeUpdated){
    return UpdateManagerUtil.getDefaultPersPrefernce(fileToBeUpdated);
  }
}
