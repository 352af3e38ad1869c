/*
 * Copies user accounts from an Oracle table into the PostgreSQL user_info table in one run. main()
 * loads config.properties from the classpath, sets up file logging, opens both connections and
 * runs init(), then synchronize() walks every Oracle row: an unknown username is inserted, and a
 * known one is updated unless its change date is before the stored last update. Failures during
 * setup end the process with status -1, and the new last update date is stamped only if the whole
 * walk finishes.
 */
package gov.telvivan.aps.dm.sync;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Synchronizer {
    
    private OracleConnection oConnection;
    private PsqlConnection pConnection;
    private final Properties config = new Properties();
    private final String configFile = "config.properties";
    private final Properties tableRows = new Properties(); 
    private final String oracleTable = "oracleTable.properties";
    
    private FileHandler fileHandler;
    /**
     * Shared with both connection classes, so their messages go to the file handler added here.
     */
    private static final Logger logger = Logger.getLogger("AccountSynchronizerLogger");

    public static void main(String[] argv) {
        Synchronizer sync = new Synchronizer();
        // Properties load before initLogger() because it reads the log settings from them; if
        // loading fails, a default log file is opened first so the error is recorded.
        sync.loadProperties(sync.configFile); 
        sync.initLogger();
        sync.oConnection = new OracleConnection(logger);
        sync.pConnection = new PsqlConnection(logger);
        sync.connectAndInit();
        sync.synchronize(); 
    }

    // Loads properties for Oracle table and DM configuration 
    private void loadProperties(String configFile) {
      InputStream in = getClass().getClassLoader().getResourceAsStream(configFile);
      if (in != null) {
        try (in) {
            config.load(in);
        } catch (IOException ex) {
          initDefaultLogger(); 
          logger.log(Level.SEVERE, "can't load configuration ", ex);
          System.exit(-1);
        }
      } else {
        initDefaultLogger();
        logger.log(Level.SEVERE, "can't find configuration file");
        System.exit(-1);
      }
      
      // Unlike the main configuration, a missing oracleTable.properties is skipped without any
      // message.
      InputStream oracleStream =  getClass().getClassLoader().getResourceAsStream(oracleTable);
      if (oracleStream != null) {
        try (oracleStream) {
          tableRows.load(oracleStream);
        } catch (IOException ex) {
          logger.log(Level.SEVERE, "can't load Oracle table rows definitions ", ex);
          System.exit(-1);
        }
      }
    }
    
    private void initDefaultLogger(){
      try {
        fileHandler = new FileHandler("accountSynchronizer.log");
        logger.addHandler(fileHandler);
        logger.log(Level.WARNING, "Using default logger ");
      } catch (SecurityException | IOException ex) {
        ex.printStackTrace();
        System.exit(-1);
      }
    }
    
    private void initLogger(){
      String pattern = config.getProperty("log.file");
      int limit = 0;
      int count = 0;
      try {
        // Integer.decode also accepts hex or octal text, so "0x100000" gives a limit of 1048576; a
        // missing property passes null and decode throws the NullPointerException caught below.
        limit = Integer.decode(config.getProperty("log.limit"));
        count = Integer.decode(config.getProperty("log.count"));
      }
      catch (NumberFormatException | NullPointerException e) {
        initDefaultLogger();
        logger.log(Level.WARNING, "The logger limit or count are not configured properly. ", e);
        System.exit(-1);
      }
      try {
        fileHandler = new FileHandler(pattern, limit, count);
        logger.addHandler(fileHandler);
      } catch (SecurityException | IOException e) {
        e.printStackTrace();
        System.exit(-1);
      }
    }
    
    /**
     * PostgreSQL connects first, then Oracle, then init() runs; each failure closes whatever was
     * already opened before exiting.
     */
    private void connectAndInit(){
        try {
          pConnection.connect(config);
        } catch (SQLException ex) {
          System.exit(-1);
        }
        try {
          oConnection.connect(config);
        } catch (SQLException ex) {
          pConnection.close(); 
          System.exit(-1);
        }
        
        try {
          pConnection.init();
        } catch (SQLException ex) {
          pConnection.close();
          oConnection.close();
          System.exit(-1);
        }    
    }
    
    private void synchronize(){
        // Read once before the loop, so every row is compared with the date of the previous run.
        Date lastUpdate = pConnection.getLastUpdate();
        // One instance is reused and cleared after each row, so fields from an inserted row can't
        // leak into the next update.
        DmUser dmuser = new DmUser();
        try {
            ResultSet results = oConnection.getUsers(config.getProperty("oracle.database.table"));
            while (results.next()) {
                String badge = results.getString("BADGE_NO");
                // For example, prefix "dm" and badge "1234" give the username "dm1234", which is
                // looked up in the loaded PostgreSQL names.
                String username = config.getProperty("user.userid.prefix") + badge;
                if (pConnection.isUser(username)) {
                    // A row changed strictly before the stored date is skipped; one with no change
                    // date, or changed on or after that date, is updated again.
                    if ((results.getDate("LAST_CHANGE_DATE") != null)&&(results.getDate("LAST_CHANGE_DATE").compareTo(lastUpdate) < 0)) {
                       continue;
                     }
                    dmuser.email = results.getString("EMAIL");
                    dmuser.username = username;
                    dmuser.lastName = results.getString("LAST_NAME");
                    // updateUser() rethrows, jumping to the catch so setLastUpdate() is skipped,
                    // whereas a failed addUser() only logs.
                    pConnection.updateUser(dmuser);
                    dmuser.clear();
                }
                else{
                  dmuser.badge = badge;
                  dmuser.email = results.getString("EMAIL");
                  dmuser.firstName = results.getString("FIRST_NAME");
                  dmuser.lastName = results.getString("LAST_NAME");
                  dmuser.middleName = results.getString("MIDDLE_NAME");
                  dmuser.username = username;
                  pConnection.addUser(dmuser);
                  dmuser.clear();
                 }
            }
          pConnection.setLastUpdate();  
        } catch (SQLException ex) {
                logger.log(Level.SEVERE ,"table processing error ", ex);
        } finally {
          // Both connections are closed whether processing finished or failed.
          pConnection.close();
          oConnection.close();
        }
    }

}
