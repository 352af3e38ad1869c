/*
 * Authenticates a key and secret against credentials stored in a SQL realm. The user record is
 * fetched by key, with a separate lookup for ControlCenterAuthContext. The record's algorithm name
 * is resolved to a HashFunction, and the supplied secret is hashed with the record's salt and
 * iteration count through the CryptoService. The hash is then compared in constant time with the
 * Base64-decoded stored password. The stages run on the given executor and complete a separate
 * result future, which is what callers receive. Early failures complete that future and throw the
 * shared AbortException so the later stages are skipped.
 */
package sql;

import errors.AbortException;

import auth.model.UserInformation;

import repository.UserRepository;

import realm.sql.SqlRealm;

import variables.StringVariable;

import app.auth.manager.AuthResultCodes;
import app.auth.manager.AuthenticationManager;
import app.auth.manager.DefaultAuthenticationResult;
import app.auth.spi.ClaimTarget;
import app.auth.spi.SecretSource;
import auth.AbstractAuthContext;
import auth.ControlCenterAuthContext;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extensions.security.config.entity.ESEVariable;
import com.hivemq.extensions.security.crypto.Codec;
import com.hivemq.extensions.security.crypto.HashFunction;
import com.hivemq.extensions.security.crypto.CryptoService;

import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This manager authenticates incoming MQTT AUTH packets based on the
 * authentication key and authentication secret variables.
 * It will retrieve the hashed secret using the authentication key and compare it.
 *
 * @param <V> the type of context this realm expects to receive.
 */
