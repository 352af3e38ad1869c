/*
 * Feeds XML to ConfigurationLoader and checks the entity tree it returns. Each test writes its XML
 * to conf/enterprise-security-extension.xml under a temporary home, or points at a home with no
 * file, then builds a loader from a ConfigurationParser and a ConfigurationValidator wrapping a
 * PreprocessorValidator and calls loadConfiguration. The checks cover every realm and preprocessor
 * type, several manager types, defaults filled in for absent elements, and realm references
 * resolved to the same objects. They also cover pipelines the validator drops, and the failures
 * for an unset environment placeholder, a schema violation and a missing file.
 */
package security.config;

import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.authentication.LdapAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.SqlAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.jwt.JwtAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.oauth.OAuthAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.AllowAllAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.FileAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.LdapAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.SqlAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.jwt.JwtPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.lettercase.LetterCasePreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.logging.LoggingPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.plain.PlainPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.plain.PlainTransformationEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.regex.RegexPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.util.ConcatenationPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.util.SplitPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.x509.X509ExtractionEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.x509.X509PreprocessorEntity;
import com.hivemq.extensions.security.config.entity.realm.RealmEntity;
import com.hivemq.extensions.security.config.entity.realm.file.FileRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapConfigurationEntity;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.oauth.OAuthRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlType;
import com.hivemq.extensions.security.config.entity.runtime.ControlCenterRedirectPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.ListenerPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.PipelineEntity;
import com.hivemq.extensions.security.crypto.Codec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import security.config.validation.ConfigurationValidator;
import security.config.validation.PreprocessorValidator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigurationLoaderTest {

    /**
     * One configuration that uses each of the five realm types, eight preprocessor types and
     * several manager types. The SQL host is the placeholder ${ENV:ESE_CONFIG_TEST_HOST}. Some
     * elements are left out on purpose so that their defaults can be checked: the SQL thread pool
     * size, the LDAP server port, the preprocessors of p2 and use-authorization-key on the SQL
     * authorization manager. ese-timeout 2000 must be read as milliseconds, since the test expects
     * two seconds.
     */
    private static final String ALL_TYPES = "<enterprise-security-extension version='1'>"
            + "<runtime><ese-timeout>2000</ese-timeout><trust-all-tls-sql-realms>true</trust-all-tls-sql-realms></runtime>"
            + "<access-log><enabled>false</enabled></access-log>"
            + "<realms>"
            + "<sql-realm><name>sql</name><configuration><db-type>POSTGRES</db-type><db-name>test</db-name>"
            + "<db-host>${ENV:ESE_CONFIG_TEST_HOST}</db-host><db-port>5432</db-port><db-username>postgres</db-username>"
            + "<db-password>pw</db-password><tls><keystore><path>k.jks</path><password>a</password>"
            + "<private-key-password>b</private-key-password></keystore><protocols><protocol>TLSv1.3</protocol></protocols>"
            + "</tls></configuration></sql-realm>"
            + "<jwt-realm><name>jwt</name><configuration><jwks-endpoint>https://a/jwks</jwks-endpoint></configuration></jwt-realm>"
            + "<ldap-realm><name>ldap</name><enabled>false</enabled><configuration><servers><ldap-server><host>h</host></ldap-server>"
            + "</servers><tls>start-tls</tls><tls-trust-store type='PKCS12'>trust.p12</tls-trust-store><base-dn>dc=example</base-dn>"
            + "<simple-bind><rdns>cn=admin</rdns><user-password>pw</user-password></simple-bind></configuration></ldap-realm>"
            + "<file-realm><name>file</name><configuration><file-path>users.xml</file-path></configuration></file-realm>"
            + "<oauth-realm><name>oauth</name><configuration><token-endpoint>https://a/token</token-endpoint>"
            + "<auth-endpoint>https://a/auth</auth-endpoint><jwks-endpoint>https://a/jwks</jwks-endpoint>"
            + "<callback-uri>https://b/cb</callback-uri><simple-auth><username>c</username><password>s</password></simple-auth>"
            + "</configuration></oauth-realm>"
            + "</realms><pipelines>"
            + "<listener-pipeline name='p1' listener='l1'><authentication-preprocessors>"
            + "<plain-preprocessor><transformations><transformation encoding='UTF8'><from>mqtt-password</from>"
            + "<to>gp-string-1</to></transformation></transformations></plain-preprocessor>"
            + "<regex-preprocessor><pattern>^(.*)@</pattern><variable>gp-string-1</variable></regex-preprocessor>"
            + "<x509-preprocessor><x509-extractions><x509-extraction><field>subject-common-name</field>"
            + "<variable>gp-string-2</variable></x509-extraction></x509-extractions></x509-preprocessor>"
            + "<concatenation-preprocessor prefix='[' postfix=']'><from>gp-string-1</from><from>mqtt-clientid</from>"
            + "<to>gp-string-3</to></concatenation-preprocessor>"
            + "<split-preprocessor><from>gp-string-3</from><to>gp-string-4</to></split-preprocessor>"
            + "<jwt-preprocessor><source>mqtt-password</source><jwt-extractions><jwt-extraction><claim>sub</claim>"
            + "<variable>gp-string-5</variable></jwt-extraction></jwt-extractions></jwt-preprocessor>"
            + "<logging-preprocessor><name>audit</name><message>${gp-string-1}</message></logging-preprocessor>"
            + "<letter-case-preprocessor><transformations><transformation><variable>authentication-key</variable>"
            + "<case>LOWER</case></transformation></transformations></letter-case-preprocessor>"
            + "</authentication-preprocessors>"
            + "<sql-authentication-manager><realm>sql</realm></sql-authentication-manager>"
            + "<sql-authorization-manager><realm>sql</realm><use-authorization-role-key>false</use-authorization-role-key>"
            + "</sql-authorization-manager></listener-pipeline>"
            + "<listener-pipeline name='p2' listener='l2'>"
            + "<ldap-authentication-manager><realm>ldap</realm><clients-rdns>ou=users</clients-rdns></ldap-authentication-manager>"
            + "<ldap-authorization-manager><realm>ldap</realm><search-subtree>true</search-subtree></ldap-authorization-manager>"
            + "</listener-pipeline>"
            + "<listener-pipeline name='p3' listener='l3'><jwt-authentication-manager><realm>jwt</realm></jwt-authentication-manager>"
            + "<file-authorization-manager><realm>file</realm></file-authorization-manager></listener-pipeline>"
            + "<control-center-redirect-pipeline name='cc'><oauth-authentication-manager><realm>oauth</realm>"
            + "<flow>authorization-code</flow></oauth-authentication-manager>"
            + "<file-authorization-manager><realm>file</realm></file-authorization-manager></control-center-redirect-pipeline>"
            + "</pipelines></enterprise-security-extension>";

    /**
     * A new empty directory for each test; load(String) writes conf into it, and
     * missingFileFailsWithReason uses it as it is.
     */
    @TempDir
    Path home;

    /**
     * createDirectories is needed because the temporary home starts empty; writeString replaces
     * any earlier file written in the same test.
     */
    private SecurityExtensionConfiguration load(final String xml) throws IOException {
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf").resolve("enterprise-security-extension.xml"), xml);
        return load(home.toFile());
    }

    /**
     * Wires the loader with a fresh parser and validator on every call, so no state carries over
     * between loads.
     */
    private static SecurityExtensionConfiguration load(final File extensionHome) {
        return new ConfigurationLoader(new ConfigurationParser(), extensionHome,
                new ConfigurationValidator(new PreprocessorValidator())).loadConfiguration();
    }

    /**
     * Reduces pipelines to their names so that which pipelines survive, and in what order, can be
     * compared as one list.
     */
    private static List<String> names(final List<PipelineEntity> pipelines) {
        return pipelines.stream().map(PipelineEntity::getName).collect(Collectors.toList());
    }

    @Test
    void everyTypeLoadsIntoItsEntity() throws IOException {
        // The placeholder is written with ENV, but the test supplies the value as a system
        // property of that name; the db.local assertion below shows the loader picks it up. The
        // finally block clears the property even when loading throws, so later tests don't see it.
        System.setProperty("ESE_CONFIG_TEST_HOST", "db.local");
        final SecurityExtensionConfiguration config;
        try {
            config = load(ALL_TYPES);
        } finally {
            System.clearProperty("ESE_CONFIG_TEST_HOST");
        }

        // 2000 in the XML becomes a two-second Duration.
        assertEquals(Duration.ofSeconds(2), config.getRuntimeEntity().getEseTimeout());
        assertTrue(config.getRuntimeEntity().trustAllTlsSqlRealms());
        // The XML gives no pool size, so 10 comes from the loader's default.
        assertEquals(10, config.getRuntimeEntity().getSqlThreadPoolSize());
        assertFalse(config.getAccessLogEntity().isEnabled());

        final List<RealmEntity> realms = config.getRealms();
        // Realms keep document order, with one entity class per element type.
        assertEquals(List.of(SqlRealmEntity.class, JwtRealmEntity.class, LdapRealmEntity.class, FileRealmEntity.class,
                OAuthRealmEntity.class), realms.stream().map(Object::getClass).collect(Collectors.toList()));
        final SqlRealmEntity sql = (SqlRealmEntity) realms.get(0);
        assertEquals(SqlType.POSTGRES, sql.getConfiguration().getDbType());
        // The placeholder has already been replaced by the time the value reaches the entity.
        assertEquals("db.local", sql.getConfiguration().getDbHost());
        // The nested TLS keystore maps fully, including private-key password b and the one-entry
        // protocol list.
        assertEquals("b", sql.getConfiguration().getTlsEntity().getKeyStore().getPrivateKeyPassword());
        assertEquals(List.of("TLSv1.3"), sql.getConfiguration().getTlsEntity().getProtocols());
        final LdapRealmEntity ldap = (LdapRealmEntity) realms.get(2);
        assertFalse(ldap.isEnabled());
        // start-tls maps to START_TLS. The ldap-server gives no port, so 389 is filled in. The
        // trust store text becomes a Path, and its type attribute PKCS12 is kept.
        assertEquals(LdapConfigurationEntity.TlsType.START_TLS, ldap.getConfiguration().getTls());
        assertEquals(389, ldap.getConfiguration().getServers().get(0).getPort());
        assertEquals(Path.of("trust.p12"), ldap.getConfiguration().getTrustStore().getValue());
        assertEquals("PKCS12", ldap.getConfiguration().getTrustStore().getType());

        // Listener and control-center-redirect pipelines share one list, in document order.
        assertEquals(List.of("p1", "p2", "p3", "cc"), names(config.getPipelines()));
        final ListenerPipelineEntity p1 = (ListenerPipelineEntity) config.getPipelines().get(0);
        assertEquals("l1", p1.getListener());
        // Preprocessors keep their XML order, one entity class per element.
        assertEquals(List.of(PlainPreprocessorEntity.class, RegexPreprocessorEntity.class, X509PreprocessorEntity.class,
                        ConcatenationPreprocessorEntity.class, SplitPreprocessorEntity.class, JwtPreprocessorEntity.class,
                        LoggingPreprocessorEntity.class, LetterCasePreprocessorEntity.class),
                p1.getAuthenticationPreprocessors().stream().map(Object::getClass).collect(Collectors.toList()));
        final PlainTransformationEntity transformation =
                ((PlainPreprocessorEntity) p1.getAuthenticationPreprocessors().get(0)).getTransformations().get(0);
        // from mqtt-password resolves to MQTT_PASSWORD, and encoding='UTF8' resolves to
        // Codec.UTF8.
        assertEquals(ESEVariable.MQTT_PASSWORD, transformation.getFrom());
        assertEquals(Codec.UTF8, transformation.getEncoding());
        assertEquals(X509ExtractionEntity.X509Field.SUBJECT_COMMON_NAME,
                ((X509PreprocessorEntity) p1.getAuthenticationPreprocessors().get(2)).getExtractions().get(0).getField());
        // from() keeps both from elements in order: gp-string-1 then mqtt-clientid.
        assertEquals(List.of(ESEVariable.GP_STRING_1, ESEVariable.MQTT_CLIENTID),
                ((ConcatenationPreprocessorEntity) p1.getAuthenticationPreprocessors().get(3)).from());
        // assertSame: the manager's realm name sql is resolved to the very object held in
        // getRealms, not to an equal copy.
        assertSame(sql, ((SqlAuthenticationManagerEntity) p1.getAuthenticationManager()).getRealmEntity());
        final SqlAuthorizationManagerEntity sqlAuthorization = (SqlAuthorizationManagerEntity) p1.getAuthorizationManager();
        // use-authorization-key is absent and comes back true, while use-authorization-role-key
        // false is read as given.
        assertTrue(sqlAuthorization.isUseKey());
        assertFalse(sqlAuthorization.isUseRoleKey());

        final ListenerPipelineEntity p2 = (ListenerPipelineEntity) config.getPipelines().get(1);
        assertEquals("ou=users", ((LdapAuthenticationManagerEntity) p2.getAuthenticationManager()).getClientsRdns());
        assertTrue(((LdapAuthorizationManagerEntity) p2.getAuthorizationManager()).isSearchSubtree());
        // No authentication preprocessors: the default plain one was filled in.
        final List<PreprocessorEntity> defaults = p2.getAuthenticationPreprocessors();
        // The second transformation of that default plain preprocessor writes the authentication
        // byte secret.
        assertEquals(ESEVariable.AUTHENTICATION_BYTE_SECRET,
                ((PlainPreprocessorEntity) defaults.get(0)).getTransformations().get(1).getTo());
        final PipelineEntity p3 = config.getPipelines().get(2);
        // The JWT and file managers also point at the same realm objects, at indexes 1 and 3 in
        // document order.
        assertSame(realms.get(1), ((JwtAuthenticationManagerEntity) p3.getAuthenticationManager()).getRealmEntity());
        assertSame(realms.get(3), ((FileAuthorizationManagerEntity) p3.getAuthorizationManager()).getRealmEntity());
        final PipelineEntity cc = config.getPipelines().get(3);
        // The control-center-redirect element becomes its own pipeline subclass, and its OAuth
        // manager points at the realm at index 4.
        assertInstanceOf(ControlCenterRedirectPipelineEntity.class, cc);
        assertSame(realms.get(4), ((OAuthAuthenticationManagerEntity) cc.getAuthenticationManager()).getRealmEntity());
    }

    @Test
    void validatorDropsInvalidPipelines() throws IOException {
        // Shared snippets: an allow-all manager pair, and a SQL manager pair that names realm sql.
        final String allowAll = "<allow-all-authentication-manager/><allow-all-authorization-manager/>";
        final String sql = "<sql-authentication-manager><realm>sql</realm></sql-authentication-manager>"
                + "<sql-authorization-manager><realm>sql</realm></sql-authorization-manager>";
        // Eight pipelines go in and only ok and cc are expected back. The names state each case:
        // one has no authorization manager, one has a SQL manager naming the file realm, one has
        // the unbalanced regex (, and one puts an OAuth manager on a listener pipeline. Of the
        // three control-center pipelines, only cc, the one with SQL managers, is expected to stay.
        final SecurityExtensionConfiguration config = load("<enterprise-security-extension><realms>"
                + "<sql-realm><name>sql</name><configuration><db-type>MYSQL</db-type><db-name>n</db-name><db-host>h</db-host>"
                + "<db-port>3306</db-port><db-username>u</db-username><db-password>p</db-password></configuration></sql-realm>"
                + "<file-realm><name>file</name><configuration><file-path>f.xml</file-path></configuration></file-realm>"
                + "<oauth-realm><name>oauth</name><configuration><token-endpoint>https://a/t</token-endpoint>"
                + "<auth-endpoint>https://a/a</auth-endpoint><jwks-endpoint>https://a/j</jwks-endpoint>"
                + "<callback-uri>https://a/c</callback-uri><simple-auth><username>c</username><password>s</password>"
                + "</simple-auth></configuration></oauth-realm>"
                + "</realms><pipelines>"
                // kept, but its transformation to a constant is dropped
                + "<listener-pipeline name='ok' listener='l'><authentication-preprocessors><plain-preprocessor>"
                + "<transformations><transformation><from>gp-string-1</from><to>mqtt-username</to></transformation>"
                + "</transformations></plain-preprocessor></authentication-preprocessors>" + allowAll + "</listener-pipeline>"
                + "<listener-pipeline name='no-authorization' listener='l'><allow-all-authentication-manager/></listener-pipeline>"
                + "<listener-pipeline name='wrong-realm-type' listener='l'><sql-authentication-manager><realm>file</realm>"
                + "</sql-authentication-manager><allow-all-authorization-manager/></listener-pipeline>"
                + "<listener-pipeline name='bad-regex' listener='l'><authentication-preprocessors><regex-preprocessor>"
                + "<pattern>(</pattern><variable>gp-string-1</variable></regex-preprocessor></authentication-preprocessors>"
                + allowAll + "</listener-pipeline>"
                + "<listener-pipeline name='oauth-on-listener' listener='l'><oauth-authentication-manager><realm>oauth</realm>"
                + "<flow>authorization-code</flow></oauth-authentication-manager><allow-all-authorization-manager/>"
                + "</listener-pipeline>"
                + "<control-center-pipeline name='cc-allow-all'>" + allowAll + "</control-center-pipeline>"
                + "<control-center-pipeline name='cc'>" + sql + "</control-center-pipeline>"
                + "<control-center-redirect-pipeline name='cc-second'><oauth-authentication-manager><realm>oauth</realm>"
                + "<flow>authorization-code</flow></oauth-authentication-manager>"
                + "<file-authorization-manager><realm>file</realm></file-authorization-manager>"
                + "</control-center-redirect-pipeline>"
                + "</pipelines></enterprise-security-extension>");

        // The dropping happens inside loading, so getPipelines holds only what passed the
        // validator, still in document order.
        assertEquals(List.of("ok", "cc"), names(config.getPipelines()));
        final ListenerPipelineEntity ok = (ListenerPipelineEntity) config.getPipelines().get(0);
        // The pipeline keeps its plain preprocessor, now with an empty transformation list.
        assertTrue(((PlainPreprocessorEntity) ok.getAuthenticationPreprocessors().get(0)).getTransformations().isEmpty());
    }

    @Test
    void missingEnvironmentVariableFails() {
        // Assuming nothing named ESE_CONFIG_TEST_MISSING is set, the test pins that loading throws
        // NullPointerException, not the ConfigurationException that a schema violation gives in
        // the next test.
        assertThrows(NullPointerException.class,
                () -> load("<enterprise-security-extension><realms/><pipelines/><x>${ENV:ESE_CONFIG_TEST_MISSING}</x>"
                        + "</enterprise-security-extension>"));
    }

    @Test
    void schemaViolationFailsWithReason() {
        // The pipeline lacks the listener attribute and an authorization manager; the loader
        // reports this as a ConfigurationException with a fixed reason text.
        final ConfigurationException e = assertThrows(ConfigurationException.class,
                () -> load("<enterprise-security-extension><realms/><pipelines><listener-pipeline name='no-listener'>"
                        + "<allow-all-authentication-manager/></listener-pipeline></pipelines></enterprise-security-extension>"));
        assertEquals("Could not parse the configuration file", e.getReason());
    }

    @Test
    void missingFileFailsWithReason() {
        // The home has no conf folder here; the reason is checked only by its prefix because more
        // text follows it.
        final ConfigurationException e = assertThrows(ConfigurationException.class, () -> load(home.toFile()));
        assertTrue(e.getReason().startsWith("The Enterprise Security Extension configuration file was not found"));
    }

    @Test
    void shippedConfigurationLoads() {
        // Maven runs the tests in the module folder, which is the extension home of the start command.
        final SecurityExtensionConfiguration config = load(new File("."));
        // Pins the shipped file's first pipeline: allow-all authorization and a plain preprocessor
        // with two transformations. Changing the shipped configuration means changing these
        // assertions.
        final ListenerPipelineEntity pipeline = (ListenerPipelineEntity) config.getPipelines().get(0);
        assertInstanceOf(AllowAllAuthorizationManagerEntity.class, pipeline.getAuthorizationManager());
        assertEquals(2, ((PlainPreprocessorEntity) pipeline.getAuthenticationPreprocessors().get(0)).getTransformations().size());
    }
}
