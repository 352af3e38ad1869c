// Stand-in for the LDAP directory server that an ldap-realm connects to, which can't be had here:
// an in-memory directory server, loaded from an LDIF file and listening on a localhost port.
// Schema checking is off, so the hmq-* object classes and attributes need no schema.
package stubs.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;

import java.net.InetAddress;

public class LdapServerStandIn {

    /**
     * The base DN that the LDIF's entries lie under.
     */
    public static final String BASE_DN = "dc=example,dc=com";

    /**
     * Starts the server on the given localhost port (0 picks a free one, see getListenPort()) with the
     * entries of the LDIF file.
     */
    public static InMemoryDirectoryServer start(final int port, final String ldifPath)
            throws LDAPException {
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
                "ldap", InetAddress.getLoopbackAddress(), port, null));
        final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldifPath);
        server.startListening();
        return server;
    }

    /**
     * Arguments: port, LDIF path. Runs until the process is ended.
     */
    public static void main(final String[] args) throws Exception {
        final InMemoryDirectoryServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("LDAP stand-in listening on ldap://localhost:" + server.getListenPort() + " (" + BASE_DN + ")");
        Thread.currentThread().join();
    }
}