public class SqlAuthenticationManager<V extends AbstractAuthContext & SecretSource & ClaimTarget>
        implements AuthenticationManager<V> {

    private static final @NotNull Logger log = LoggerFactory.getLogger(SqlAuthenticationManager.class);

    private final @NotNull SqlRealm realm;
    private final @NotNull CryptoService hasher;
    private final @NotNull ExecutorService executor;

    public SqlAuthenticationManager(
            final @NotNull SqlRealm realm,
            final @NotNull CryptoService hasher,
            final @NotNull ExecutorService executor) {
        this.realm = realm;
        this.hasher = hasher;
        this.executor = executor;
    }

    @Override
    public @NotNull CompletableFuture<@NotNull AuthResultCodes<V>> authenticate(
            final @NotNull V context) {
        // A realm that has not started fails with OTHER before any key or secret is read or any
        // query is sent.
        if (!realm.isStarted()) {
            log.error("Tried to authenticate against a not running realm {}.", realm.getName());
            return CompletableFuture.completedFuture(new DefaultAuthenticationResult<>(context, false, AuthResultCodes.AuthFailureReason.OTHER));
        }

        final String key = context.getSecretSource().key.getStringValue();
        final byte[] secret = context.getSecretSource().secret.getValue();

        final UserRepository userRepository = realm.getUserRepository();
        // The future handed back to callers is kept separate from the stage chain, so any stage
        // can complete it directly and then abort the rest of the chain.
        final CompletableFuture<AuthResultCodes<V>> result = new CompletableFuture<>();

        // The key is checked first, so when both key and secret are null the reason is
        // UNKNOWN_KEY.
        if (key == null || secret == null) {
            log.debug("ESEVariables {} and {} must be set before using a sql-authentication-manager.",
                    ESEVariable.AUTHENTICATION_KEY,
                    ESEVariable.AUTHENTICATION_BYTE_SECRET);

            if (key == null) {
                result.complete(new DefaultAuthenticationResult<>(context, false, AuthResultCodes.AuthFailureReason.UNKNOWN_KEY));
            } else {
                result.complete(new DefaultAuthenticationResult<>(context, false, AuthResultCodes.AuthFailureReason.WRONG_SECRET));
            }
            return result;
        }

        final CompletableFuture<UserInformation> dbResult;
        // Control center contexts are looked up through their own repository query; all other
        // contexts use findUser.
        if (context instanceof ControlCenterAuthContext) {
            dbResult = userRepository.findControlCenterUser(context.getSecretSource().key);
        } else {
            dbResult = userRepository.findUser(context.getSecretSource().key);
        }

        // If the lookup future itself fails, this stage is skipped and the failure reaches the
        // exceptionally handler, which completes result exceptionally.
        dbResult.thenComposeAsync((user) -> {
            if (user == null) {
                result.complete(new DefaultAuthenticationResult<>(context, false, AuthResultCodes.AuthFailureReason.UNKNOWN_KEY));
                throw AbortException.INSTANCE;
            }
            // Only a CANCELED status aborts here; any other status lets the check continue.
            if (context.getAsync().getStatus() == Async.Status.CANCELED) {
                result.complete(new DefaultAuthenticationResult<>(context, false, AuthResultCodes.AuthFailureReason.AUTHENTICATION_TIMED_OUT));
                throw AbortException.INSTANCE;
            }

            final HashFunction algorithm;
            final String algorithmString = user.getAlgorithm();
            try {
                // valueOf needs the stored string to match an enum constant name exactly,
                // including case; any other value is logged and fails with OTHER.
                algorithm = HashFunction.valueOf(algorithmString);
            } catch (IllegalArgumentException e) {
                log.error("SQL query for realm {} and authentication-key {} returned unknown algorithm {}, this is a configuration error.",
                        realm.getName(), context.getSecretSource().key.getStringValue(), algorithmString);
                result.complete(new DefaultAuthenticationResult<>(context, false, AuthResultCodes.AuthFailureReason.OTHER));
                throw AbortException.INSTANCE;
            }

            // set up the context
            checkHashParameters(context.getSecretSource().key, algorithm, user.getSalt(), user.getIterations());
            // The expected hash is kept in the context so the next stage can read it without
            // capturing the user record.
            context.getSecretSource().expectedSecret.setValue(Codec.decodeBase64(user.getPassword()));
            // The claims are set before the hashes are compared, so they are already present on
            // the context when the result turns out to be WRONG_SECRET.
            context.getClaimTarget().key.setStringValue(user.getUsername());
            context.getClaimTarget().roleKey.setStringValue(user.getMappingKey());

            // The supplied secret is hashed with the decoded salt, the resolved algorithm and the
            // stored iteration count; the next stage receives the hash.
            return hasher.hash(
                    context.getSecretSource().secret.getValue(),
                    Codec.decodeBase64(user.getSalt()),
                    algorithm,
                    user.getIterations());
        }, executor).thenAcceptAsync(calculatedHash -> {
            // MessageDigest.isEqual compares all bytes without stopping at the first mismatch, so
            // the comparison time does not show how many leading bytes matched.
            if (MessageDigest.isEqual(calculatedHash, context.getSecretSource().expectedSecret.getValue())) {
                result.complete(new DefaultAuthenticationResult<>(context, true, null));
                return;
            }

            result.complete(new DefaultAuthenticationResult<>(context, false, AuthResultCodes.AuthFailureReason.WRONG_SECRET));

        }, executor).exceptionally(e -> {

            // After an abort, the stage that threw has already completed result, so nothing more
            // is done in either case.
            if (e == AbortException.INSTANCE) {
                return null;
            }

            // Unexpected errors, such as a failed query or a failed hash, complete result
            // exceptionally only if no stage has completed it yet.
            if (!result.isDone()) {
                result.completeExceptionally(e);
            }

            return null;
        });

        // Returned at once; it completes later, when one of the asynchronous stages finishes.
        return result;
    }

    /**
     * Only logs at debug level and never changes the salt or iteration count. The messages state
     * that both are ignored for PLAIN.
     */
    private void checkHashParameters(
            final @NotNull StringVariable key,
            final @NotNull HashFunction hashFunction,
            final @NotNull String salt,
            final int iterations) {
        if (hashFunction == HashFunction.PLAIN) {
            if (!salt.isEmpty()) {
                log.debug("Got non empty salt for authentication-key {} and {} algorithm. Salt is ignored.", key.getStringValue(), hashFunction);
            }
            if (iterations != 0) {
                log.debug("Got non 0 iteration count for authentication-key {} and {} algorithm. Iterations are ignored.", key.getStringValue(), hashFunction);
            }
        }
    }
}
