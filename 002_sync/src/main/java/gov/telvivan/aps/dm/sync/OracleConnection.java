/*
 * Opens a JDBC connection to an Oracle database using properties from the caller and reads a whole
 * table from it. connect() must run before getUsers(), which returns a live result set over every
 * row of the named table; the caller walks it and then calls close(). Failures in connect() and
 * getUsers() are logged and rethrown, while close() only logs them.
 */
package gov.telvivan.aps.dm.sync;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleDriver;

public class OracleConnection {
    
    Connection connection = null;
    private Logger logger;
    
    public OracleConnection(Logger logger){
      this.logger = logger;
    }
    
    void connect(Properties config) throws SQLException {
      try {
            DriverManager.registerDriver(
                    new OracleDriver());
            
      } catch (SQLException ex) {
          logger.log(Level.SEVERE, "Can't establish Oracle Driver", ex);
          throw ex;
      }
      logger.log(Level.INFO, "Oracle JDBC Driver Registered!");
     
      try {
          connection = DriverManager.getConnection(
                  config.getProperty("oracle.database.connection"),
                  config.getProperty("oracle.database.username"),
                  config.getProperty("oracle.database.password"));
      } catch (SQLException ex) {
          logger.log(Level.SEVERE, "Can't connect to Oracle data base", ex);
          throw ex;
      }
    }
    
    /**
     * The Statement is not closed here, because closing it would also close the ResultSet it
     * returns; it is released when close() closes the connection.
     */
    ResultSet getUsers(String table) throws SQLException {
      Statement s;
      try {
        s = connection.createStatement();
        return s.executeQuery("select * from "+table);
      } catch (SQLException ex) {
        logger.log(Level.SEVERE ,"table {0} does not exist" ,table );
        throw ex;
      }
    }
  
    void close() {
       try {
        connection.close();
      } catch (SQLException ex) {
          logger.log(Level.SEVERE ,"problem closing Oracle connection " ,ex );
      }
    }
}
