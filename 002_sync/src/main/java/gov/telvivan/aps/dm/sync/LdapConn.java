package gov.telvivan.aps.dm.sync;

import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.SSLUtil;

import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;

/**
 * Opens an SSL connection to the LDAP server on port 636 and binds with a fixed DN and password.
 */
public class LdapConn {
    
    LDAPConnection connection = null;
    private Logger logger;
    
    public LdapConn(Logger logger){
      this.logger = logger;
    }
    
    /**
     * Ends the process if the SSL socket factory can't be built, or the connect or the bind fails;
     * a connect or bind failure uses the LDAP result code as the exit status.
     */
    void connect() {
        SSLUtil sslUtil = new SSLUtil();
        LDAPConnection ldapConnection = null;
        try {
          SocketFactory socketFactory = sslUtil.createSSLSocketFactory();
          try {
            ldapConnection = new LDAPConnection(socketFactory, "ldap.example", 636);
            System.out.println("seems connected " + ldapConnection.toString());
          } catch (LDAPException ex) {
            logger.log(Level.SEVERE, null, ex);
            System.exit(ex.getResultCode().intValue());
          }
        } catch (GeneralSecurityException gse) {
          System.err.println(gse);
          System.exit(1);
        }
        // bind to LDAP connection via simple authentication and a specified bind DN
        // and password such that the response must be received within one second
        try {
          String DN = "uid=dmadmin,ou=People,o=example,dc=example";
          String PW = "<password>";
          long MILLISECONDS_TO_WAIT_FOR_RESPONSE = 1000L;
          BindRequest br = new SimpleBindRequest(DN, PW);
          br.setResponseTimeoutMillis(MILLISECONDS_TO_WAIT_FOR_RESPONSE);
          BindResult r = ldapConnection.bind(br);
                 System.out.println("connected to ldap " + r.toString());
          // Set only after a successful bind, so it stays null until then.
          connection = ldapConnection;
        } catch (LDAPException le) {
          ldapConnection.close();
          System.err.println(le);
          System.exit(le.getResultCode().intValue());
        }
    }
    
    /**
     * Requires a prior successful connect().
     */
    void close() {
      connection.close();
    }
}
