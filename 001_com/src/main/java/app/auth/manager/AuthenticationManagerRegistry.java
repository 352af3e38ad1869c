/*
 * Builds one authentication manager per configured pipeline and hands them out by pipeline name.
 * createManagers walks the pipelines, picks the concrete manager from the type of each pipeline's
 * authentication entity, resolves the named realm through the realm registry, and wires in the
 * shared collaborators held as fields. The managers map is the only mutable state; createManagers
 * must run before getManager or getTypedManager, or those lookups fail. All construction happens
 * synchronously inside createManagers, so the future it returns is already complete.
 */
package app.auth.manager;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.authentication.AllowAllAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.LdapAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.SqlAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.jwt.JwtAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.oauth.OAuthAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.runtime.PipelineEntity;
import com.hivemq.extensions.security.crypto.CryptoService;
import com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirer;

import allow.AllowAllAuthenticationManager;
import app.auth.spi.ClaimTarget;
import app.auth.spi.SecretSource;
import auth.AbstractAuthContext;
import client.ClientSettings;
import jwt.JwtAuthenticationManager;
import realm.jwt.JwtRealm;
import ldap.LdapAuthenticationManager;
import ldap.LdapRealm;
import oauth.OAuthAuthenticationManager;
import oauth.realm.OAuthRealmService;
import realm.RealmManager;
import sql.SqlAuthenticationManager;
import realm.sql.SqlRealm;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class to manage {@link AuthenticationManager}s.
 * <p>
 * This manager is responsible for creating the managers in the desired way
 * from the list of {@link PipelineEntity}s
 * and store them under their pipeline name.
 */
@Singleton
public class AuthenticationManagerRegistry {

    /**
     * Pipeline name to manager; a second pipeline with the same name replaces the earlier entry.
     */
    @NotNull
    private final ConcurrentHashMap<String, AuthenticationManager<?>> managers;

    /**
     * Source of realms, looked up by the realm entity's name and then cast to the concrete realm
     * type each manager expects.
     */
    @NotNull
    private final RealmManager realmRegistry;
    @NotNull
    private final CryptoService cryptoProvider;
    @NotNull
    private final ExecutorService executor;
    /**
     * Shared by the JWT and OAuth managers only.
     */
    @NotNull
    private final ClientSettings jwtParser;
    /**
     * Passed only to the JWT manager, which uses it to set connection expiry.
     */
    @NotNull
    private final AuthenticationExpirer connectionExpirer;
    @NotNull
    private final ObjectMapper objectMapper;
    @NotNull
    private final MetricRegistry metricRegistry;

    @Inject
    AuthenticationManagerRegistry(
            @NotNull final RealmManager realmRegistry,
            @NotNull final CryptoService cryptoProvider,
            @NotNull final ExecutorService executor,
            @NotNull final ClientSettings jwtParser,
            @NotNull final AuthenticationExpirer connectionExpirer,
            @NotNull final ObjectMapper objectMapper,
            @NotNull final MetricRegistry metricRegistry) {

        this.managers = new ConcurrentHashMap<>();
        this.realmRegistry = realmRegistry;
        this.cryptoProvider = cryptoProvider;
        this.executor = executor;
        this.jwtParser = jwtParser;
        this.connectionExpirer = connectionExpirer;
        this.objectMapper = objectMapper;
        this.metricRegistry = metricRegistry;
    }

    /**
     * Return the manager defined by the pipeline.
     * <p>
     * The return value is just a wildcard of {@link AuthenticationManager}.
     * It may be casted to a typed wrapper.
     *
     * @param pipeline Name of the pipeline.
     * @return The manager which was registered to authenticate this pipeline.
     */
    @NotNull
    @SuppressWarnings("unchecked")
    public <V extends AbstractAuthContext & SecretSource & ClaimTarget> AuthenticationManager<V> getManager(
            @NotNull final String pipeline) {

        // The generic type V is chosen by the caller; nothing here checks that the stored manager
        // actually handles V.
        final var manager = this.managers.get(pipeline);

        // An unregistered pipeline name makes checkNotNull throw a NullPointerException with this
        // message, rather than the method returning null.
        Preconditions.checkNotNull(manager, "Only registered AuthenticationManagers can be accessed.");
        return (AuthenticationManager<V>) manager;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    public <V extends AbstractAuthContext & SecretSource & ClaimTarget> OAuthManager<V> getTypedManager(
            @NotNull final String pipeline) {

        final var manager = this.managers.get(pipeline);
        Preconditions.checkNotNull(manager, "Only registered AuthenticationManagers can be accessed.");
        // Unchecked cast; a manager of another class registered under this name fails with
        // ClassCastException here or at the caller's assignment.
        return (OAuthManager<V>) manager;
    }

    @NotNull
    public CompletableFuture<Void> createManagers(@NotNull final SecurityExtensionConfiguration config) {
        // Pipelines are processed in configuration order.
        for (final var pipeline : config.getPipelines()) {
            final var authManager = pipeline.getAuthenticationManager();

            // Type safe managers
            final AuthenticationManager<?> manager;
            // The instanceof chain decides the manager kind; SQL needs the crypto service and
            // executor, JWT the validation settings, expirer and metrics, LDAP the whole entity
            // plus executor.
            if (authManager instanceof SqlAuthenticationManagerEntity) {
                final var sqlEntity = (SqlAuthenticationManagerEntity) authManager;
                // The realm cast in the next line throws ClassCastException if the named realm is
                // not an SQL realm.
                final var realm = realmRegistry.getRealm(sqlEntity.getRealmEntity().getName());
                manager = new SqlAuthenticationManager<>((SqlRealm) realm, cryptoProvider, executor);

            } else if (authManager instanceof JwtAuthenticationManagerEntity) {
                final var jwtEntity = (JwtAuthenticationManagerEntity) authManager;
                final var realm = realmRegistry.getRealm(jwtEntity.getRealmEntity().getName());
                manager = new JwtAuthenticationManager<>(
                        (JwtRealm) realm,
                        jwtEntity.getValidation(),
                        jwtParser,
                        connectionExpirer,
                        objectMapper,
                        metricRegistry);

            } else if (authManager instanceof LdapAuthenticationManagerEntity) {
                final var ldapEntity = (LdapAuthenticationManagerEntity) authManager;
                final var realm = realmRegistry.getRealm(ldapEntity.getRealmEntity().getName());
                manager = new LdapAuthenticationManager<>(ldapEntity, (LdapRealm) realm, metricRegistry, executor);

            } else if (authManager instanceof OAuthAuthenticationManagerEntity) {
                final var oAuthEntity = (OAuthAuthenticationManagerEntity) authManager;
                // The realm is cast before construction, so a realm of the wrong kind fails here;
                // OAuth also takes the flow, validation and scopes from its entity.
                final var realm = (OAuthRealmService) realmRegistry.getRealm(oAuthEntity.getRealmEntity().getName());
                manager = new OAuthAuthenticationManager<>(
                        realm,
                        oAuthEntity.getFlow(),
                        oAuthEntity.getValidation(),
                        oAuthEntity.getScopes(),
                        jwtParser,
                        objectMapper,
                        metricRegistry);

            } else if (authManager instanceof AllowAllAuthenticationManagerEntity) {
                // Needs no realm or collaborators.
                manager = new AllowAllAuthenticationManager<>();

            } else {
                assert false;
                manager = null;
            }

            // Registered under the pipeline name for later lookup by getManager.
            managers.put(pipeline.getName(), manager);
        }

        // Returned already completed, since every manager was built synchronously above.
        return CompletableFuture.completedFuture(null);
    }


}
