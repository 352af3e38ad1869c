/*
 * Tests the LDAP realm and authentication manager against an in-memory directory loaded from an
 * LDIF file, on a port read back after startup. start runs once, in this order: the directory,
 * then the realm bound as cn=admin under dc=example,dc=com, then the manager that looks up clients
 * under ou=users. stop tears them down in reverse order. Authentication tests check the resolved
 * DN and the group role key, or the failure reason. Permission tests compare flattened lists from
 * the realm's repository.
 */
package ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.auth.manager.AuthResultCodes;
import auth.SimpleAuthContext;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthInput;
import com.hivemq.extension.sdk.api.packets.connect.ConnectPacket;
import com.hivemq.extensions.security.config.entity.authentication.LdapAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapRealmEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import stubs.ldap.LdapServerStandIn;
import variables.ConstantStringVariable;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the LDAP stand-in loaded with stubs/ldap/directory.ldif.
 */
class LdapRealmTest {

    /**
     * Full DNs are used because the key, the role key and each permission's origin all carry the
     * distinguished name, not the short login name.
     */
    private static final String ALICE = "uid=alice,ou=users,dc=example,dc=com";
    private static final String OPERATORS = "cn=operators,ou=groups,dc=example,dc=com";

    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static InMemoryDirectoryServer server;
    private static LdapRealm realm;
    private static LdapAuthenticationManager<SimpleAuthContext> manager;

    @BeforeAll
    static void start() throws Exception {
        // The LDIF path is relative to the working directory of the test run.
        server = LdapServerStandIn.start(0, "../stubs/ldap/directory.ldif");
        final LdapRealmEntity entity = JAXB.unmarshal(new StringReader("<ldap-realm><name>ldap</name><configuration>"
                + "<servers><ldap-server><host>localhost</host><port>" + server.getListenPort() + "</port></ldap-server></servers>"
                + "<base-dn>dc=example,dc=com</base-dn>"
                + "<simple-bind><rdns>cn=admin</rdns><user-password>admin-secret</user-password></simple-bind>"
                + "</configuration></ldap-realm>"), LdapRealmEntity.class);
        final MetricRegistry metrics = new MetricRegistry();
        realm = new LdapRealm(entity, new RuntimeEntity(), executor, metrics);
        realm.start().join();
        assertTrue(realm.isStarted());
        // With clients-rdns ou=users and the realm's base DN, the login name alice resolves to the
        // ALICE entry.
        manager = new LdapAuthenticationManager<>(JAXB.unmarshal(new StringReader(
                "<ldap-authentication-manager><name>m</name><clients-rdns>ou=users</clients-rdns></ldap-authentication-manager>"),
                LdapAuthenticationManagerEntity.class), realm, metrics, executor);
    }

    @AfterAll
    static void stop() {
        realm.stop().join();
        // Passing true also closes client connections that are still open, such as those held by
        // the realm.
        server.shutDown(true);
        executor.shutdown();
    }

    /**
     * Interfaces of the SDK stand-in: empty optionals, a running async, null otherwise.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(final Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) ->
                m.getReturnType() == Optional.class ? Optional.empty()
                        : m.getReturnType() == Async.Status.class ? Async.Status.RUNNING
                        : m.getReturnType() == ConnectPacket.class ? stub(ConnectPacket.class) : null);
    }

    private static AuthResultCodes<SimpleAuthContext> authenticate(final String key, final String secret) {
        // Unlike the token tests, both the key and the secret are set, because a bind needs a name
        // as well as a password.
        final SimpleAuthContext context = SimpleAuthContext.create(stub(SimpleAuthInput.class), stub(Async.class));
        context.getSecretSource().key.setStringValue(key);
        context.getSecretSource().secret.setValue(secret.getBytes(StandardCharsets.UTF_8));
        return manager.authenticate(context).join();
    }

    @Test
    void rightAndWrongPassword() {
        final AuthResultCodes<SimpleAuthContext> ok = authenticate("alice", "alice-secret");
        assertTrue(ok.isSuccess());
        assertEquals(ALICE, ok.getContext().getClaimTarget().key.getStringValue());
        // The operators group DN, wrapped in {{ }}, becomes the role key.
        assertEquals("{{" + OPERATORS + "}}", ok.getContext().getClaimTarget().roleKey.getStringValue());

        // A wrong password for an existing entry gives WRONG_SECRET, while the unknownUser test
        // shows that a missing entry gives UNKNOWN_KEY.
        assertEquals(AuthResultCodes.AuthFailureReason.WRONG_SECRET, authenticate("alice", "wrong").getFailureReason());
        // the failed bind left the pool's connections usable
        assertTrue(authenticate("alice", "alice-secret").isSuccess());
    }

    @Test
    void unknownUser() {
        assertEquals(AuthResultCodes.AuthFailureReason.UNKNOWN_KEY, authenticate("carol", "x").getFailureReason());
    }

    @Test
    void userWithoutGroups() {
        final AuthResultCodes<SimpleAuthContext> ok = authenticate("bob", "bob-secret");
        assertTrue(ok.isSuccess());
        // An entry without groups still authenticates and gets an empty role key.
        assertEquals("", ok.getContext().getClaimTarget().roleKey.getStringValue());
    }

    /**
     * The flag is passed straight to the repository, and the two tests below show that it selects
     * different permission sets for the same user and group. An unset shared group prints as null.
     */
    private static List<String> permissions(final boolean subtree) {
        return realm.getPermissionRepository().getMqttPermissions(new ConstantStringVariable("u", ALICE),
                        new ConstantStringVariable("r", "{{" + OPERATORS + "}}"), subtree).join().stream()
                .map(p -> p.getTopic() + " " + p.getActivity() + " " + p.getQos() + " " + p.getRetain() + " "
                        + p.getSharedSubscription() + " " + p.getSharedGroup() + " " + p.getFrom())
                .collect(Collectors.toList());
    }

    @Test
    void permissionsBySubtree() {
        // The user's own permission comes first, then the group's, each tagged with the DN it came
        // from.
        assertEquals(List.of(
                "alice/# ALL ALL ALL NOT_SHARED null " + ALICE,
                "ops/# SUBSCRIBE ONE NOT_RETAINED ALL operators " + OPERATORS), permissions(true));
    }

    @Test
    void permissionsByReference() {
        assertEquals(List.of(
                "status/alice PUBLISH ZERO NOT_RETAINED NOT_SHARED null " + ALICE,
                "telemetry/+ SUBSCRIBE ZERO_ONE NOT_RETAINED NOT_SHARED null " + OPERATORS), permissions(false));
    }

    @Test
    void controlCenterPermissions() {
        // Control center permissions follow the same order: the user's own first, then the
        // group's.
        assertEquals(List.of("VIEW_CLIENTS " + ALICE, "ADMIN " + OPERATORS),
                realm.getPermissionRepository().getControlCenterPermissions(new ConstantStringVariable("u", ALICE),
                                new ConstantStringVariable("r", "{{" + OPERATORS + "}}"), false).join().stream()
                        .map(p -> p.getPermissionString() + " " + p.getFrom())
                        .collect(Collectors.toList()));
    }
}
