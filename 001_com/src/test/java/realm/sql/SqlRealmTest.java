package realm.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.auth.manager.AuthResultCodes;
import app.auth.manager.AuthResultCodes.AuthFailureReason;
import app.auth.spi.ClaimTarget;
import app.auth.spi.SecretSource;
import app.sqlrealm.SqlRealmClassLoader;
import auth.AbstractAuthContext;
import auth.AuthorizationVariables;
import auth.BasicAuthVariables;
import auth.model.UserInformation;
import sql.SqlAuthenticationManager;
import variables.StringVariable;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission.MqttActivity;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlType;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.hivemq.extensions.security.crypto.CryptoService;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The SQL realm against the machine's PostgreSQL and MariaDB (database test), with the shipped
 * schemas and the JDBC drivers loaded from the extension home's drivers/jdbc.
 */
public class SqlRealmTest {

    /**
     * The assertions depend on these rows. User 1 'plain' has no roles, so its role key comes back
     * empty. User 2 'hashed' has roles 1 and 2 and its own permission 1; role 1 grants permission
     * 2 and role 2 grants permission 3. Permission 1 keeps the schema defaults for its allow
     * flags, 2 turns publishing off, and 3 turns subscribing off and sets shared group g. The cc_
     * rows give control-center user admin one direct permission and one through role operators.
     * The ids are fixed, so the tables must be empty before these inserts.
     */
    private static final String[] DATA = {
            "INSERT INTO users (id, username, password, salt, iterations, algorithm) VALUES (1, 'plain', 'cHcx', '', 0, 'PLAIN')",
            // pw2, PBKDF2 with HMAC-SHA512, salt "0123456789abcdef", 1000 iterations (computed with Python's hashlib)
            "INSERT INTO users (id, username, password, salt, iterations, algorithm) VALUES (2, 'hashed', "
                    + "'8/eMRFyg5vVdb++p0f4O4l1oAfrG8BvRVCfVeqkNmv2h8x60Jgmk/U5CzjcVegK4hUkjmUB2gisL78Gh7QlpPQ==', "
                    + "'MDEyMzQ1Njc4OWFiY2RlZg==', 1000, 'PBKDF2_SHA512')",
            "INSERT INTO roles (id, name) VALUES (1, 'readers'), (2, 'writers')",
            "INSERT INTO user_roles (user_id, role_id) VALUES (2, 1), (2, 2)",
            "INSERT INTO permissions (id, topic) VALUES (1, 'own/#')",
            "INSERT INTO permissions (id, topic, allow_publish) VALUES (2, 'read/#', FALSE)",
            "INSERT INTO permissions (id, topic, allow_subscribe, shared_group) VALUES (3, 'write/#', FALSE, 'g')",
            "INSERT INTO user_permissions (user_id, permission_id) VALUES (2, 1)",
            "INSERT INTO role_permissions (role_id, permission_id) VALUES (1, 2), (2, 3)",
            "INSERT INTO cc_users (id, username, password, algorithm) VALUES (1, 'admin', 'cHcx', 'PLAIN')",
            "INSERT INTO cc_roles (id, name) VALUES (1, 'operators')",
            "INSERT INTO cc_user_roles (user_id, role_id) VALUES (1, 1)",
            "INSERT INTO cc_user_permissions (user_id, permission) VALUES (1, 'VIEW_LICENSE')",
            "INSERT INTO cc_role_permissions (role_id, permission) VALUES (1, 'VIEW_CLIENTS')"};

    /**
     * JUnit creates a fresh temporary directory for each test and uses it as the extension home;
     * prepare puts the driver under drivers/jdbc inside it.
     */
    @TempDir
    Path home;

