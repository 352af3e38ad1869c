/*
 * Exercises JWT and OAuth authentication against a local token server that signs, introspects,
 * revokes and exchanges tokens. start builds everything once for all tests. The server comes
 * first, because both realm configurations embed its URL, and each realm is started before the
 * managers built on it are used. The tests sign claim sets, pass them as the connect password
 * through a SimpleAuthContext made of proxies, and then check either success with the key and role
 * key written to the claim target, or the failure reason. stop closes the realms before the server
 * and executor they depend on.
 */
package jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.auth.manager.AuthResultCodes;
import app.auth.manager.AuthenticationManager;
import app.auth.manager.LoginRedirectInfo;
import auth.SimpleAuthContext;
import client.ClientSettings;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthInput;
import com.hivemq.extension.sdk.api.auth.parameter.SimpleAuthOutput;
import com.hivemq.extension.sdk.api.packets.connect.ConnectPacket;
import com.hivemq.extensions.security.config.entity.authentication.jwt.JwtValidationEntity;
import com.hivemq.extensions.security.config.entity.authentication.oauth.OAuthFlow;
import com.hivemq.extensions.security.config.entity.authentication.oauth.OAuthJwtValidationEntity;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.oauth.OAuthRealmEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import oauth.OAuthAuthenticationManager;
import oauth.realm.OAuthRealmService;
import realm.jwt.JwtRealm;
import stubs.token.TokenServer;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JWT and OAuth authentication against the token server stand-in.
 */
class TokenAuthenticationTest {

