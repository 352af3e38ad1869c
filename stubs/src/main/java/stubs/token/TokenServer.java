// Stand-in for the OAuth 2.0 authorization server that jwt-realms and oauth-realms talk to, which can't be had
// here: the JDK's HTTP server on a localhost port with one RSA signing key. It serves /jwks (the JSON Web Key Set),
// /authorize (hands out an authorization code and redirects back with it and the state), /token (exchanges an
// authorization code for a signed access token) and /introspect (answers active or inactive); /token and
// /introspect take the client's id and secret by HTTP simple auth.
package stubs.token;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jose4j.json.JsonUtil;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

public class TokenServer implements AutoCloseable {

    private final HttpServer server;
    private final RsaJsonWebKey key;
    private final String basicAuth;
    private final Map<String, Map<String, Object>> codes = new ConcurrentHashMap<>();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();

    /**
     * Starts the server on the given localhost port (0 picks a free one, see url()) for one client.
     */
    public TokenServer(final int port, final String clientId, final String clientSecret) throws IOException, JoseException {
        key = RsaJwkGenerator.generateJwk(2048);
        key.setKeyId("stand-in");
        basicAuth = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/jwks", exchange -> send(exchange, 200, new JsonWebKeySet(key).toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY)));
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.createContext("/introspect", this::introspect);
        server.start();
    }

    /**
     * The base URL, e.g. http://127.0.0.1:8555; the endpoints are this plus /jwks, /authorize, /token, /introspect.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * A compact RS256 token with the given claims, signed with the key that /jwks serves.
     */
    public String sign(final Map<String, Object> claims) throws JoseException {
        final JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(JsonUtil.toJson(claims));
        jws.setKey(key.getPrivateKey());
        jws.setKeyIdHeaderValue(key.getKeyId());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jws.getCompactSerialization();
    }

    /**
     * A new authorization code that /token exchanges, once, for a token with the given claims.
     */
    public String code(final Map<String, Object> claims) {
        final String code = UUID.randomUUID().toString();
        codes.put(code, claims);
        return code;
    }

    /**
     * From now on /introspect answers inactive for this token.
     */
    public void revoke(final String token) {
        revoked.add(token);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // GET /authorize?client_id=..&redirect_uri=..&state=..[&scope=..][&login_hint=user]: a code for the user
    // (default "admin") with the requested scope, redirected back to redirect_uri with the state.
    private void authorize(final HttpExchange exchange) throws IOException {
        final Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        final Map<String, Object> claims = new HashMap<>(Map.of(
                "iss", url(), "aud", query.getOrDefault("client_id", ""), "sub", query.getOrDefault("login_hint", "admin"),
                "exp", System.currentTimeMillis() / 1000 + 3600));
        if (query.containsKey("scope")) {
            claims.put("scope", query.get("scope"));
        }
        final String location = query.get("redirect_uri") + "?code=" + code(claims) + "&state="
                + URLEncoder.encode(query.getOrDefault("state", ""), StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Location", location);
        send(exchange, 302, "");
    }

    // POST /token with grant_type=authorization_code&code=..: {"access_token": ..} or 400 invalid_grant.
    private void token(final HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        final Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        final Map<String, Object> claims = form.get("code") == null ? null : codes.remove(form.get("code"));
        if (!"authorization_code".equals(form.get("grant_type")) || claims == null) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        try {
            send(exchange, 200, JsonUtil.toJson(Map.of("access_token", sign(claims), "token_type", "Bearer", "expires_in", 3600)));
        } catch (final JoseException e) {
            send(exchange, 500, "{\"error\":\"server_error\"}");
        }
    }

    // POST /introspect with token=..: active when the token bears this key's signature, is not expired and not revoked.
    private void introspect(final HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        final String token = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("token");
        boolean active = token != null && !revoked.contains(token);
        try {
            if (active) {
                new JwtConsumerBuilder().setVerificationKey(key.getPublicKey()).setSkipDefaultAudienceValidation().build().process(token);
            }
        } catch (final InvalidJwtException e) {
            active = false;
        }
        send(exchange, 200, "{\"active\":" + active + "}");
    }

    private boolean authorized(final HttpExchange exchange) throws IOException {
        if (basicAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        send(exchange, 401, "{\"error\":\"invalid_client\"}");
        return false;
    }

    private static Map<String, String> form(final String encoded) {
        final Map<String, String> out = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (final String pair : encoded.split("&")) {
                final String[] kv = pair.split("=", 2);
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return out;
    }

    private static void send(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * Manual start: [port (8555)] [client id (client)] [client secret (secret)]. Prints the endpoints and a token
     * for "admin" (audience the client id, valid one hour), then serves until killed.
     */
    public static void main(final String[] args) throws Exception {
        final TokenServer server = new TokenServer(args.length > 0 ? Integer.parseInt(args[0]) : 8555,
                args.length > 1 ? args[1] : "client", args.length > 2 ? args[2] : "secret");
        System.out.println("Token server stand-in at " + server.url() + " (/jwks, /authorize, /token, /introspect)");
        System.out.println("Token for admin: " + server.sign(Map.of("iss", server.url(), "aud", args.length > 1 ? args[1] : "client",
                "sub", "admin", "exp", System.currentTimeMillis() / 1000 + 3600)));
    }
}
