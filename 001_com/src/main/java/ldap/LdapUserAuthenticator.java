/*
 * Resolves an authentication key to an LDAP user on the given executor, returning the user's DN
 * and its memberOf values as NamedValues, or null. Each key is first looked up in a per-realm
 * AuthenticationCache, sized and timed from the RuntimeEntity. Both found users and a sentinel for
 * "no single match" are cached. On a cache miss, the search runs only if the shared realm lock can
 * be taken without waiting and the realm is started. The search is timed, and failures are counted
 * in per-realm metrics.
 */
package ldap;

import accesslog.AuthenticationCache;
import variables.StringVariable;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPInterface;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapUserAuthenticator {

    @NotNull
    private static final Logger logger = LoggerFactory.getLogger(LdapUserAuthenticator.class);

    /**
     * The LDAP attribute that holds the group membership of a user.
     */
    @NotNull
    private static final String GROUP_ATTRIBUTE = "memberOf";

    /**
     * Sentinel cached for keys whose search matched zero or several entries. Repeat lookups then
     * yield null from the cache without querying LDAP until the entry expires. It is recognised
     * with equals in authenticate.
     */
    @NotNull
    private static final NamedValues notAuthenticatedUser =
            new NamedValues("NOT_AUTHENTICATED_LDAP_USER", ImmutableList.<String>builder().build());

    @NotNull
    private final String baseDn;

    @NotNull
    private final LDAPInterface ldapInterface;

    /**
     * Shared with the realm. authenticate only ever calls tryLock, so a lookup fails fast instead
     * of waiting while the lock is held elsewhere.
     */
    @NotNull
    private final Lock realmLock;

    @NotNull
    private final ExecutorService executor;

    @NotNull
    private final LdapRealm realm;

    @NotNull
    private final RuntimeEntity runtimeEntity;

    @NotNull
    private final Timer searchTimer;

    @NotNull
    private final Counter searchFailedCounter;

    /**
     * Keyed by the raw authentication key string, so equal keys share one cached result whatever
     * attribute or object class is searched.
     */
    @NotNull
    private final AuthenticationCache<String, NamedValues> authenticationCache;

    LdapUserAuthenticator(final @NotNull String baseDn,
                          final @NotNull LDAPInterface ldapInterface,
                          final @NotNull Lock realmLock,
                          final @NotNull ExecutorService executor,
                          final @NotNull MetricRegistry metrics,
                          final @NotNull LdapRealm realm,
                          final @NotNull RuntimeEntity runtimeEntity) {

        this.baseDn = baseDn;
        this.ldapInterface = ldapInterface;
        this.realmLock = realmLock;
        this.executor = executor;
        this.realm = realm;
        this.runtimeEntity = runtimeEntity;

        // Every metric name ends with the realm name, giving each realm its own timer, failure
        // counter and cache hit-rate meter.
        searchTimer = metrics.timer("com.hivemq.extensions.ese.ldap.user.time." + realm.getName());
        searchFailedCounter = metrics.counter("com.hivemq.extensions.ese.ldap.user.search.failed." + realm.getName());
        // Guava's expireAfterWrite counts from insertion, not last access, so a frequently used
        // entry still expires on schedule. The meter is handed to AuthenticationCache together
        // with the cache.
        authenticationCache = new AuthenticationCache<>(CacheBuilder.newBuilder()
                .recordStats()
                .maximumSize(runtimeEntity.getAuthenticationCacheSize())
                .expireAfterWrite(runtimeEntity.getAuthenticationCacheTime())
                .build(), metrics
                .meter("com.hivemq.extensions.ese.ldap.authentication.cache.hitrate." + realm.getName()));

    }

    /**
     * The search base is userObjectDn joined to baseDn with a comma. For every failure case it
     * handles, the method completes the future with null rather than exceptionally.
     */
    public @NotNull CompletableFuture<@Nullable NamedValues> authenticate(final @NotNull String userObjectDn,
                                                                          final @NotNull String usernameAttribute,
                                                                          final @Nullable String userObjectClass,
                                                                          final @NotNull StringVariable authKey) {

        final String key = authKey.getStringValue();
        // A missing or empty key completes immediately with null, without using the cache, the
        // lock or the executor, and nothing is cached for it.
        if (key == null || key.getBytes().length == 0) {
            logger.warn("Could not get user information for ${authentication-key} in realm \"{}\", as key was not set.", realm.getName());
            return CompletableFuture.completedFuture(null);
        }

        // The timeout is truncated to whole seconds, so 2500 ms becomes 2. A sub-second timeout
        // becomes 0, which in an LDAP search request means no time limit.
        final int timeLimitSeconds = (int) runtimeEntity.getLdapQueryTimeout().toSeconds();

        return CompletableFuture.supplyAsync(() -> {

            // The cache is checked before the lock, so hits neither contend for the lock nor need
            // the realm to be running. A sentinel hit is turned back into null.
            final NamedValues cachedUser = authenticationCache.get(key);
            if (cachedUser != null) {
                if (!notAuthenticatedUser.equals(cachedUser)) {
                    return cachedUser;
                } else {
                    return null;
                }
            }

            // If another holder has the lock, the call returns null at once, and nothing is
            // cached, so a later call will try again.
            if (!realmLock.tryLock()) {
                logger.warn("Could not get user information for ${authentication-key} \"{}\" in realm \"{}\", as realm was not accessible.", key, realm.getName());
                return null;
            }

            // The try starts only after the lock is acquired, so the finally block never unlocks a
            // lock this thread does not hold.
            try {

                // A stopped realm yields null without caching, so the key is looked up again once
                // the realm runs.
                if (!realm.isStarted()) {
                    logger.warn("Could not get user information for ${authentication-key} \"{}\" in realm \"{}\", as realm was not running.", key, realm.getName());
                    return null;
                }

                // Try-with-resources stops the timer on every exit, including when the search
                // throws LDAPException.
                try (final Timer.Context ignored = searchTimer.time()) {

                    // A size limit of 2 lets a second match arrive so that the entry-count check
                    // below can detect ambiguity without fetching every match. Only memberOf is
                    // requested.
                    final SearchRequest groupSearch = new SearchRequest(userObjectDn + "," + baseDn, SearchScope.SUB,
                            DereferencePolicy.SEARCHING, 2, timeLimitSeconds, false,
                            createFilter(key, usernameAttribute, userObjectClass), GROUP_ATTRIBUTE);

                    final SearchResult searchResult = ldapInterface.search(groupSearch);

                    // A non-success result is counted but not cached, treating it as a transient
                    // failure to retry on the next call.
                    if (searchResult.getResultCode() != ResultCode.SUCCESS) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Could not get user information for ${authentication-key} \"{}\" from realm \"{}\", result code \"{}\", result string \"{}\".",
                                    key, realm.getName(), searchResult.getResultCode(), searchResult.getResultString());
                        }
                        searchFailedCounter.inc();
                        return null;
                    }

                    // Zero entries or several are counted and cached as the sentinel. For example,
                    // two users sharing the same attribute value give a count of 2 and are
                    // rejected until the cache entry expires.
                    if (searchResult.getEntryCount() != 1) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Could not get user information for ${authentication-key} \"{}\" from realm \"{}\", result contained not exactly one entry.",
                                    key, realm.getName());
                        }
                        searchFailedCounter.inc();
                        authenticationCache.put(key, notAuthenticatedUser);
                        return null;
                    }

                    // The count check above guarantees there is exactly one entry at index 0.
                    final SearchResultEntry searchEntry = searchResult.getSearchEntries().get(0);
                    final String userDn = searchEntry.getDN();

                    final Attribute attribute = searchEntry.getAttribute(GROUP_ATTRIBUTE);
                    // With memberOf present, its values are copied into an immutable list next to
                    // the user DN. Without it, the user is still returned and cached, with an
                    // empty group list.
                    if (attribute != null) {
                        final NamedValues namedValues = new NamedValues(userDn, ImmutableList.copyOf(attribute.getValues()));
                        authenticationCache.put(key, namedValues);
                        return namedValues;
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("User information for ${authentication-key} \"{}\" from realm \"{}\", did not contain grouping information for grouping attribute \"{}\".",
                                    key, realm.getName(), GROUP_ATTRIBUTE);
                        }

                        final NamedValues namedValues = new NamedValues(userDn, ImmutableList.of());
                        authenticationCache.put(key, namedValues);
                        return namedValues;
                    }

                } catch (final LDAPException exception) {
                    // Exceptions are logged only at debug level and counted, not cached, so the
                    // next call searches again.
                    if (logger.isDebugEnabled()) {
                        logger.debug("Could not get user information for ${authentication-key} \"{}\" from realm \"{}\". Original exception: ", key, realm.getName(), exception.fillInStackTrace());
                    }
                    searchFailedCounter.inc();
                    return null;
                }
            } finally {
                // Released on every path after a successful tryLock, including the early returns
                // inside the try.
                realmLock.unlock();
            }

        }, executor);

    }

    /**
     * For example, usernameAttribute "uid", key "alice" and class "person" build
     * (&(uid=alice)(objectClass=person)). Without a class, the filter is only (uid=alice).
     */
    private @NotNull Filter createFilter(final @NotNull String key, final @NotNull String usernameAttribute, final @Nullable String userObjectClass) {
        if (userObjectClass != null) {
            return Filter.createANDFilter(
                    Filter.createEqualityFilter(usernameAttribute, key),
                    Filter.createEqualityFilter("objectClass", userObjectClass)
            );
        } else {
            return Filter.createEqualityFilter(usernameAttribute, key);
        }
    }

}
