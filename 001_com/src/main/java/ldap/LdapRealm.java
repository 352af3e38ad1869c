/*
 * Manages one LDAP realm's connection pool and hands out the authenticator and permission
 * repository built on it. start and stop run on the executor and build or tear down all runtime
 * state under the write half of a read/write lock. verifyCredentials and both helper objects use
 * the read half with tryLock, so they give up instead of waiting while the realm is changing. The
 * started flag is set only after every piece exists and cleared before teardown, and the two
 * getters assume a started realm.
 */
package ldap;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapConfigurationEntity;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapServer;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapSimpleBindEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.PostConnectProcessor;
import com.unboundid.ldap.sdk.PruneUnneededConnectionsLDAPConnectionPoolHealthCheck;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RoundRobinServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.StartTLSPostConnectProcessor;

import realm.Realm;
import app.auth.error.TrustStoreException;
import app.auth.util.DistinguishedNames;
import app.auth.util.TrustStores;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.SocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapRealm implements Realm {

    @NotNull
    private static final Logger log = LoggerFactory.getLogger(LdapRealm.class);

    /**
     * Readable without the lock; true only between a completed start and the next stop.
     */
    @NotNull
    private final AtomicBoolean started = new AtomicBoolean(false);

    @NotNull
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    @NotNull
    private final LdapRealmEntity entity;

    @NotNull
    private final RuntimeEntity runtime;

    @NotNull
    private final ExecutorService executor;

    @NotNull
    private final MetricRegistry metrics;

    /**
     * Assigned first in start, because createBindRequest resolves the bind DN against it.
     */
    @Nullable
    private DN baseDn;

    @Nullable
    private LDAPConnectionPool connectionPool;

    @Nullable
    private LdapUserAuthenticator authenticator;

    @Nullable
    private LdapPermissionRepository permissionRepository;


    public LdapRealm(
            final @NotNull LdapRealmEntity entity,
            final @NotNull RuntimeEntity runtime,
            final @NotNull ExecutorService executor,
            final @NotNull MetricRegistry metrics) {

        this.entity = entity;
        this.runtime = runtime;
        this.executor = executor;
        this.metrics = metrics;
    }

    @Override
    public @NotNull String getName() {
        return entity.getName();
    }

    /**
     * Does nothing for a disabled realm or one already started. An LDAPException or
     * TrustStoreException while building the pool or trust material is logged and any opened pool
     * is closed. The returned future still completes normally in that case, so callers check
     * isStarted to learn the outcome.
     */
    @Override
    public @NotNull CompletableFuture<Void> start() {

        return CompletableFuture.runAsync(
                () -> {
                    // fail fast when realm is disabled
                    if (!entity.isEnabled()) {
                        log.warn("Realm {} is disabled and will not be started.", getName());
                        return;
                    }

                    // lock the runtime data structure that we are currently building
                    final Lock lock = rwLock.writeLock();
                    try {
                        lock.lock();
                        // bail out when we are already started
                        if (isStarted()) {
                            return;
                        }

                        // initialize LDAP server connection pool
                        baseDn = new DN(entity.getConfiguration().getBaseDn());

                        final String[] serverHosts = entity.getConfiguration().getServers().stream().map(LdapServer::getHost).toArray(String[]::new);
                        final int[] serverPorts = entity.getConfiguration().getServers().stream().mapToInt(LdapServer::getPort).toArray();
                        final LDAPConnectionOptions connectionOptions = createConnectionOptions();
                        final SocketFactory socketFactory = createSocketFactory();
                        final PostConnectProcessor postConnectProcessor = createPostConnectProcessor();
                        final BindRequest bindRequest = createBindRequest();

                        // Each new connection goes to the next server in turn, uses the TLS socket
                        // factory or StartTLS processor chosen from the configuration, and binds
                        // with the configured account.
                        final RoundRobinServerSet serverSet = new RoundRobinServerSet(
                                serverHosts,
                                serverPorts,
                                socketFactory,
                                connectionOptions,
                                bindRequest,
                                postConnectProcessor);
                        // close connections beyond 3 available ones once they stayed unneeded for the configured cleanup period
                        final PruneUnneededConnectionsLDAPConnectionPoolHealthCheck healthCheck = new PruneUnneededConnectionsLDAPConnectionPoolHealthCheck(
                                3, runtime.getLdapConnectionCleanup().toMillis());
                        // Pool arguments: 3 initial connections, at most the runtime thread-pool
                        // size, 3 threads to open the initial ones, no extra post-connect
                        // processor since the server set has it, and throw when the initial
                        // connections fail, which lands in the catch below.
                        connectionPool = new LDAPConnectionPool(serverSet, bindRequest, 3, runtime.getLdapThreadPoolSize(), 3, null, true, healthCheck);

                        // attempt to detect a defunct LDAP server
                        connectionPool.getRootDSE();

                        // set the max age for the connections, set by runtime configuration
                        final Duration connectionLifetime = runtime.getLdapConnectionLifetime();
                        if (connectionLifetime != null) {
                            connectionPool.setMaxConnectionAgeMillis(connectionLifetime.toMillis());
                        }

                        // create the authenticator and permission repository
                        authenticator = new LdapUserAuthenticator(baseDn.toString(), connectionPool, rwLock.readLock(), executor, metrics, this, runtime);
                        // Both helpers get this realm's read lock, so their tryLock fails while
                        // start or stop holds the write lock.
                        permissionRepository = new LdapPermissionRepository(connectionPool, rwLock.readLock(), executor, metrics, this, runtime);
                        // start this realm
                        started.set(true);

                    } catch (final LDAPException | TrustStoreException e) {
                        // A pool opened before the failure is closed, so the realm stays unstarted.
                        if (connectionPool != null) {
                            connectionPool.close();
                            connectionPool = null;
                        }
                        log.warn("Could not create ldap connection for realm \"{}\".", getName());
                        log.debug("Could not create ldap connection for realm \"{}\". Reason: {}. Original exception: ", getName(), e.getMessage(), e);
                    } finally {
                        lock.unlock();
                    }
                }, executor);
    }

    private @NotNull LDAPConnectionOptions createConnectionOptions() {
        final LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();
        connectionOptions.setResponseTimeoutMillis(runtime.getEseTimeout().toMillis());
        return connectionOptions;
    }

    /**
     * Only plain TLS needs its own socket factory; for any other setting null is returned and the
     * SDK uses the JVM default socket factory.
     */
    private @Nullable SocketFactory createSocketFactory() throws TrustStoreException {
        if (entity.getConfiguration().getTls() == LdapConfigurationEntity.TlsType.TLS) {
            return TrustStores.createSocketFactory(entity.getConfiguration().getTrustStore());
        }
        return null;
    }

    /**
     * StartTLS connects in plain text and upgrades each connection right after it opens, using an
     * SSL context from the same trust store.
     */
    private @Nullable PostConnectProcessor createPostConnectProcessor() throws TrustStoreException {
        if (entity.getConfiguration().getTls() == LdapConfigurationEntity.TlsType.START_TLS) {
            return new StartTLSPostConnectProcessor(TrustStores.createSslContext(entity.getConfiguration().getTrustStore()));
        }
        return null;
    }

    /**
     * Needs baseDn already set, so it runs only after start assigns it. Example: RDNs
     * "cn=admin,ou=svc" are split at each comma into two parts and passed with baseDn to
     * DistinguishedNames to form the bind DN.
     */
    private @NotNull BindRequest createBindRequest() {
        assert baseDn != null;
        final LdapSimpleBindEntity sbind = entity.getConfiguration().getSimpleBindEntity();
        final DN dn = DistinguishedNames.toDistinguishedName(sbind.getRdns().split(","), baseDn);
        return new SimpleBindRequest(dn, sbind.getUserPassword());
    }

    public @NotNull LdapUserAuthenticator getAuthenticator() {
        assert authenticator != null;
        return authenticator;
    }

    public @NotNull LdapPermissionRepository getPermissionRepository() {
        assert permissionRepository != null;
        return permissionRepository;
    }

    /**
     * Verifies the credentials with a bind on the connection pool. Returns false when the realm is
     * currently being started or stopped, is not running, or the bind fails.
     */
    public boolean verifyCredentials(final @NotNull String username, final @NotNull byte[] password) {
        // While start or stop holds the write lock, this fails at once and the method returns
        // false instead of blocking the caller.
        final boolean canRead = rwLock.readLock().tryLock();
        if (!canRead) {
            log.warn("Could not verify ${authentication-secret} against realm \"{}\", as realm was not accessible.", getName());
            return false;
        }

        try {
            if (connectionPool == null) {
                log.warn("Could not verify ${authentication-secret} against realm \"{}\", as realm is not running.", getName());
                return false;
            }

            final BindRequest bindRequest = new SimpleBindRequest(username, password);
            // bindAndRevertAuthentication binds a pooled connection as this user, then restores
            // the pool's own bind so the connection stays reusable; only a SUCCESS result counts
            // as valid.
            return connectionPool.bindAndRevertAuthentication(bindRequest).getResultCode() == ResultCode.SUCCESS;

        } catch (final @NotNull LDAPException e) {
            if (log.isDebugEnabled()) {
                log.debug("Could not verify ${authentication-secret} against realm \"{}\". Original exception: ",
                        getName(),
                        e.fillInStackTrace());
            }
        } finally {
            rwLock.readLock().unlock();
        }
        return false;
    }

    /**
     * Does nothing if no pool exists. Otherwise, under the write lock, it clears started first,
     * closes the pool and drops all runtime references, so readers that get the lock afterwards
     * find connectionPool null.
     */
    @Override
    public @NotNull CompletableFuture<Void> stop() {
        return CompletableFuture.runAsync(
                () -> {
                    final Lock wLock = rwLock.writeLock();
                    try {
                        wLock.lock();

                        // bail out when we never started this realm
                        if (connectionPool == null) {
                            return;
                        }

                        // stop this realm, from now on authentications will return false instead of reading from a
                        // half-erased data-structure.
                        started.set(false);

                        connectionPool.close();
                        authenticator = null;
                        permissionRepository = null;
                        baseDn = null;
                        connectionPool = null;
                    } finally {
                        wLock.unlock();
                    }
                },
                executor);
    }

    @Override
    public boolean isStarted() {
        return started.get();
    }

}
