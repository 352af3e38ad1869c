/*
 * Drives the extension end to end through BrokerStandIn, which takes text commands and answers
 * with text. One broker is started before all tests, with realms on PostgreSQL, LDAP, the token
 * server and a file, one listener pipeline per manager type, and a control-center pipeline. The
 * redirect test and the failing-start test build their own BrokerStandIn on separate temporary
 * homes. Tests share the broker and the disconnect buffer, and each test uses its own client
 * identifiers.
 */
package com.hivemq.extensions.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hivemq.extensions.security.config.entity.realm.sql.SqlType;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import realm.sql.SqlRealmTest;
import stubs.broker.BrokerStandIn;
import stubs.ldap.LdapServerStandIn;
import stubs.token.TokenServer;

/**
 * The extension as the broker starts it, through the broker stand-in, with a pipeline per
 * authentication manager type on PostgreSQL, the LDAP stand-in and the token server stand-in.
 */
class EnterpriseSecurityMainTest {

    /**
     * alice's topics use the ${authorization-key} and ${mqtt-clientid} placeholders, which the jwt
     * test sees filled as alice/# and clients/c5. The read role grants news/# for subscribing, and
     * carol holds VIEW_CLIENTS for the redirect login.
     */
    private static final String FILE_REALM = "<ese-file-realm><mqtt>"
            + "<users><user><name>alice</name><permissions><permission><topic>${authorization-key}/#</topic></permission>"
            + "<permission><topic>clients/${mqtt-clientid}</topic></permission></permissions></user></users>"
            + "<roles><role><id>read</id><permissions><permission><topic>news/#</topic><activity>SUBSCRIBE</activity>"
            + "</permission></permissions></role></roles></mqtt>"
            + "<control-center><users><user><name>carol</name><permissions><permission>VIEW_CLIENTS</permission>"
            + "</permissions></user></users></control-center></ese-file-realm>";

    @TempDir
    static Path home;

