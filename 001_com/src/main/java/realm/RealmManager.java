/*
 * Builds one realm object for each configured realm entity, records which realm names each
 * pipeline's authentication and authorization managers refer to, and starts and stops all realms
 * together. startAll fills both maps and must run before getRealm or getPipelineRealms return
 * anything useful. stopAll empties the maps again. The two concurrent maps, one keyed by realm
 * name and one by pipeline name, are the state these methods share, so lookups from other threads
 * see entries as they are added.
 */
package realm;

import app.sqlrealm.SqlRealmClassLoader;

import filerealm.AuthFileParserFactory;
import filerealm.AuthFileWatcherFactory;
import filerealm.FileRealm;

import ldap.LdapRealm;

import oauth.realm.OAuthRealmService;

import realm.jwt.JwtRealm;

import realm.sql.SqlRealm;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.authentication.AuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.LdapAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.SqlAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.jwt.JwtAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.oauth.OAuthAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.AuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.SqlAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.realm.RealmEntity;
import com.hivemq.extensions.security.config.entity.realm.file.FileRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.oauth.OAuthRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlRealmEntity;
import com.hivemq.extensions.security.config.entity.runtime.PipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import security.config.ConfigurationException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class RealmManager {
    private final @NotNull SecurityExtensionConfiguration configuration;
    private final @NotNull MetricRegistry metricRegistry;
    private final @NotNull ExecutorService executor;
    private final @NotNull SqlRealmClassLoader classLoader;
    private final @NotNull RuntimeEntity runtimeEntity;
    /**
     * Maps realm name to realm instance. If two configured realms share a name, the later one
     * replaces the earlier in createRealms.
     */
    private final @NotNull ConcurrentHashMap<@NotNull String, @NotNull Realm> realms;
    /**
     * Maps pipeline name to the set of realm names its managers use. The sets are concurrent, so
     * they can be read while they are being filled.
     */
    private final @NotNull ConcurrentHashMap<@NotNull String, @NotNull Set<@NotNull String>> pipelineRealms;
    private final @NotNull File extensionHome;

    /**
     * Only stores the dependencies. No realm is created until startAll runs.
     */
    @Inject
    public RealmManager(
            final @NotNull SecurityExtensionConfiguration configuration,
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull ExecutorService executor,
            final @NotNull SqlRealmClassLoader classLoader,
            final @NotNull RuntimeEntity runtimeEntity,
            final @Named("extension-home") @NotNull File extensionHome
    ) {
        this.configuration = configuration;
        this.metricRegistry = metricRegistry;
        this.executor = executor;
        this.classLoader = classLoader;
        this.runtimeEntity = runtimeEntity;
        this.extensionHome = extensionHome;
        realms = new ConcurrentHashMap<>();
        pipelineRealms = new ConcurrentHashMap<>();
    }

    /**
     * Creates the realms, maps the pipelines, then starts every realm and blocks until all start
     * futures finish. If any start future completes exceptionally, join throws a
     * CompletionException and the started check below is never reached.
     */
    public void startAll() {
        createRealms();
        mapPipelinesToRealms();
        final List<CompletableFuture<Void>> startFutures = new ArrayList<>();
        for (final Realm realm : realms.values()) {
            startFutures.add(realm.start());
        }
        CompletableFuture.allOf(startFutures.toArray(new CompletableFuture[0])).join();
        /*
         * 尽管没有任何安全领域可以视为关键，但我们确实需要找出至少已开始的任何单个安全领域。
         */
        boolean anyStarted = false;
        // Example: with realms A, B and C where only B reports isStarted, anyStarted ends true and
        // nothing is thrown. The check fails only when every realm reports false.
        for (final Realm realm : realms.values()) {
            anyStarted |= realm.isStarted();
        }
        // An empty realm list never throws, because there is no realm that could have failed to
        // start.
        if (!realms.isEmpty() && !anyStarted) {
            throw new ConfigurationException("No realm could be started");
        }
    }

    /**
     * 遍历所有 pipeline 的身份验证和授权管理器，然后将其 realm 名称加入 pipelineRealms 成员中
     */
    private void mapPipelinesToRealms() {
        // Every pipeline gets an entry, even one whose managers use no realm, so getPipelineRealms
        // returns an empty live set for it. Two pipelines with the same name share one set.
        for (final PipelineEntity pipelineEntity : configuration.getPipelines()) {
            final AuthenticationManagerEntity authNManagerEntity = pipelineEntity.getAuthenticationManager();
            pipelineRealms.computeIfAbsent(pipelineEntity.getName(), k -> Sets.newConcurrentHashSet());
            // Only SQL, JWT, LDAP and OAuth authentication managers add a realm name; any other
            // manager type adds nothing. Names come from the configuration and are not checked
            // against the realms map, so getRealm can still fail for them.
            if (authNManagerEntity instanceof SqlAuthenticationManagerEntity)
                pipelineRealms.get(pipelineEntity.getName()).add(((SqlAuthenticationManagerEntity) authNManagerEntity).getRealmEntity().getName());
            else if (authNManagerEntity instanceof JwtAuthenticationManagerEntity)
                pipelineRealms.get(pipelineEntity.getName()).add(((JwtAuthenticationManagerEntity) authNManagerEntity).getRealmEntity().getName());
            else if (authNManagerEntity instanceof LdapAuthenticationManagerEntity)
                pipelineRealms.get(pipelineEntity.getName()).add(((LdapAuthenticationManagerEntity) authNManagerEntity).getRealmEntity().getName());
            else if (authNManagerEntity instanceof OAuthAuthenticationManagerEntity)
                pipelineRealms.get(pipelineEntity.getName()).add(((OAuthAuthenticationManagerEntity) authNManagerEntity).getRealmEntity().getName());

            final AuthorizationManagerEntity authZManagerEntity = pipelineEntity.getAuthorizationManager();
            // Only an SQL authorization manager contributes a realm here. Its name joins the same
            // set, so a name already added by authentication is kept once.
            if (authZManagerEntity instanceof SqlAuthorizationManagerEntity)
                pipelineRealms.get(pipelineEntity.getName()).add(((SqlAuthorizationManagerEntity) authZManagerEntity).getRealmEntity().getName());
        }
    }

    /**
     * 创建所有realm
     */
    private void createRealms() {
        // Dispatches on the concrete entity class. FileRealm also receives the extension home
        // directory and new watcher and parser factories.
        for (final RealmEntity realmEntity : configuration.getRealms()) {
            final Realm realm;
            if (realmEntity instanceof SqlRealmEntity)
                realm = new SqlRealm((SqlRealmEntity) realmEntity, metricRegistry, executor, classLoader, runtimeEntity);
            else if (realmEntity instanceof JwtRealmEntity)
                realm = new JwtRealm((JwtRealmEntity) realmEntity, metricRegistry, runtimeEntity, executor);
            else if (realmEntity instanceof LdapRealmEntity)
                realm = new LdapRealm((LdapRealmEntity) realmEntity, runtimeEntity, executor, metricRegistry);
            else if (realmEntity instanceof FileRealmEntity)
                realm = new FileRealm((FileRealmEntity) realmEntity, metricRegistry, executor, extensionHome, new AuthFileWatcherFactory(), new AuthFileParserFactory());
            else if (realmEntity instanceof OAuthRealmEntity)
                realm = new OAuthRealmService((OAuthRealmEntity) realmEntity, metricRegistry, runtimeEntity, executor);
            else realm = null;
            // An entity of any other type leaves realm null. checkNotNull then throws a
            // NullPointerException, which aborts startAll before any realm is started.
            Preconditions.checkNotNull(realm, "An unsupported realm type was configured.");
            realms.put(realmEntity.getName(), realm);
        }
    }

    /**
     * Requests every stop first, clears both maps, then waits. Once this returns, getRealm fails
     * for every name until startAll runs again.
     */
    public void stopAll() {
        final List<CompletableFuture<Void>> stopFutures = new ArrayList<>();
        for (final Realm realm : realms.values()) {
            stopFutures.add(realm.stop());
        }
        final CompletableFuture<Void> allStopped = CompletableFuture.allOf(stopFutures.toArray(new CompletableFuture[0]));
        // Clearing happens before the join, so the maps are already empty while realms are still
        // shutting down. They are also empty if a stop fails and join throws.
        realms.clear();
        pipelineRealms.clear();
        allStopped.join();
    }

    /**
     * @param realmName the name of the realm whose realm instance is requested
     * @return the requested realm instance
     */
    public @NotNull Realm getRealm(final @NotNull String realmName) {
        // Throws a NullPointerException naming the realm when nothing is registered, for example
        // before startAll or after stopAll.
        final Realm realm = realms.get(realmName);
        Preconditions.checkNotNull(realm, "No realm registered for key " + realmName);
        return realm;
    }

    public @NotNull Set<@NotNull String> getPipelineRealms(final @NotNull String pipelineName) {
        // An unknown pipeline yields an immutable empty set. A known pipeline returns the live
        // concurrent set, not a copy.
        return pipelineRealms.getOrDefault(pipelineName, ImmutableSet.of());
    }
}