    /**
     * Almost every failing check here reports this reason; only an unparsable token gets a
     * different one.
     */
    private static final AuthResultCodes.AuthFailureReason WRONG_SECRET = AuthResultCodes.AuthFailureReason.WRONG_SECRET;
    /**
     * Shared by both realms for the whole class and shut down last in stop.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(4);
    private static TokenServer server;
    private static JwtRealm jwtRealm;
    private static OAuthRealmService oauthRealm;
    private static AuthenticationManager<SimpleAuthContext> jwtManager;
    private static AuthenticationManager<SimpleAuthContext> introspectingManager;
    private static OAuthAuthenticationManager<SimpleAuthInput, SimpleAuthOutput, SimpleAuthContext> oauthManager;

    @BeforeAll
    static void start() throws Exception {
        server = new TokenServer(0, "client", "secret");
        final String url = server.url();
        // Fragment reused by both realm configurations; the simple-auth credentials match the
        // client id and secret the server was created with.
        final String endpoints = "<jwks-endpoint>" + url + "/jwks</jwks-endpoint>"
                + "<introspection-endpoint>" + url + "/introspect</introspection-endpoint>"
                + "<simple-auth><username>client</username><password>secret</password></simple-auth>";
        final MetricRegistry metrics = new MetricRegistry();
        final ClientSettings parser = new ClientSettings(metrics);

        jwtRealm = new JwtRealm(JAXB.unmarshal(new StringReader("<jwt-realm><name>jwt</name><configuration>" + endpoints
                + "</configuration></jwt-realm>"), JwtRealmEntity.class), metrics, new RuntimeEntity(), executor);
        jwtRealm.start().join();
        assertTrue(jwtRealm.isStarted());
        // Each configured check has a passing default in token(): a 60 s expiry grace, audience
        // client, issuer equal to the server URL, scope read among the token's scopes, and the
        // custom claim tenant=acme.
        jwtManager = new JwtAuthenticationManager<>(jwtRealm, JAXB.unmarshal(new StringReader("<jwt-validation><exp-grace>60</exp-grace>"
                + "<reserved-claims><aud>client</aud><iss>" + url + "</iss><scope>read</scope></reserved-claims>"
                + "<custom-claims><claim><name>tenant</name><value>acme</value></claim></custom-claims>"
                + "</jwt-validation>"), JwtValidationEntity.class), parser, null, new ObjectMapper(), metrics);
        // Configures only introspection, so its outcome depends on whether the server reports the
        // token as active.
        introspectingManager = new JwtAuthenticationManager<>(jwtRealm, JAXB.unmarshal(new StringReader("<jwt-validation>"
                + "<enable-introspection>true</enable-introspection></jwt-validation>"), JwtValidationEntity.class),
                parser, null, new ObjectMapper(), metrics);

        // Adds the token and authorize endpoints and the callback URI that the authorization code
        // flow needs on top of the shared endpoints.
        oauthRealm = new OAuthRealmService(JAXB.unmarshal(new StringReader("<oauth-realm><name>oauth</name><configuration>"
                + endpoints + "<token-endpoint>" + url + "/token</token-endpoint><auth-endpoint>" + url + "/authorize</auth-endpoint>"
                + "<callback-uri>http://localhost:8080/callback</callback-uri></configuration></oauth-realm>"),
                OAuthRealmEntity.class), metrics, new RuntimeEntity(), executor);
        oauthRealm.start().join();
        assertTrue(oauthRealm.isStarted());
        // Authorization code flow with introspection and an audience check only, so exchanged
        // tokens need neither an issuer nor a tenant claim.
        oauthManager = new OAuthAuthenticationManager<>(oauthRealm, OAuthFlow.AUTHORIZATION_CODE, JAXB.unmarshal(new StringReader(
                "<jwt-validation><enable-introspection>true</enable-introspection><reserved-claims><aud>client</aud>"
                        + "</reserved-claims></jwt-validation>"), OAuthJwtValidationEntity.class),
                List.of("read"), parser, new ObjectMapper(), metrics);
    }

    @AfterAll
    static void stop() {
        jwtRealm.stop().join();
        oauthRealm.stop().join();
        server.close();
        executor.shutdown();
    }

    /**
     * Interfaces of the SDK stand-in: empty optionals, a running async, null otherwise.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(final Class<T> type) {
        // A ConnectPacket return builds a fresh nested proxy, so calls chained through the connect
        // packet reach the same defaults instead of stopping at null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) ->
                m.getReturnType() == Optional.class ? Optional.empty()
                        : m.getReturnType() == Async.Status.class ? Async.Status.RUNNING
                        : m.getReturnType() == ConnectPacket.class ? stub(ConnectPacket.class) : null);
    }

    private static AuthResultCodes<SimpleAuthContext> authenticate(final AuthenticationManager<SimpleAuthContext> manager,
                                                                   final String secret) {
        // Only the secret is set and the key is never filled here, so any identity has to come
        // from the token itself.
        final SimpleAuthContext context = SimpleAuthContext.create(stub(SimpleAuthInput.class), stub(Async.class));
        context.getSecretSource().secret.setValue(secret.getBytes(StandardCharsets.UTF_8));
        return manager.authenticate(context).join();
    }

    /**
     * Claims that pass the JWT manager's validation, with the given ones replaced.
     */
    private static String token(final Object... replaced) throws Exception {
        // Defaults are issuer equal to the server URL, subject alice, scopes read and write as one
        // space-separated string, and expiry 600 s ahead in epoch seconds. They are copied into a
        // HashMap because Map.of is immutable and the loop below writes to it.
        final Map<String, Object> claims = new HashMap<>(Map.of("iss", server.url(), "aud", "client", "sub", "alice",
                "scope", "read write", "tenant", "acme", "exp", System.currentTimeMillis() / 1000 + 600));
        // Arguments are read as name, value pairs, and an odd count would index past the end; for
        // example, token("aud", "other") replaces only the audience.
        for (int i = 0; i < replaced.length; i += 2) {
            claims.put((String) replaced[i], replaced[i + 1]);
        }
        return server.sign(claims);
    }

