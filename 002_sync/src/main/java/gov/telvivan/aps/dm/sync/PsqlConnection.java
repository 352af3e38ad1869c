/*
 * Manages the PostgreSQL side of the sync: the user_info account table and a users_last_update
 * table whose row with id 1 holds the date of the last run. After connect(), init() loads every
 * existing username into memory, prepares the insert and update statements, and reads the stored
 * date, creating that row with a fixed early date when it can't be read. isUser(), addUser() and
 * updateUser() then serve each source row, setLastUpdate() stamps the current date at the end, and
 * close() releases the statements and the connection.
 */
package gov.telvivan.aps.dm.sync;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PsqlConnection {
    
    Connection connection = null;
    /**
     * Usernames present in user_info when init() ran, each mapped to itself; only the keys are
     * used, and rows inserted later by addUser() are not added.
     */
    private final Map<String,String> dmUsers = new HashMap<>();  
    /**
     * Prepared once in init() and reused for every row, with parameters rebound on each call.
     */
    private PreparedStatement insertQuery;
    private PreparedStatement updateQuery;
    private final String userTable = "user_info";
    /**
     * Date of the previous completed run, or the fallback from addLastUpdate(); null until init()
     * has run.
     */
    private Date lastUpdate;
    
    private Logger logger;
    
    public PsqlConnection(Logger logger){
      this.logger = logger;
    }
    
    void connect(Properties config) throws SQLException {
        try {
            // Loading the class lets its static initializer register the driver with
            // DriverManager; failure here ends the process with status -1, while a connect failure
            // is rethrown.
            Class.forName("org.postgresql.Driver"); // registering driver
        } catch (ClassNotFoundException ex) {
            logger.log(Level.SEVERE, "Can't establish PosgreSQL Driver", ex);
            System.exit(-1);
        }
        logger.log(Level.INFO, "PostgreSQL JDBC Driver Registered!");

        try {
            connection = DriverManager.getConnection(
                    config.getProperty("dm.database.connection"),
                    config.getProperty("dm.database.username"),
                    config.getProperty("dm.database.password"));
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "Can't connect to PostgreSQL data base");
            throw ex;
        }
    }
    
    void init() throws SQLException{
        Statement s = null;
        try {
            s = connection.createStatement();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE,
                     "can't create statement for postgreSQL connection");
            throw ex;
        }
        ResultSet results = null;
        try {
          if (s != null) {
            results = s.executeQuery("SELECT * FROM " + userTable + ";");
          }
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "can't execute SELECT query from user_info table");
            throw ex;
        }
        // Only the username column is kept; a read error is logged as a warning and init() carries
        // on with whatever names were loaded so far.
        try {
          if (results != null) {
            while (results.next()) {
              String lookup = results.getString("username");
              dmUsers.put(lookup, lookup);
            }
            results.close();
          }
          if (s != null) {
            s.close();
          }
        } catch (SQLException ex) {
            logger.log(Level.WARNING, "query results processing error ", ex);
        } 
        
        try {    
          // The column order fixes the parameter indexes addUser() binds, 1 for username through 6
          // for badge; DmUser's password is not stored.
          insertQuery = connection.prepareStatement("INSERT INTO user_info (username, first_name, last_name, middle_name, email, badge) VALUES (?, ?, ?, ?, ?, ?)");
          updateQuery = connection.prepareStatement("UPDATE user_info SET email = ?, last_name = ? WHERE username = ?");
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, "Can't get peaparedStatement from connection ", ex);
            throw ex;
        }
        final String lastUpdateTable = "users_last_update";
        try {
            s = connection.createStatement();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE,
                    "can't create statement for postgreSQL connection");
            throw ex;
        }
        results = null;
        try {
          if (s != null) {
            // If this query fails, addLastUpdate() inserts the fallback row and results stays
            // null, so the reading block below is skipped.
            results = s.executeQuery("SELECT * FROM " + lastUpdateTable + " WHERE id = 1;");
          }
        } catch (SQLException ex) {
            logger.log(Level.WARNING, "can't execute query from {0} table", lastUpdateTable);
            addLastUpdate();
        }
        try {
          if (results != null) {
            // The result of next() is not checked; if the table has no row, getDate() throws and
            // the catch below inserts the fallback row.
            results.next();
            lastUpdate = results.getDate("last_update");
            results.close();
          }
          if (s != null) {
            s.close();
          }
        } catch (SQLException ex) {
            logger.log(Level.WARNING, "The table {0} is empty", lastUpdateTable);
            addLastUpdate();
        }
    }
    
    boolean isUser(String lookupName){
       return  dmUsers.containsKey(lookupName);
    }
    
    Date getLastUpdate(){
       return lastUpdate;
    }
    
    /**
     * Sets lastUpdate to 1 January 1990 (keeping the current time of day) and inserts it as row id
     * 1, so on a first run every source row whose change date is later gets updated; an insert
     * failure is only logged and the in-memory date stays set.
     */
    void addLastUpdate(){
      Calendar cal = Calendar.getInstance();
      cal.set(1990, Calendar.JANUARY, 1); 
      try {
        lastUpdate = new Date(cal.getTimeInMillis());
        try (PreparedStatement setUpdate = connection.prepareStatement("INSERT INTO users_last_update (id, last_update) VALUES (1, ?)")) {
          setUpdate.setDate(1, lastUpdate);
          setUpdate.executeUpdate();
          }
      } catch (SQLException ex) {
        logger.log(Level.WARNING, "can't update last update table ", ex);
      }
    }
    
    /**
     * The UPDATE has no WHERE clause, so it writes every row of users_last_update; a failure is
     * only logged, and lastUpdate is still changed in memory.
     */
    void setLastUpdate(){
      Calendar cal = Calendar.getInstance();
      try {
        lastUpdate = new Date(cal.getTimeInMillis());
        try (PreparedStatement setUpdate = connection.prepareStatement("UPDATE users_last_update SET last_update = ?")) {
          setUpdate.setDate(1, lastUpdate);
          setUpdate.execute();
        }
      } catch (SQLException ex) {
        logger.log(Level.WARNING, "can't update last update table ", ex);
      }
    }
    
    /**
     * Failures are logged and swallowed, so one bad row doesn't stop the sync or prevent the final
     * date stamp.
     */
    void addUser(DmUser dmuser) {
        try {
            insertQuery.setString(1, dmuser.username);
            insertQuery.setString(2, dmuser.firstName);
            insertQuery.setString(3, dmuser.lastName);
            insertQuery.setString(4, dmuser.middleName);
            insertQuery.setString(5, dmuser.email);
            insertQuery.setString(6, dmuser.badge);
            insertQuery.execute();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE ,"can't execute query to add user " ,ex);
        }
    }
    
    /**
     * Refreshes only the email and last name; the other columns keep their inserted values.
     * Failures are logged and rethrown, so the sync stops before the last update date is stamped.
     */
    void updateUser(DmUser dmuser) throws SQLException {
        try {
            updateQuery.setString(1, dmuser.email);
            updateQuery.setString(2, dmuser.lastName);
            updateQuery.setString(3, dmuser.username);
            updateQuery.executeUpdate();
        } catch (SQLException ex) {
             logger.log(Level.SEVERE ,"can't execute query to update user" ,ex);
             throw ex;
        }
    }
    
    /**
     * Closes the statements that init() prepared, if it got that far, and the connection.
     */
    void close() {
      try {
        if (insertQuery != null) {
          insertQuery.close();
        }
        if (updateQuery != null) {
          updateQuery.close();
        }
        connection.close();
      } catch (SQLException ex) {
          logger.log(Level.SEVERE ,"problem closing PostgreSQL connection " ,ex );
      }
    }
}
