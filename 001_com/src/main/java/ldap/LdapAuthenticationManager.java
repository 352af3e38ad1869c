/*
 * Authenticates a client by looking up its key through the realm's authenticator, using the
 * configured client RDNs, uid attribute and required object class. Then, on the given executor, it
 * binds with the found user's name and the supplied secret. A missing user, an async status other
 * than RUNNING, or an absent secret each fail with their own reason before any bind is tried. On a
 * successful bind, the user name and the converted user values are written into the context's
 * claim target.
 */
package ldap;

import app.auth.manager.AuthResultCodes;
import app.auth.manager.AuthenticationManager;
import app.auth.manager.DefaultAuthenticationResult;
import app.auth.spi.ClaimTarget;
import app.auth.spi.SecretSource;
import auth.AbstractAuthContext;

import placeholder.ClaimConverter;

import variables.StringVariable;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extensions.security.config.entity.authentication.LdapAuthenticationManagerEntity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This authenticator is responsible for logging in incoming AUTH packets by using LDAP binds.
 *
 * @param <V> the type of context this manager expects to receive.
 */
public class LdapAuthenticationManager<V extends AbstractAuthContext & SecretSource & ClaimTarget>
        implements AuthenticationManager<V> {

    private static final @NotNull Logger log = LoggerFactory.getLogger(LdapAuthenticationManager.class);

    private final @NotNull LdapAuthenticationManagerEntity entity;
    private final @NotNull LdapRealm realm;
    private final @NotNull ExecutorService executor;
    private final @NotNull ClaimConverter template;
    private final @NotNull Timer bindTimer;

    public LdapAuthenticationManager(
            final @NotNull LdapAuthenticationManagerEntity entity,
            final @NotNull LdapRealm realm,
            final @NotNull MetricRegistry registry,
            final @NotNull ExecutorService executor) {
        this.entity = entity;
        this.realm = realm;
        this.executor = executor;
        this.template = new ClaimConverter("{{", "}}", "LdapAuthenticationManager:" + entity.getName());
        // The timer name ends in the realm name, so every manager built for the same realm records
        // into the same registry timer.
        this.bindTimer = registry.timer("com.hivemq.extensions.ese.ldap.bind.time." + realm.getName());
    }

    /**
     * @return a result future which completes with true if the username/password combination could be used for an
     * LDAP bind, false otherwise.
     */
    @Override
    public @NotNull CompletableFuture<@NotNull AuthResultCodes<V>> authenticate(final @NotNull V authContext) {
        // The key is passed on as the variable itself, not its string value.
        final StringVariable key = authContext.getSecretSource().key;
        return realm.getAuthenticator()
                .authenticate(entity.getClientsRdns(), entity.getUidAttribute(),
                        entity.getRequiredObjectClass(), key)
                .thenApplyAsync(user -> {
                    // A null user means the lookup matched no entry, so no bind is tried and the
                    // result is UNKNOWN_KEY.
                    if (user == null) {
                        return new DefaultAuthenticationResult<>(authContext, false, AuthResultCodes.AuthFailureReason.UNKNOWN_KEY);
                    }
                    // the authentication may have timed out while the user was looked up
                    if (authContext.getAsync().getStatus() != Async.Status.RUNNING) {
                        return new DefaultAuthenticationResult<>(authContext, false, AuthResultCodes.AuthFailureReason.AUTHENTICATION_TIMED_OUT);
                    }

                    // The secret is read only after the lookup, so a missing secret is reported
                    // only for keys that exist.
                    final byte[] secret = authContext.getSecretSource().secret.getValue();

                    if (secret == null) {
                        log.warn("Could not verify ${authentication-secret} against realm \"{}\", as secret was not set.",
                                realm.getName());
                        return new DefaultAuthenticationResult<>(authContext, false, AuthResultCodes.AuthFailureReason.WRONG_SECRET);
                    }

                    // The timer context closes when the try block ends, so the recorded time
                    // covers verifyCredentials and the claim writes on success, failure or
                    // exception.
                    try (final Timer.Context ignored = bindTimer.time()) {
                        if (realm.verifyCredentials(user.getName(), secret)) {
                            // Claims are written only after the bind succeeds, so a failed attempt
                            // leaves the claim target untouched.
                            authContext.getClaimTarget().key.setStringValue(user.getName());
                            authContext.getClaimTarget().roleKey.setStringValue(template.convert(user.getValues()));
                            return new DefaultAuthenticationResult<>(authContext, true, null);
                        } else {
                            // A rejected bind for an existing user is reported as WRONG_SECRET,
                            // not UNKNOWN_KEY.
                            return new DefaultAuthenticationResult<>(authContext, false, AuthResultCodes.AuthFailureReason.WRONG_SECRET);
                        }
                    }

                }, executor);
    }
}