    private static InMemoryDirectoryServer ldap;
    private static TokenServer tokens;
    private static BrokerStandIn broker;
    /**
     * Every BrokerStandIn made by the start helper prints into this buffer, which is where the
     * disconnect line is looked for. Autoflush makes each write visible to the polling loop at
     * once.
     */
    private static final ByteArrayOutputStream disconnects = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        // The SQL realm is prepared in the home before the broker starts, because the
        // configuration below names that realm.
        SqlRealmTest.prepare(SqlType.POSTGRES, home);
        // Port 0 lets the servers pick free ports. The LDAP port and the token URL are then read
        // back into the XML.
        ldap = LdapServerStandIn.start(0, "../stubs/ldap/directory.ldif");
        tokens = new TokenServer(0, "client", "secret");
        // Each listener pipeline is bound to the listener of the same name, which the first word
        // after connect selects. The jwt pipeline asks to disconnect a client once its token
        // expires, with zero grace.
        broker = start(home, SqlRealmTest.realmXml(SqlType.POSTGRES)
                + "<ldap-realm><name>ldap</name><configuration><servers><ldap-server><host>localhost</host><port>"
                + ldap.getListenPort() + "</port></ldap-server></servers><base-dn>dc=example,dc=com</base-dn>"
                + "<simple-bind><rdns>cn=admin</rdns><user-password>admin-secret</user-password></simple-bind>"
                + "</configuration></ldap-realm>"
                + "<jwt-realm><name>jwt</name><configuration><jwks-endpoint>" + tokens.url() + "/jwks</jwks-endpoint>"
                + "</configuration></jwt-realm>",
                "<listener-pipeline name='allow' listener='allow'><allow-all-authentication-manager/>"
                + "<allow-all-authorization-manager/></listener-pipeline>"
                + "<listener-pipeline name='sql' listener='sql'><sql-authentication-manager><realm>sql</realm>"
                + "</sql-authentication-manager><sql-authorization-manager><realm>sql</realm></sql-authorization-manager>"
                + "</listener-pipeline>"
                + "<listener-pipeline name='ldap' listener='ldap'><ldap-authentication-manager><realm>ldap</realm>"
                + "<clients-rdns>ou=users</clients-rdns></ldap-authentication-manager><ldap-authorization-manager>"
                + "<realm>ldap</realm></ldap-authorization-manager></listener-pipeline>"
                + "<listener-pipeline name='jwt' listener='jwt'><jwt-authentication-manager><realm>jwt</realm><jwt-validation>"
                + "<exp-grace disconnect-after-expiry='true'>0</exp-grace></jwt-validation></jwt-authentication-manager><file-authorization-manager><realm>file</realm></file-authorization-manager>"
                + "</listener-pipeline>"
                + "<control-center-pipeline name='cc'><sql-authentication-manager><realm>sql</realm>"
                + "</sql-authentication-manager><sql-authorization-manager><realm>sql</realm></sql-authorization-manager>"
                + "</control-center-pipeline>");
    }

    /**
     * Starts the extension on a home holding the file realm's users.xml and a configuration with
     * the given realms beside the file realm, and the given pipelines.
     */
    private static BrokerStandIn start(final Path home, final String realms, final String pipelines) throws Exception {
        Files.writeString(home.resolve("users.xml"), FILE_REALM);
        Files.createDirectories(home.resolve("conf"));
        // The file realm is appended after the given realms, so every home can name the realm file
        // in its pipelines.
        Files.writeString(home.resolve("conf/enterprise-security-extension.xml"), "<enterprise-security-extension>"
                + "<runtime><expiry-check-interval>100</expiry-check-interval></runtime><realms>" + realms + "<file-realm><name>file</name><configuration><file-path>users.xml</file-path></configuration>"
                + "</file-realm></realms><pipelines>" + pipelines + "</pipelines></enterprise-security-extension>");
        final BrokerStandIn started = new BrokerStandIn(home.toFile(), home.toFile(), new PrintStream(disconnects, true));
        // Any reply other than "started" fails the calling setup.
        assertEquals("started", started.start(BrokerStandIn.DEFAULT_MAIN));
        return started;
    }

    @AfterAll
    static void stop() throws Exception {
        assertEquals("stopped", broker.execute("stop"));
        ldap.shutDown(true);
        tokens.close();
    }

    @Test
    void connectRunsThePipelineOfItsListener() throws Exception {
        // Allow-all yields a single permission on topic # with ALL in each listed attribute.
        assertEquals("authenticated c1 [#:ALL:ALL:ALL:ALL:#]", broker.execute("connect allow c1 anyone"));
        assertEquals("authenticated c2 [own/#:ALL:ALL:ALL:ALL:#, read/#:SUBSCRIBE:ALL:ALL:ALL:#, write/#:PUBLISH:ALL:ALL:ALL:g]",
                broker.execute("connect sql c2 hashed pw2"));
        // The same key with another secret gets the manager's generic message, which does not say
        // whether the key or the secret was wrong.
        assertEquals("failed c3 unknown authentication key or wrong authentication secret", broker.execute("connect sql c3 hashed pw1"));
        assertEquals("authenticated c4 [status/alice:PUBLISH:ZERO:NOT_RETAINED:NOT_SHARED:#, "
                + "telemetry/+:SUBSCRIBE:ZERO_ONE:NOT_RETAINED:NOT_SHARED:#]", broker.execute("connect ldap c4 alice alice-secret"));
        // exp is in seconds, so the token is valid for ten minutes from now. The scope read lines
        // up with the file realm's read role, which shows as news/#.
        final String token = tokens.sign(Map.of("sub", "alice", "scope", "read", "exp", System.currentTimeMillis() / 1000 + 600));
        assertEquals("authenticated c5 [alice/#:ALL:ALL:ALL:ALL:#, clients/c5:ALL:ALL:ALL:ALL:#, news/#:SUBSCRIBE:ALL:ALL:ALL:#]",
                broker.execute("connect jwt c5 alice " + token));
        // A client identifier with a wildcard doesn't widen the permission that names it.
        assertEquals("authenticated + [alice/#:ALL:ALL:ALL:ALL:#, news/#:SUBSCRIBE:ALL:ALL:ALL:#]",
                broker.execute("connect jwt + alice " + token));
        // Another listener's pipeline is not applied.
        assertEquals("failed c6 unknown authentication key or wrong authentication secret", broker.execute("connect ldap c6 hashed pw2"));
        // A listener without a pipeline has no authenticator, and the client is refused.
        assertEquals("failed c7 no authenticator", broker.execute("connect other c7 hashed pw2"));
    }

    @Test
    void expiredTokenDisconnectsItsClient() throws Exception {
        // exp is one second ahead, so the connect passes. The loop then polls every 100 ms for up
        // to 50 rounds, about five seconds, for the disconnect line.
        final String token = tokens.sign(Map.of("sub", "alice", "exp", System.currentTimeMillis() / 1000 + 1));
        assertTrue(broker.execute("connect jwt c8 alice " + token).startsWith("authenticated c8"));
        for (int i = 0; i < 50 && !disconnects.toString().contains("disconnect requested c8"); i++) {
            Thread.sleep(100);
        }
        // The buffer text is the failure message, so a failed run shows what was printed.
        assertTrue(disconnects.toString().contains("disconnect requested c8"), disconnects.toString());
    }

    @Test
    void controlCenterLogin() throws Exception {
        // The control-center pipeline uses the SQL realm, so admin and pw1 are checked there and
        // both permissions come from its authorization manager.
        assertEquals("cc authenticated admin [VIEW_CLIENTS, VIEW_LICENSE]", broker.execute("cc-login admin pw1"));
        assertEquals("cc failed admin", broker.execute("cc-login admin wrong"));
    }

    @Test
    void controlCenterRedirectLogin(@TempDir final Path otherHome) throws Exception {
        // A second BrokerStandIn on its own home runs the redirect pipeline while the shared
        // broker keeps running. Its OAuth realm points at the token server's token, authorize and
        // jwks endpoints.
        final BrokerStandIn redirected = start(otherHome, "<oauth-realm><name>oauth</name><configuration><token-endpoint>"
                        + tokens.url() + "/token</token-endpoint><auth-endpoint>" + tokens.url() + "/authorize</auth-endpoint>"
                        + "<jwks-endpoint>" + tokens.url() + "/jwks</jwks-endpoint><callback-uri>http://127.0.0.1:8080/callback"
                        + "</callback-uri><simple-auth><username>client</username><password>secret</password></simple-auth>"
                        + "</configuration></oauth-realm>",
                "<control-center-redirect-pipeline name='redirect'><oauth-authentication-manager><realm>oauth</realm>"
                        + "<flow>authorization-code</flow></oauth-authentication-manager><file-authorization-manager>"
                        + "<realm>file</realm></file-authorization-manager></control-center-redirect-pipeline>");
        final String redirect = redirected.execute("cc-redirect");
        assertTrue(redirect.startsWith("redirect " + tokens.url() + "/authorize?"), redirect);
        // Keeps only the value of the state parameter from the redirect URL, and the callback
        // command passes it back.
        final String state = redirect.replaceAll(".*[?&]state=([^&]*).*", "$1");
        // The code's subject is carol, whose file realm entry gives VIEW_CLIENTS, the only
        // permission expected.
        final String code = tokens.code(Map.of("aud", "client", "sub", "carol", "scope", List.of("admin")));
        assertEquals("cc authenticated carol [VIEW_CLIENTS]", redirected.execute("cc-callback " + code + " " + state));
        // Stopped here because @AfterAll stops only the shared broker.
        assertEquals("stopped", redirected.execute("stop"));
    }

    @Test
    void startFailsWithoutConfiguration(@TempDir final Path empty) throws Exception {
        // The empty home has no configuration and the output is discarded. start is expected to
        // report a prevented start rather than throw.
        final BrokerStandIn other = new BrokerStandIn(empty.toFile(), empty.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        assertTrue(other.start(BrokerStandIn.DEFAULT_MAIN).startsWith("start prevented: "), "started without configuration");
    }
}
