/*
 * Runs five authentication preprocessors on a context built by connect and checks the variables
 * they write. Each test unmarshals a preprocessor entity from inline XML through entity, builds
 * the processor from it, calls processVariables and waits on the returned future with get. It then
 * reads the secret source, claim target or client context variables. connect fakes an MQTT CONNECT
 * with client id client-1, a given username and password, no authentication method and an optional
 * client certificate.
 */
package transform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import auth.SimpleAuthContext;

import client.ClientSettings;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthInput;
import com.hivemq.extension.sdk.api.client.parameter.ClientInformation;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionAttributeStore;
import com.hivemq.extension.sdk.api.client.parameter.ConnectionInformation;
import com.hivemq.extension.sdk.api.client.parameter.ProxyInformation;
import com.hivemq.extension.sdk.api.packets.connect.ConnectPacket;
import com.hivemq.extensions.security.config.entity.preprocessor.jwt.JwtExtractionEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.jwt.JwtPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.lettercase.LetterCasePreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.lettercase.LetterCaseTransformationEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.logging.LoggingPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.plain.PlainPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.x509.X509ExtractionEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.x509.X509PreprocessorEntity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.JAXBContext;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.keys.HmacKey;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class ProcessorsTest {

    /**
     * Three bytes, including 0xff, which is never valid UTF-8 on its own, so they have to go
     * through an encoding such as BASE64; their BASE64 form, AQL/, appears in two tests.
     */
    private static final byte[] PASSWORD = {1, 2, (byte) 0xff};

    @Test
    void plainCopiesAndConvertsThroughCodec() throws Exception {
        final SimpleAuthContext context = connect("Alice", PASSWORD, null);
        // Preset so the test can see that a transformation whose source is absent leaves its
        // target untouched.
        context.getClientContext().gpString2.setStringValue("kept");
        // Four transformations: username to authentication key with no encoding, password bytes to
        // a string through BASE64, username to bytes through UTF8, and the absent authentication
        // method to gp-string-2.
        new PlainProcessor<SimpleAuthContext>(entity(PlainPreprocessorEntity.class, "<plain-preprocessor><transformations>"
                + "<transformation><from>mqtt-username</from><to>authentication-key</to></transformation>"
                + "<transformation encoding=\"BASE64\"><from>mqtt-password</from><to>gp-string-1</to></transformation>"
                + "<transformation encoding=\"UTF8\"><from>mqtt-username</from><to>gp-byte-1</to></transformation>"
                + "<transformation><from>mqtt-authentication-method</from><to>gp-string-2</to></transformation>"
                + "</transformations></plain-preprocessor>")).processVariables(context).get();

        assertEquals("Alice", context.getSecretSource().key.getStringValue());
        // BASE64 of {1, 2, 0xff}: the 24 bits split into four 6-bit groups 0, 16, 11, 63, which
        // are A, Q, L and /.
        assertEquals("AQL/", context.getClientContext().gpString1.getStringValue());
        assertArrayEquals("Alice".getBytes(StandardCharsets.UTF_8), context.getClientContext().gpByte1.getValue());
        // The CONNECT packet has no authentication method, so gp-string-2 still holds kept.
        assertEquals("kept", context.getClientContext().gpString2.getStringValue());
    }

    @Test
    void x509ExtractsFieldsOfARealCertificate(final @TempDir Path dir) throws Exception {
        final Path store = dir.resolve("client.p12");
        // Uses the keytool of the running JDK to make a real self-signed EC certificate in a
        // PKCS12 store, valid for one day, with a two-part subject and one DNS and one IP
        // alternative name. inheritIO sends keytool's output to the test log, and exit code 0
        // confirms the store was written.
        final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "client", "-keyalg", "EC", "-dname", "CN=device-1, O=Acme",
                "-ext", "san=dns:a.example,ip:10.0.0.1", "-validity", "1", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "secret123", "-keypass", "secret123")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, "secret123".toCharArray());
        }
        final X509Certificate certificate = (X509Certificate) keyStore.getCertificate("client");
        final SimpleAuthContext context = connect("Alice", PASSWORD, certificate);

        // prefix and postfix are an XML-escaped < and >; the assertions show them only around each
        // alternative name, not around the common name or the subject.
        new X509Processor(entity(X509PreprocessorEntity.class, "<x509-preprocessor prefix=\"&lt;\" postfix=\"&gt;\"><x509-extractions>"
                + "<x509-extraction><field>subject-common-name</field><variable>authentication-key</variable></x509-extraction>"
                + "<x509-extraction><field>subject</field><variable>gp-string-1</variable></x509-extraction>"
                + "<x509-extraction><field>subject-alternative-names</field><variable>gp-string-2</variable></x509-extraction>"
                + "<x509-extraction><field>certificate</field><variable>gp-byte-1</variable></x509-extraction>"
                + "</x509-extractions></x509-preprocessor>", X509ExtractionEntity.class)).processVariables(context).get();

        assertEquals("device-1", context.getSecretSource().key.getStringValue());
        // The subject comes back with no space after the comma, although the dname had one.
        assertEquals("CN=device-1,O=Acme", context.getClientContext().gpString1.getStringValue());
        // Each alternative name is wrapped on its own and the results are joined with nothing
        // between them, DNS name first and then IP.
        assertEquals("<a.example><10.0.0.1>", context.getClientContext().gpString2.getStringValue());
        // The certificate field writes the certificate's DER encoding into a byte variable.
        assertArrayEquals(certificate.getEncoded(), context.getClientContext().gpByte1.getValue());
    }

    @Test
    void jwtWritesClaimsAndNullForAbsentOnes() throws Exception {
        final JwtClaims claims = new JwtClaims();
        claims.setSubject("alice");
        // A list claim, so that the role-key format can be checked.
        claims.setStringListClaim("groups", "admins", "users");
        final JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.HMAC_SHA256);
        jws.setKey(new HmacKey(new byte[32]));
        // The compact JWS string is sent as the MQTT password, which is the variable the source
        // element names.
        final SimpleAuthContext context = connect("Alice", jws.getCompactSerialization().getBytes(StandardCharsets.UTF_8), null);
        // Preset so that the absent claim visibly overwrites it.
        context.getClientContext().gpString1.setStringValue("old");

        new JwtProcessor<SimpleAuthContext>(entity(JwtPreprocessorEntity.class, "<jwt-preprocessor><source>mqtt-password</source><jwt-extractions>"
                + "<jwt-extraction><claim>sub</claim><variable>authorization-key</variable></jwt-extraction>"
                + "<jwt-extraction><claim>groups</claim><variable>authorization-role-key</variable></jwt-extraction>"
                + "<jwt-extraction><claim>absent</claim><variable>gp-string-1</variable></jwt-extraction>"
                + "</jwt-extractions></jwt-preprocessor>", JwtExtractionEntity.class), new ClientSettings(new MetricRegistry()))
                .processVariables(context).get();

        // sub goes to the claim target's key; the two-entry groups list becomes one role key with
        // each entry in double braces.
        assertEquals("alice", context.getClaimTarget().key.getStringValue());
        assertEquals("{{admins}}{{users}}", context.getClaimTarget().roleKey.getStringValue());
        // A claim missing from the token sets its target to null instead of leaving old in place.
        assertNull(context.getClientContext().gpString1.getStringValue());
    }

    @Test
    void loggingFillsVariablesButNotFromValues() throws Exception {
        // Captures events of the logger named audit.test, the same name as the preprocessor's name
        // element; the cast to the logback Logger is what gives access to addAppender.
        final ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("audit.test")).addAppender(appender);
        // The username itself contains a placeholder, which shows that inserted values are not
        // expanded a second time.
        final SimpleAuthContext context = connect("${mqtt-clientid}", PASSWORD, null);

        new LoggingProcessor<SimpleAuthContext>(entity(LoggingPreprocessorEntity.class, "<logging-preprocessor><name>audit.test</name>"
                + "<message>${mqtt-clientid} as ${mqtt-username} with ${mqtt-password}, ${gp-string-1}, ${nope}</message>"
                + "</logging-preprocessor>")).processVariables(context).get();

        // Exactly one event. Known variables are filled in, the password bytes appear as AQL/, the
        // unset gp-string-1 appears as null, and the unknown ${nope} stays as written.
        assertEquals(List.of("client-1 as ${mqtt-clientid} with AQL/, null, ${nope}"),
                appender.list.stream().map(ILoggingEvent::getFormattedMessage).toList());
    }

    @Test
    void letterCaseRewritesInPlaceAndKeepsNull() throws Exception {
        final SimpleAuthContext context = connect("Alice", PASSWORD, null);
        // Mixed case, so the lowering is visible.
        context.getSecretSource().key.setStringValue("MiXeD");
        new LetterCaseProcessor<SimpleAuthContext>(entity(LetterCasePreprocessorEntity.class, "<letter-case-preprocessor><transformations>"
                + "<transformation><variable>authentication-key</variable><case>LOWER</case></transformation>"
                + "<transformation><variable>gp-string-1</variable><case>UPPER</case></transformation>"
                + "</transformations></letter-case-preprocessor>", LetterCaseTransformationEntity.class)).processVariables(context).get();

        assertEquals("mixed", context.getSecretSource().key.getStringValue());
        // gp-string-1 was never set; the UPPER transformation leaves null as null instead of
        // failing.
        assertNull(context.getClientContext().gpString1.getStringValue());
    }

    /**
     * Builds a JAXB context from the root type followed by any extra classes. For example,
     * X509PreprocessorEntity with X509ExtractionEntity gives a two-class context; the X509, JWT
     * and letter-case tests pass their child classes this way. type.cast throws ClassCastException
     * if the XML root maps to another class.
     */
    private static <E> E entity(final Class<E> type, final String xml, final Class<?>... children) throws Exception {
        final Class<?>[] classes = new Class<?>[children.length + 1];
        classes[0] = type;
        System.arraycopy(children, 0, classes, 1, children.length);
        return type.cast(JAXBContext.newInstance(classes).createUnmarshaller().unmarshal(new StringReader(xml)));
    }

    private static SimpleAuthContext connect(final String username, final byte[] password, final X509Certificate certificate) {
        // The assertions rely on client id client-1, on the given username and password, and on
        // the authentication method being absent.
        final ConnectPacket packet = new ConnectPacket() {
            public String getClientId() { return "client-1"; }
            public Optional<String> getUserName() { return Optional.of(username); }
            public Optional<ByteBuffer> getPassword() { return Optional.of(ByteBuffer.wrap(password)); }
            public Optional<String> getAuthenticationMethod() { return Optional.empty(); }
            public Optional<ByteBuffer> getAuthenticationData() { return Optional.empty(); }
        };
        final ConnectionInformation connection = new ConnectionInformation() {
            public Optional<ProxyInformation> getProxyInformation() { return Optional.empty(); }
            public Optional<InetAddress> getInetAddress() { return Optional.empty(); }
            public ConnectionAttributeStore getConnectionAttributeStore() { return null; }
            // ofNullable turns a null certificate argument into a connection without a client
            // certificate.
            public Optional<X509Certificate> getClientCertificate() { return Optional.ofNullable(certificate); }
            public String getListenerName() { return "default"; }
        };
        final SimpleAuthInput input = new SimpleAuthInput() {
            public ConnectPacket getConnectPacket() { return packet; }
            public ClientInformation getClientInformation() { return () -> "client-1"; }
            public ConnectionInformation getConnectionInformation() { return connection; }
        };
        return SimpleAuthContext.create(input, null);
    }
}
