/*
 * Stores HTTPS keystore settings and the database host and port in a properties file under the
 * user's home directory, and keeps the last database error in a second properties file next to it.
 * The constructor makes sure the config file exists. After that, each save reads the whole file
 * through loadProps, changes only its own keys and writes every key back, so settings written by
 * other methods are kept. The error file is created on demand by saveDatabaseError and removed by
 * deleteDatabaseError.
 */
package com.obroro.apphostauth.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JHttpsPropertyFileService {

    private final Logger log = LoggerFactory.getLogger(JHttpsPropertyFileService.class);

    /**
     * Both paths are built once, when the class loads, from the user.home system property, so a
     * later change to that property has no effect here.
     */
    private static final String FILE_PATH = System.getProperty("user.home") + "/.obroro/authenticator-api/config.properties";
    private static final String FILE_ERROR_PATH = System.getProperty("user.home") + "/.obroro/authenticator-api/error.properties";
    /**
     * Kept as a File so that the existence check, the creation and the deletion of the error file
     * all act on the same path.
     */
    private File fileError;

    public JHttpsPropertyFileService() {
        File file = new File(FILE_PATH);
        // createNewFile only creates a file that is absent. A failure is logged rather than
        // thrown, so construction always succeeds and the later loadProps call is the one that
        // fails.
        if (!file.isFile()) {
            try {
                file.createNewFile();
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(JHttpsPropertyFileService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        fileError = new File(FILE_ERROR_PATH);
    }

    /**
     * The stored keys are loaded first so that db.addr and db.port survive the rewrite. Properties
     * rejects null values, so a null jksFile or jksPassword throws.
     */
    public void saveProps(boolean https, String jksFile, String jksPassword) throws Exception {
        Properties props = loadProps();
        props.put("https.enabled", String.valueOf(https));
        props.put("server.ssl.key-store", jksFile);
        props.put("server.ssl.key-store-password", jksPassword);
        saveProps(props);
    }

    /**
     * Replaces the whole file with the given properties. Properties.store with a null comment
     * still writes a date comment line first.
     */
    private void saveProps(Properties props) throws IOException {
        try (OutputStream out = new FileOutputStream(JHttpsPropertyFileService.FILE_PATH)) {
            props.store(out, null);
        }
    }
    
    /**
     * Write failures are printed and swallowed, so callers cannot tell whether the error was
     * stored.
     */
    private void savePropsError(Properties props) {
        try (OutputStream out = new FileOutputStream(JHttpsPropertyFileService.FILE_ERROR_PATH)) {
            props.store(out, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Properties loadProps() throws Exception {
        // A missing or unreadable file throws FileNotFoundException or IOException, and that
        // exception reaches the caller unchanged.
        try (InputStream is = new FileInputStream(FILE_PATH);) {
            Properties props = new Properties();
            props.load(is);
            return props;
        } catch (Exception e) {
            throw e;
        }
    }
    
    public Properties loadPropsError() throws Exception {
        // Any failure, a missing file included, gives null instead of an exception.
        try (InputStream is = new FileInputStream(FILE_ERROR_PATH);) {
            Properties props = new Properties();
            props.load(is);
            return props;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true only when the file was rewritten. The host is set in memory first, but a
     * rejected port returns before saving, so the file is left untouched. For example, "8080" is
     * saved, while "80a" or "" returns false. A null port throws inside the try and also gives
     * false.
     */
    public boolean saveDatabaseAddress(String host, String port) {
        try {
            Properties props = loadProps();
            props.setProperty("db.addr", host);

            // the port must be numeric
            if (!port.matches("^[0-9]{1,}$")) {
                return false;
            }
            
            props.setProperty("db.port", port);
            saveProps(props);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(JHttpsPropertyFileService.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }

        return true;
    }
    
    public void saveDatabaseError(String dbError) {
        // Creating an empty file first lets loadPropsError return empty Properties rather than
        // null.
        if (!fileError.isFile()) {
            try {
                fileError.createNewFile();
            } catch (IOException ex) {
                java.util.logging.Logger.getLogger(JHttpsPropertyFileService.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        try {
            Properties props = loadPropsError();
            props.setProperty("db.error", dbError);
            savePropsError(props);
        } catch (Exception ex) {
            java.util.logging.Logger.getLogger(JHttpsPropertyFileService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void deleteDatabaseError() {
        // The boolean result of delete is ignored, so a failed delete goes unreported.
        if (fileError.isFile()) {
            fileError.delete();
        } 
    }
}
