/*
 * Pre-install hook that swaps in a new update manager jar when a patch ships a different copy.
 * install derives the patch's PreInstall path and the lib path for the named jar from the home,
 * patchversion, context and jarname properties, then compares the two files by CRC32. When they
 * differ, it copies the new jar beside the old one with a _new suffix, loads UpdateManager from
 * AdventNetUpdateManagerInstaller.jar_new in an isolated class loader, and starts it reflectively
 * in GUI or command mode. That path ends by throwing a RuntimeException; otherwise install returns
 * 1. getPatchFilePath stores the InstallUI in iu, which dispose later relies on.
 */
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.InstallUI;
import com.adventnet.tools.update.installer.UpdateManagerUI;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.zip.CRC32;

import javax.swing.JOptionPane;

public class UMPreInvoke implements PrePostProcessInterface{
    
    private String errorStr=null;
    static boolean invoked = false;
    public UMPreInvoke(){
        
    }
    public int install(Properties properties){
        //<PATCH_HOME>/Patch/<patchversion>/<context>/PreInstall/<jarname>
        //<PATCH_HOME>/lib/<jarname>
        
        //Here we check the contents of both the files and determine if the
        // files differ. If the files differ, we copy the new jar
        //from the PreInstall location to <PATCH_HOME>/lib/ with a "_new" suffix
        //and invoke the UpdateManager from that jar.
        
        //Below property will hold the path to <PATCH_HOME>...
        String dirToUnzip = properties.getProperty("home");
        
        //Below property will hold the bundle version value...
        String currentVersion = properties.getProperty("patchversion"); 
        //Below property will contain the context value...
        String contextDir =  properties.getProperty("context");
        
        //Below property will contain the filename...
        String jarname =  properties.getProperty("jarname");
        //Here the mode property will tell us if it is the GUI MODE or CMD MODE
        String modeValue =  properties.getProperty("mode");
        //To determine the mode...
        boolean mode = Boolean.valueOf(modeValue);
        
        //Below line will give us the path to patchhome/Patch/bundleversion/context/PreInstall/..
        String preInstallDir = dirToUnzip+File.separator+"Patch"+File.separator+currentVersion+File.separator+contextDir+File.separator+"PreInstall";
        // For example, with home /opt/x, patchversion 5, context C and jarname um.jar on a system
        // using / as separator, the new jar is /opt/x/Patch/5/C/PreInstall/um.jar, the old one is
        // /opt/x/lib/um.jar and the copy is /opt/x/lib/um.jar_new.
        String newFilePath = preInstallDir+File.separator+jarname;
        String oldFilePath = dirToUnzip+File.separator+"lib"+File.separator+jarname;
        String copyPath = dirToUnzip+File.separator+"lib"+File.separator+jarname+"_new";
        File newJarFile = new File(newFilePath);//Jar file from the patch
        File oldJarFile = new File(oldFilePath);//The Existing jar in lib folder
        // If either jar is missing, nothing is compared or copied and install returns 1.
        if(newJarFile.exists() && oldJarFile.exists()){
            boolean diff = checkFilesDiffer(newJarFile,oldJarFile);
            if(diff){
                File copyFile = new File(copyPath);
                boolean jarCopy = copyFile(newJarFile,copyFile);
                if(jarCopy){
                    try{
                        //We copy the jar to lib and invoke the jar...
                        String cmdPPMPath = null;
                        String patchpath = null;
                        // mode is true only when the mode property reads "true" ignoring case, so
                        // a missing property means command mode. In command mode, a null ppm path
                        // prints a message and System.exit(0) ends the JVM before anything is
                        // loaded.
                        if(!mode) {
                            cmdPPMPath = UpdateManagerUtil.getCMDPatchPath();
                            if(cmdPPMPath == null){
                                System.out.println("Please restart UpdateManager and install the ppm.");
                                System.exit(0);
                            }
                        }
                        if(mode) {
                            patchpath = getPatchFilePath();
                        }
                        else {
                            patchpath = cmdPPMPath;
                        }
                        
                        System.setProperty("tools.discSpaceCheck","false");
                        
                        // The class is loaded from this fixed file name, which matches copyPath
                        // only when jarname is AdventNetUpdateManagerInstaller.jar.
                        URL url = new File(dirToUnzip+"/lib/AdventNetUpdateManagerInstaller.jar_new").toURL();
                        URL[] urlArray = {url};
                        URLClassLoader fcl = null;
                        // A null parent loader means classes resolve only from the new jar and the
                        // bootstrap loader, not from the running application's class path. This
                        // keeps the new UpdateManager apart from the classes already loaded.
                        fcl = new URLClassLoader(urlArray,null);
                        
                        Class upman = fcl.loadClass("com.adventnet.tools.update.installer.UpdateManager");
                        String argsArray[] = null;
                        Class constArgs[] = null;
                        if(mode) {
                            argsArray = new String[]{"-u","conf","-language","en","-country","US","-fileName","html/UpdateManagerResources"};
                            constArgs = new Class[]{argsArray.getClass()};
                        }
                        else {
                            argsArray = new String[]{"-u","conf","-c","-ppmPath", patchpath,"-option","i"};
                            constArgs = new Class[]{argsArray.getClass()};
                        }
                        // The String[] is wrapped in an Object[] so that reflection passes it as
                        // the single array parameter of initialize instead of spreading it as
                        // separate arguments.
                        Object constArgsVal[] = new Object[]{argsArray};
                        // newInstance needs a public no-argument constructor on the loaded class.
                        Object upManObj = upman.newInstance();
                        
                        Method init = upman.getMethod("initialize",constArgs);
                        init.invoke(upManObj,constArgsVal);
                        
                        // In GUI mode, getPatchFilePath has already set iu during this call, so
                        // the closing thread can dispose the old windows.
                        if(mode) {
                            //Changing the animation
                            UpdateManagerUtil.setInstallState(2);
                            UpdateManagerUtil.startInstallCompletionAnimation();
                            
                            //Spawning a new thread to close the old UI....
                            Thread th = new Thread(new Runnable(){
                                public void run(){
                                    try {
                                        // dispose runs about one second after the thread starts,
                                        // concurrently with the jar copy and invokeNewUM below.
                                        Thread.sleep(1000);
                                        dispose();
                                    }
                                    catch (InterruptedException ie) {
                                        ie.printStackTrace();
                                    }
                                }
                            },"ClosingOldUI");
                            th.start();
                            // Overwrites the lib jar with the patch copy; the result of copyFile
                            // is not checked.
                            copyFile(newJarFile,oldJarFile);
                            
                            Method invokeUm = upman.getMethod("invokeNewUM",String.class);
                            invokeUm.invoke(upManObj,patchpath);
                        }
                        else {
                            copyFile(newJarFile,oldJarFile);
                            // init takes no parameters, hence the null type and argument arrays.
                            Method initCmd = upman.getMethod("init",(Class[])null);
                            initCmd.invoke(upManObj,(Object[])null);
                        }
                        
                    }
                    catch(Exception e){
                        // Any failure here, including an exception thrown inside the new manager
                        // and wrapped by reflection, only shows or prints a message. Execution
                        // then continues to the stop below.
                        if(mode) {
                            JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),
                            " Problem while updating the Service Pack. Kindly restart the Update Manager.",
                            "Update Manager Information",
                            JOptionPane.WARNING_MESSAGE);
                        }
                        else {
                            System.out.println("Problem while updating the Service Pack. Kindly restart the Update Manager.");
                            
                        }
                        e.printStackTrace();
                        
                    }
                }
                else {
                    if(mode) {
                        JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),
                        "Please restart UpdateManager, unable to update the Um jar.",
                        "Update Manager Warning",
                        JOptionPane.WARNING_MESSAGE);
                    }
                    else {
                        
                        System.out.println("Please restart UpdateManager, unable to update the UpdateManager jar.");
                    }
                    
                    
                }
                // This is reached whether the copy and launch succeeded or failed. It marks the
                // install completed with exit status 0 and throws to abort the caller's remaining
                // steps, so install never returns normally on this path.
                UpdateManagerUtil.setInstallState(UpdateManagerUtil.INSTALL_COMPLETED);
                UpdateManagerUtil.setExitStatus(0);
                throw new RuntimeException(" Stopping :: ");
            }
            else {
                // Equal checksums mean the running jar is already current, so install reports
                // success without copying.
                UpdateManagerUtil.setExitStatus(0);
                return 1;
            }
        }
        else {
            UpdateManagerUtil.setExitStatus(0);
            return 1;
        }
        
    }
    /**
     * Set only by getPatchFilePath; dispose dereferences it, so dispose must come after a
     * getPatchFilePath call.
     */
    InstallUI iu = null;
    /**
     * Walks from the update manager's parent component, cast to InstallUI, to its own parent cast
     * to UpdateManagerUI, and reads the ppm path there. If either component is of another type,
     * the cast throws ClassCastException.
     */
    public String getPatchFilePath(){
        iu = (InstallUI)UpdateManagerUtil.getParent();
        UpdateManagerUI umu = (UpdateManagerUI)iu.getParent();
        String patchPath = umu.getPPMPath();
        return patchPath;
    }
    public void dispose(){
        ((UpdateManagerUI)iu.getParent()).dispose();
        iu.dispose();
    }
    
    /**
     * Nothing is undone; revert always reports 1.
     */
    public int revert(Properties properties){
        
        return 1;
    }
    
    /**
     * Returns a fixed message; errorStr is not used.
     */
    public String getErrorMsg(){
        return "Error Occured";
        
    }
    
    public Object[] getFilesToModify(){
        return null;
    }
    
    public boolean isFilesToBeBackedUp(){
        return false;
    }
     /**
      * Two files count as the same when their CRC32 values match. A file that is missing or cannot
      * be read gives -1, so two such files compare equal. A readable file never gives -1, because
      * CRC32 values lie in 0 to 2^32-1.
      */
     public boolean checkFilesDiffer(File f1,File f2){
        
        long crc1 = determineCRC(f1);
        long crc2 = determineCRC(f2);
        if (crc1 == crc2)
            return false;
        else
            return true;
    }
     /**
      * Returns -1 for null, a missing file, or a read failure; the exception is only printed and
      * the stream is always closed.
      */
     private long determineCRC(File file) {
        FileInputStream fis = null;
        long crc = -1;
        if (file != null && file.exists()) {
            try {
                fis = new FileInputStream(file);
                crc = determineCRC(fis);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                try {
                    if (fis != null)
                        fis.close();
                }
                catch (Exception e) {
                    System.out.println("Exception has occured while closing the streams :"+ e);
                }
            }
        }
        
        return crc;
    }
    /**
     * Reads the stream in 2048-byte blocks into the checksum until end of stream; an empty stream
     * yields 0.
     */
    private long determineCRC(InputStream in) throws IOException {
        
        CRC32 crc32 = new CRC32();
        long crc = 0;
        byte[] b = new byte[2048];
        int read;
        
        while ((read = in.read(b)) != -1)
            crc32.update(b, 0, read);
        
        crc = crc32.getValue();
        
        return crc;
    }
     /**
      * Copies in 10240-byte blocks and truncates out if it already exists. It returns true even
      * when in does not exist, leaving out untouched, and false only when opening, reading or
      * writing throws. Failures while closing are only printed.
      */
     private boolean copyFile(File in, File out)
    {
        FileInputStream input = null;
        FileOutputStream output = null;
        BufferedInputStream binput = null;
        
        try {
            
            int BUFFER = 10240;
            byte data[] = new byte[BUFFER];
            
            if (in.exists())
            {
                int count;
                input = new FileInputStream(in);
                output = new FileOutputStream(out);
                binput = new BufferedInputStream(input, BUFFER);
                
                while ((count = binput.read(data, 0, BUFFER)) != -1) {
                    output.write(data, 0, count);
                }
                
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
        finally {
            try {
                if (input != null)
                    input.close();
                
                if (output != null)
                    output.close();
                
                if (binput != null)
                    binput.close();
                
            }
            catch (Exception e) {
                System.out.println("Exception has occured while closing the streams :"+ e);
            }
        }
        return true;
    }
    
}