    @Test
    void validTokenFillsKeyAndRoleKey() throws Exception {
        // expired 30 s ago, within the 60 s grace
        final AuthResultCodes<SimpleAuthContext> ok = authenticate(jwtManager,
                token("exp", System.currentTimeMillis() / 1000 - 30));
        assertTrue(ok.isSuccess());
        // The subject becomes the key, and the space-separated scope "read write" is split into
        // the role key {{read}}{{write}}.
        assertEquals("alice", ok.getContext().getClaimTarget().key.getStringValue());
        assertEquals("{{read}}{{write}}", ok.getContext().getClaimTarget().roleKey.getStringValue());
    }

    @Test
    void failedClaimChecksGiveWrongSecret() throws Exception {
        // Each call breaks exactly one check while the other claims keep their passing defaults.
        assertEquals(WRONG_SECRET, authenticate(jwtManager, token("aud", "other")).getFailureReason());
        assertEquals(WRONG_SECRET, authenticate(jwtManager, token("iss", "http://other")).getFailureReason());
        assertEquals(WRONG_SECRET, authenticate(jwtManager, token("scope", "write")).getFailureReason());
        // An expiry 120 s in the past exceeds the 60 s grace, unlike the 30 s case in the previous
        // test.
        assertEquals(WRONG_SECRET, authenticate(jwtManager,
                token("exp", System.currentTimeMillis() / 1000 - 120)).getFailureReason());
        assertEquals(WRONG_SECRET, authenticate(jwtManager, token("tenant", "other")).getFailureReason());
    }

    @Test
    void badSignatureGivesWrongSecret() throws Exception {
        final String token = token();
        final String other = token("sub", "mallory");
        // Joins the header and payload of the mallory token to the signature segment of the valid
        // token, cut at the last dot, so the signature no longer matches the content.
        final String forged = other.substring(0, other.lastIndexOf('.')) + token.substring(token.lastIndexOf('.'));
        assertEquals(WRONG_SECRET, authenticate(jwtManager, forged).getFailureReason());
    }

    @Test
    void inactiveAtIntrospectionGivesWrongSecret() throws Exception {
        final String token = token();
        // The same unchanged token passes and then fails, so the failure can only come from the
        // introspection answer after revoke.
        assertTrue(authenticate(introspectingManager, token).isSuccess());
        server.revoke(token);
        assertEquals(WRONG_SECRET, authenticate(introspectingManager, token).getFailureReason());
    }

    @Test
    void unparsableSecretGivesUnknownKey() {
        // Text that is not a token at all is reported as UNKNOWN_KEY rather than WRONG_SECRET.
        assertEquals(AuthResultCodes.AuthFailureReason.UNKNOWN_KEY, authenticate(jwtManager, "not a token").getFailureReason());
    }

    @Test
    void codeExchangeYieldsValidatedToken() {
        // The password here is an authorization code, which the manager exchanges at the token
        // endpoint. Scope is given as a list, and {{admin}} shows that it ends up in the same role
        // key form as the space-separated string.
        final String code = server.code(Map.of("aud", "client", "sub", "bob", "scope", List.of("admin")));
        final AuthResultCodes<SimpleAuthContext> ok = authenticate(oauthManager, code);
        assertTrue(ok.isSuccess());
        assertEquals("bob", ok.getContext().getClaimTarget().key.getStringValue());
        assertEquals("{{admin}}", ok.getContext().getClaimTarget().roleKey.getStringValue());
    }

    @Test
    void redirectCarriesState() {
        final LoginRedirectInfo redirect = oauthManager.createLoginRedirect();
        // The URL targets the authorize endpoint, and its state parameter, which is not the first
        // one, equals the state returned with it.
        assertTrue(redirect.getUrl().startsWith(server.url() + "/authorize?"));
        assertTrue(redirect.getUrl().contains("&state=" + redirect.getState()), redirect.getUrl());
        assertTrue(redirect.getUrl().contains("client_id=client"), redirect.getUrl());
    }
}