    /**
     * JUnit builds a new test instance per method by default, so each test gets its own
     * four-thread pool, shared by realm and manager and shut down in tearDown.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private SqlRealm realm;

    @AfterEach
    void tearDown() {
        // realm stays null when a test fails before startRealm constructs it, so the stop call is
        // guarded.
        if (realm != null) {
            realm.stop().join();
        }
        executor.shutdown();
    }

    @ParameterizedTest
    @EnumSource(value = SqlType.class, names = {"POSTGRES", "MYSQL"})
    void authenticates(final SqlType type) throws Exception {
        startRealm(type);
        // The manager reads key and secret from the context's secret source and, on success,
        // writes the key and role key into its claim target, which is where the assertions below
        // look.
        final SqlAuthenticationManager<Ctx> manager = new SqlAuthenticationManager<>(realm, new CryptoService(), executor);

        final AuthResultCodes<Ctx> plain = manager.authenticate(new Ctx("plain", "pw1")).join();
        assertTrue(plain.isSuccess());
        // plain has no user_roles rows, so its role key is the empty string, not null.
        assertEquals("", plain.getContext().claims.roleKey.getStringValue());
        final AuthResultCodes<Ctx> hashed = manager.authenticate(new Ctx("hashed", "pw2")).join();
        assertTrue(hashed.isSuccess());
        assertEquals("hashed", hashed.getContext().claims.key.getStringValue());
        // Each role name is wrapped in double braces and the names are joined with no separator,
        // readers then writers.
        assertEquals("{{readers}}{{writers}}", hashed.getContext().claims.roleKey.getStringValue());

        // A known user with a wrong password yields WRONG_SECRET and an unknown username yields
        // UNKNOWN_KEY, so the two failures stay distinct.
        assertEquals(AuthFailureReason.WRONG_SECRET, manager.authenticate(new Ctx("hashed", "pw1")).join().getFailureReason());
        assertEquals(AuthFailureReason.UNKNOWN_KEY, manager.authenticate(new Ctx("nobody", "pw1")).join().getFailureReason());

        // With the realm stopped, the credentials that succeeded above now give OTHER.
        realm.stop().join();
        assertEquals(AuthFailureReason.OTHER, manager.authenticate(new Ctx("plain", "pw1")).join().getFailureReason());
    }

    @ParameterizedTest
    @EnumSource(value = SqlType.class, names = {"POSTGRES", "MYSQL"})
    void grantsPermissionsOfUserAndItsRoles(final SqlType type) throws Exception {
        startRealm(type);
        final SqlPermissionRepository permissions = realm.getPermissionRepository();

        // The key and role key are passed in the same braced form the manager writes as claims, so
        // the repository has to read readers and writers out of that one string.
        final var mqtt = permissions.getTopicPermissions(var("hashed"), var("{{readers}}{{writers}}")).join();
        // Permissions given to the user come before those from its roles, and getFrom names the
        // user or role that granted each one.
        assertEquals("own/# from hashed, read/# from readers, write/# from writers",
                mqtt.stream().map(p -> p.getTopic() + " from " + p.getFrom()).collect(Collectors.joining(", ")));
        // read/# has allow_publish FALSE, so only SUBSCRIBE remains; write/# has allow_subscribe
        // FALSE, so only PUBLISH remains, and it carries shared_group g.
        assertEquals(MqttActivity.SUBSCRIBE, mqtt.get(1).getActivity());
        assertEquals(MqttActivity.PUBLISH, mqtt.get(2).getActivity());
        assertEquals("g", mqtt.get(2).getSharedGroup());

        // The control-center user is looked up first so that its mapping key, rather than a
        // hand-written role string, feeds the permission query.
        final UserInformation admin = realm.getUserRepository().findControlCenterUser(var("admin")).join();
        final var controlCenter = permissions.getControlCenterPermissions(var(admin.getUsername()), var(admin.getMappingKey())).join();
        assertEquals("VIEW_LICENSE from admin, VIEW_CLIENTS from operators",
                controlCenter.stream().map(p -> p.getPermissionString() + " from " + p.getFrom()).collect(Collectors.joining(", ")));
    }

    private void startRealm(final SqlType type) throws Exception {
        // prepare has to run before the realm starts, because the realm's class loader looks for
        // the driver jar under home.
        prepare(type, home);
        final SqlRealmEntity entity = (SqlRealmEntity) JAXBContext.newInstance(SqlRealmEntity.class).createUnmarshaller()
                .unmarshal(new StringReader(realmXml(type)));
        final MetricRegistry metrics = new MetricRegistry();
        final RuntimeEntity runtime = new RuntimeEntity();
        realm = new SqlRealm(entity, metrics, executor, new SqlRealmClassLoader(getClass().getClassLoader(), home.toFile(), metrics, runtime), runtime);
        realm.start().join();
        // join waits for start to finish; isStarted then confirms the realm reached the started
        // state.
        assertTrue(realm.isStarted());
    }

    /**
     * Loads the shipped schema and the test data, and puts the JDBC driver into the extension home.
     */
    public static void prepare(final SqlType type, final Path home) throws Exception {
        final boolean postgres = type == SqlType.POSTGRES;
        final String url = postgres ? "jdbc:postgresql://127.0.0.1:5432/test" : "jdbc:mysql://127.0.0.1:3306/test";
        // Connects as each server's default superuser with an empty password; the schema comes
        // from the classpath resource for that database type.
        try (Connection connection = DriverManager.getConnection(url, postgres ? "postgres" : "root", "");
             Statement statement = connection.createStatement();
             InputStream schema = SqlRealmTest.class.getResourceAsStream(postgres ? "/sql/postgresql.sql" : "/sql/mysql.sql")) {
            // One statement drops all eleven tables that DATA fills, so a rerun starts empty and
            // the fixed ids don't clash.
            statement.execute("DROP TABLE IF EXISTS cc_role_permissions, cc_user_permissions, cc_user_roles, cc_roles, cc_users, "
                    + "role_permissions, user_permissions, permissions, user_roles, roles, users");
            // Strips whole-line -- comments (multiline mode makes ^ and $ match at every line) so
            // that comment text cannot add a ';'. The text is then split on ';', and the blank
            // check skips the empty tail after the last one. This relies on no statement in the
            // schema containing a ';' of its own.
            final String ddl = new String(schema.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            for (final String sql : ddl.split(";")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
            for (final String sql : DATA) {
                statement.execute(sql);
            }
        }

        final Path drivers = Files.createDirectories(home.resolve("drivers/jdbc"));
        // Finds the jar that the driver class was loaded from on the test classpath and copies it
        // into drivers/jdbc under home, so the realm's own class loader can load it from there.
        // REPLACE_EXISTING lets prepare run twice on one home.
        final Path jar = Path.of(Class.forName(postgres ? "org.postgresql.Driver" : "com.mysql.cj.jdbc.Driver")
                .getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.copy(jar, drivers.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Builds the smallest sql-realm XML whose port and user match prepare's connection: POSTGRES
     * gives port 5432 and user postgres, MYSQL gives 3306 and root, and the password element is
     * empty.
     */
    public static String realmXml(final SqlType type) {
        final boolean postgres = type == SqlType.POSTGRES;
        return "<sql-realm><name>sql</name><configuration><db-type>" + type + "</db-type><db-name>test</db-name>"
                + "<db-host>127.0.0.1</db-host><db-port>" + (postgres ? 5432 : 3306) + "</db-port>"
                + "<db-username>" + (postgres ? "postgres" : "root") + "</db-username><db-password></db-password></configuration></sql-realm>";
    }

    /**
     * Wraps a value in a StringVariable named test, the form the repositories take for keys.
     */
    private static StringVariable var(final String value) {
        final StringVariable variable = new StringVariable("test");
        variable.setStringValue(value);
        return variable;
    }

    /**
     * The plainest context the SQL authentication manager takes: key, secret and claims.
     */
    static final class Ctx extends AbstractAuthContext<Object, Object> implements SecretSource, ClaimTarget {

        /**
         * The constructor fills this with the key and secret bytes that the manager reads.
         */
        final BasicAuthVariables secret = new BasicAuthVariables();
        /**
         * Starts empty; the manager writes the key and role key here on success.
         */
        final AuthorizationVariables claims = new AuthorizationVariables();

        Ctx(final String key, final String password) {
            // Empty parameters, a bare Object and an Async stub that reports RUNNING and ignores
            // resume are all the base class gets here.
            super(ImmutableMap.of(), new Object(), new Async<>() {
                @Override
                public Object getOutput() {
                    return new Object();
                }

                @Override
                public void resume() {
                }

                @Override
                public Status getStatus() {
                    return Status.RUNNING;
                }
            });
            secret.key.setStringValue(key);
            // The password is stored as its UTF-8 bytes, so pw1 becomes three bytes.
            secret.secret.setValue(password.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public BasicAuthVariables getSecretSource() {
            return secret;
        }

        @Override
        public AuthorizationVariables getClaimTarget() {
            return claims;
        }
    }
}
