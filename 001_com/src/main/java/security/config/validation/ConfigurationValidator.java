/*
 * Checks a loaded security extension configuration before it is used. Realms are inspected and
 * only produce warnings about insecure or unsupported settings. Pipelines are filtered in place:
 * validatePipeline checks each pipeline's authentication and authorization managers, its
 * preprocessors (through the injected PreprocessorValidator) and whether the managers suit that
 * pipeline kind, and any pipeline that fails is removed. After that, only the first control-center
 * or control-center-redirect pipeline is kept. validate returns the same configuration object, so
 * callers see the shortened pipeline list and any default preprocessor that was added.
 */
package security.config.validation;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.authentication.AllowAllAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.AuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.LdapAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.SqlAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.jwt.EnableIntrospectionEntity;
import com.hivemq.extensions.security.config.entity.authentication.jwt.JwtAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.oauth.OAuthAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.oauth.OAuthFlow;
import com.hivemq.extensions.security.config.entity.authorization.AllowAllAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.AuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.FileAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.LdapAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.SqlAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.SuitableForCC;
import com.hivemq.extensions.security.config.entity.preprocessor.PreprocessorEntity;
import com.hivemq.extensions.security.config.entity.preprocessor.plain.PlainPreprocessorEntity;
import com.hivemq.extensions.security.config.entity.realm.RealmEntity;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtConfiguration;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.oauth.OAuthConfigurationEntity;
import com.hivemq.extensions.security.config.entity.realm.oauth.OAuthRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.shared.IntrospectionEntity;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.tls.KeystoreEntity;
import com.hivemq.extensions.security.config.entity.realm.tls.TlsEntity;
import com.hivemq.extensions.security.config.entity.runtime.ControlCenterPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.ControlCenterRedirectPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.ListenerPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.PipelineEntity;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only state is the static logger and the injected preprocessor validator, so one instance can
 * serve every validation run.
 */
@Singleton
public class ConfigurationValidator {

    private static final @NotNull Logger log = LoggerFactory.getLogger(ConfigurationValidator.class);

    private final @NotNull PreprocessorValidator preprocessorValidator;

    /**
     * The preprocessor validator is used only for listener pipelines, on both their authentication
     * and authorization preprocessors.
     */
    @Inject
    public ConfigurationValidator(final @NotNull PreprocessorValidator preprocessorValidator) {
        this.preprocessorValidator = preprocessorValidator;
    }

    /**
     * Realm checks only log, so running them first only affects log order. The pipeline list
     * returned by getPipelines must be mutable, because validatePipelines removes entries from it;
     * an unmodifiable list would make removeIf throw UnsupportedOperationException.
     */
    public @NotNull SecurityExtensionConfiguration validate(final @NotNull SecurityExtensionConfiguration configuration) {
        validateRealms(configuration.getRealms());
        validatePipelines(configuration.getPipelines());
        return configuration;
    }

    /**
     * Dispatches on the realm subtype. JWT realms get JWKS and introspection scheme checks, OAuth
     * realms also get auth and token endpoint checks, and SQL realms with a TLS block get
     * database-specific TLS checks. Any other realm type passes without a message. Nothing is
     * removed here, so a questionable realm still reaches the pipelines that link it.
     */
    void validateRealms(final @NotNull List<RealmEntity> realms) {
        for (final RealmEntity realm : realms) {
            final String realmName = realm.getName();
            if (realm instanceof JwtRealmEntity) {
                final JwtRealmEntity jwtRealmEntity = (JwtRealmEntity) realm;
                validateJwksEndpoint(jwtRealmEntity.getConfiguration().getJwksEndpoint(), realmName);
                validateIntrospectionEndpoint(jwtRealmEntity.getConfiguration(), realmName);
            } else if (realm instanceof OAuthRealmEntity) {
                final OAuthConfigurationEntity configuration = ((OAuthRealmEntity) realm).getConfiguration();
                // validateJwksEndpoint calls getScheme on its argument directly, so a null
                // endpoint is reported here instead of being passed on.
                if (configuration.getJwksEndpoint() == null) {
                    log.warn("The jwks-endpoint for realm \"{}\" is configured to an invalid URI.", realmName);
                } else {
                    validateJwksEndpoint(configuration.getJwksEndpoint(), realmName);
                }
                // OAuthConfigurationEntity is accepted where a JwtConfiguration is expected, so
                // OAuth realms get the same introspection check as JWT realms.
                validateIntrospectionEndpoint(configuration, realmName);
                validateAuthEndpoint(configuration, realmName);
                validateTokenEndpoint(configuration, realmName);
            } else if (realm instanceof SqlRealmEntity) {
                final SqlRealmEntity sqlRealmEntity = (SqlRealmEntity) realm;
                final @Nullable TlsEntity tlsEntity = sqlRealmEntity.getConfiguration().getTlsEntity();
                // TLS checks run only when a TLS block is present. The switch covers the MySQL
                // family and the MSSQL family; any other database type falls through with no
                // check.
                if (tlsEntity != null) {
                    switch (sqlRealmEntity.getConfiguration().getDbType()) {
                        case MYSQL:
                        case AURORA_MYSQL:
                            validateMysqlTls(tlsEntity, realmName);
                            break;
                        case MSSQL:
                        case AZURE_SQL:
                            validateMssqlTls(tlsEntity, realmName);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs only when TLS is enabled and a keystore is configured. A mismatch between the keystore
     * and private key passwords produces a warning and nothing else; the entity is left unchanged
     * here.
     */
    private void validateMysqlTls(final @NotNull TlsEntity tlsEntity, final @NotNull String realmName) {
        if (tlsEntity.isEnabled()) {
            final KeystoreEntity keystoreEntity = tlsEntity.getKeyStore();
            if (keystoreEntity != null) {
                if (!keystoreEntity.getPassword().equals(keystoreEntity.getPrivateKeyPassword())) {
                    log.warn("The keystore password and private key password for the realm \"{}\" are not identical. " +
                                    "This is not supported for MySQL. Using the configured keystore password for both the keystore and the private key.",
                            realmName);
                }
            }
        }
    }

    /**
     * Each unsupported MSSQL option is checked independently, so one realm can produce up to four
     * warnings. None of them changes the TLS entity; they only describe how the settings will be
     * treated.
     */
    private void validateMssqlTls(final @NotNull TlsEntity tlsEntity, final @NotNull String realmName) {
        if (tlsEntity.isEnabled()) {
            if (!tlsEntity.verifyHostname()) {
                log.warn("Hostname verification was disabled for the realm \"{}\". " +
                        "This is not supported for MSSQL. Hostname verification is still active.", realmName);
            }
            if (tlsEntity.getKeyStore() != null) {
                log.warn("A keystore was configured for the realm \"{}\". Client certificate authentication is not " +
                        "supported by MSSQL. The keystore will be ignored.", realmName);
            }
            // An empty, null or single-entry protocol list passes. For example, protocols
            // [TLSv1.3, TLSv1.2] trigger the warning, and it names TLSv1.3 as the protocol used.
            if (tlsEntity.getProtocols() != null && tlsEntity.getProtocols().size() > 1) {
                log.warn("Multiple TLS protocols where configured the realm \"{}\". " +
                                "It is only allowed to configure exactly one TLS protocol for MSSQL. " +
                                "Using the first protocol in the list \"{}\".",
                        realmName,
                        tlsEntity.getProtocols().get(0));
            }
            // Both a null cipher suite list and an empty one pass without a warning.
            if (tlsEntity.getCipherSuites() != null && !tlsEntity.getCipherSuites().isEmpty()) {
                log.warn("Cipher suites where configured for the realm \"{}\". This is not supported for MSSQL. " +
                        "Using the default cipher suites.", realmName);
            }
        }
    }

    private void validateTokenEndpoint(final @NotNull OAuthConfigurationEntity configuration, final @NotNull String realmName) {
        final @Nullable URI tokenEndpoint = configuration.getTokenEndpoint();
        if (tokenEndpoint != null) {
            final String scheme = tokenEndpoint.getScheme();
            if (!"https".equals(scheme)) {
                log.warn("The token-endpoint \"{}\" for realm \"{}\" is configured to use an insecure \"{}\" connection.", tokenEndpoint, realmName, scheme);
            }
            if (configuration.getSimpleAuthEntity() == null) {
                log.warn("The realm \"{}\" is configured to use an token-endpoint but does not contain HTTP " +
                        "simple authentication parameters. This is usually required.", realmName);
            }
        }
    }

    /**
     * Same scheme check as the token endpoint, but an auth endpoint needs no simple-auth
     * parameters.
     */
    private void validateAuthEndpoint(final @NotNull OAuthConfigurationEntity configuration, final @NotNull String realmName) {
        final @Nullable URI authEndpoint = configuration.getAuthEndpoint();
        if (authEndpoint != null) {
            final String scheme = authEndpoint.getScheme();
            if (!"https".equals(scheme)) {
                log.warn("The auth-endpoint \"{}\" for realm \"{}\" is configured to use an insecure \"{}\" connection.", authEndpoint, realmName, scheme);
            }
        }
    }

    /**
     * Runs only when both the introspection entity and its URI are set. A realm with an
     * introspection block but no URI passes silently here; the managers that enable introspection
     * report that case instead.
     */
    private void validateIntrospectionEndpoint(final @NotNull JwtConfiguration configuration, final @NotNull String realmName) {
        final @Nullable IntrospectionEntity introspectionEntity = configuration.getIntrospectionEntity();
        if (introspectionEntity != null) {
            if (introspectionEntity.getUri() != null) {
                final URI uri = introspectionEntity.getUri();
                final String scheme = uri.getScheme();
                if (!"https".equals(scheme)) {
                    log.warn("The introspection-endpoint \"{}\" for realm \"{}\" is configured to use an insecure \"{}\" connection.", uri, realmName, scheme);
                }
                if (configuration.getSimpleAuthEntity() == null) {
                    log.warn("The realm \"{}\" is configured to use introspection but does not contain HTTP " +
                            "simple authentication parameters. This is usually required.", realmName);
                }
            }
        }
    }

    /**
     * Only logs; a non-https JWKS endpoint is still accepted.
     */
    private void validateJwksEndpoint(final @NotNull URI jwksEndpoint, final @NotNull String realmName) {
        final String scheme = jwksEndpoint.getScheme();
        if (!"https".equals(scheme)) {
            log.warn("The jwks-endpoint \"{}\" for realm \"{}\" is configured to use an insecure \"{}\" connection.", jwksEndpoint, realmName, scheme);
        }
    }

    /**
     * Filtering comes first, so the one-control-center rule below counts only valid pipelines.
     * Example: [listener A, control-center B (invalid), redirect C, control-center D] leaves [A,
     * C]. B is dropped by validatePipeline, C is the first remaining control-center kind, and D is
     * removed with a warning.
     */
    void validatePipelines(final @NotNull List<PipelineEntity> pipelines) {
        // removeIf calls validatePipeline once per pipeline; as a side effect, that call may add
        // the default preprocessor to a listener pipeline.
        pipelines.removeIf(pipeline -> !validatePipeline(pipeline));
        boolean ccFound = false;
        // An explicit Iterator is needed so entries can be removed during the loop; calling
        // list.remove inside a for-each would throw ConcurrentModificationException.
        for (final Iterator<PipelineEntity> iterator = pipelines.iterator(); iterator.hasNext(); ) {
            final PipelineEntity pipeline = iterator.next();
            final boolean isCc = pipeline instanceof ControlCenterPipelineEntity;
            // Testing redirect only when the pipeline is not a plain control-center pipeline keeps
            // the two flags exclusive, so the label chosen for the log line is unambiguous.
            final boolean isCcRedirect = !isCc && (pipeline instanceof ControlCenterRedirectPipelineEntity);
            if (isCc || isCcRedirect) {
                // One flag is shared by both kinds, so a control-center pipeline and a redirect
                // pipeline also exclude each other; whichever comes first in list order wins.
                if (ccFound) {
                    iterator.remove();
                    final String pipelineType = isCc ? "control-center-pipeline" : "control-center-redirect-pipeline";
                    log.warn("Additional configuration of {} found. This is not valid and disables the additional pipeline with name \"{}\".", pipelineType, pipeline.getName());
                } else {
                    ccFound = true;
                }
            }
        }
    }

    /**
     * Collects the result in pipelineValid instead of returning early, so one pass logs every
     * problem with the pipeline. A null manager fails twice: once in the null check and once in
     * its manager validator, which returns false for null. The type-specific rules then judge the
     * manager kinds against the pipeline kind.
     */
    boolean validatePipeline(final @NotNull PipelineEntity pipelineEntity) {
        boolean pipelineValid = true;
        if (pipelineEntity.getAuthenticationManager() == null) {
            log.warn("Could not validate configuration of pipeline with name \"{}\". " +
                    "No authentication-manager is configured. Pipeline is disabled.", pipelineEntity.getName());
            pipelineValid = false;
        }
        if (pipelineEntity.getAuthorizationManager() == null) {
            log.warn("Could not validate configuration of pipeline with name \"{}\". " +
                    "No authorization-manager is configured. Pipeline is disabled.", pipelineEntity.getName());
            pipelineValid = false;
        }
        //We want to validate all, even if there's already an invalid one.
        pipelineValid &= validateAuthenticationManager(pipelineEntity.getAuthenticationManager());
        pipelineValid &= validateAuthorizationManager(pipelineEntity.getAuthorizationManager());

        if (pipelineEntity instanceof ListenerPipelineEntity) {
            final ListenerPipelineEntity listenerPipeline = (ListenerPipelineEntity) pipelineEntity;
            final List<PreprocessorEntity> authenticationPreprocessors = listenerPipeline.getAuthenticationPreprocessors();

            // An empty authentication preprocessor list is filled with the plain default. This
            // changes the entity, so the default is validated in the next loop and stays in the
            // pipeline afterwards. Authorization preprocessors get no default.
            if (authenticationPreprocessors.isEmpty()) {
                authenticationPreprocessors.add(PlainPreprocessorEntity.getDefaultPreprocessor());
            }

            for (final PreprocessorEntity preprocessorEntity : authenticationPreprocessors) {
                pipelineValid &= preprocessorValidator.validate(preprocessorEntity);
            }

            for (final PreprocessorEntity preprocessorEntity : listenerPipeline.getAuthorizationPreprocessors()) {
                pipelineValid &= preprocessorValidator.validate(preprocessorEntity);
            }

            // An OAuth manager can pass validateAuthenticationManager and still be rejected here,
            // because listener pipelines do not accept it.
            if (pipelineEntity.getAuthenticationManager() instanceof OAuthAuthenticationManagerEntity) {
                log.warn("The oauth-authentication-manager is not a valid authentication manager for an MQTT " +
                        "listener-pipeline. Please use a jwt-authentication-manager instead. " +
                        "This disables the containing pipeline.");
                pipelineValid = false;
            }

            // Listener pipelines also get one error-level summary naming the listener, on top of
            // the individual warnings.
            if (!pipelineValid) {
                log.error("Could not validate configuration of pipeline with name \"{}\" for listener \"{}\". Pipeline is disabled.", listenerPipeline.getName(), listenerPipeline.getListener());
            }
        } else if (pipelineEntity instanceof ControlCenterPipelineEntity) {
            // Null managers also fail this instanceof test, so a missing manager in a
            // control-center pipeline gets both the "not configured" and the "incompatible"
            // warnings.
            if (!(pipelineEntity.getAuthenticationManager() instanceof SuitableForCC)) {
                log.warn("The control-center-pipeline with name \"{}\" has an incompatible authentication-manager. Pipeline is disabled.", pipelineEntity.getName());
                pipelineValid = false;
            }
            if (!(pipelineEntity.getAuthorizationManager() instanceof SuitableForCC)) {
                log.warn("The control-center-pipeline with name \"{}\" has an incompatible authorization-manager. Pipeline is disabled.", pipelineEntity.getName());
                pipelineValid = false;
            }

            // This rejects an OAuth manager for control-center pipelines even if it passed the
            // SuitableForCC test above.
            if (pipelineEntity.getAuthenticationManager() instanceof OAuthAuthenticationManagerEntity) {
                log.warn("The oauth-authentication-manager is not a valid authentication manager for a " +
                        "control-center-pipeline. Please use a control-center-redirect-pipeline instead. " +
                        "This disables the containing pipeline.");
                pipelineValid = false;
            }
        } else if (pipelineEntity instanceof ControlCenterRedirectPipelineEntity) {

            // A redirect pipeline needs an OAuth authentication manager specifically, while its
            // authorization manager follows the same SuitableForCC rule as a control-center
            // pipeline.
            if (!(pipelineEntity.getAuthenticationManager() instanceof OAuthAuthenticationManagerEntity)) {
                log.warn("The control-center-redirect-pipeline with name \"{}\" has an incompatible authentication-manager. Pipeline is disabled.", pipelineEntity.getName());
                pipelineValid = false;
            }
            if (!(pipelineEntity.getAuthorizationManager() instanceof SuitableForCC)) {
                log.warn("The control-center-redirect-pipeline with name \"{}\" has an incompatible authorization-manager. Pipeline is disabled.", pipelineEntity.getName());
                pipelineValid = false;
            }
        }
        return pipelineValid;
    }

    /**
     * SQL, LDAP and file managers are valid only when a realm is linked; if neither key flag is
     * set they log a warning but still count as valid. Allow-all is always valid. Null or any
     * other type returns false without logging, leaving the message to the caller's null check.
     */
    private boolean validateAuthorizationManager(final @Nullable AuthorizationManagerEntity anAuthorizationManager) {
        if (anAuthorizationManager instanceof SqlAuthorizationManagerEntity) {
            final SqlAuthorizationManagerEntity sqlAuthorizationManagerEntity = (SqlAuthorizationManagerEntity) anAuthorizationManager;
            if (sqlAuthorizationManagerEntity.getRealmEntity() == null) {
                log.warn("Could not find realm for sql-authorization-manager \"{}\". Is the right realm type linked? This disables the containing pipeline.", anAuthorizationManager.getName());
                return false;
            }
            // With both flags false the manager is still valid; the warning only says that no
            // permissions will be loaded.
            if (!sqlAuthorizationManagerEntity.isUseKey() && !sqlAuthorizationManagerEntity.isUseRoleKey()) {
                log.warn("Neither \"use-authorization-key\" nor \"use-authorization-role-key\" is " +
                                "configured for sql-authorization-manager \"{}\". " +
                                "This will lead to clients or users without permissions.",
                        anAuthorizationManager.getName());
            }
            return true;
        } else if (anAuthorizationManager instanceof AllowAllAuthorizationManagerEntity) {
            return true;
        } else if (anAuthorizationManager instanceof LdapAuthorizationManagerEntity) {
            final LdapAuthorizationManagerEntity ldapAuthorizationManagerEntity = (LdapAuthorizationManagerEntity) anAuthorizationManager;
            if (ldapAuthorizationManagerEntity.getRealmEntity() == null) {
                log.warn("Could not find realm for ldap-authorization-manager \"{}\". Is the right realm type linked? This disables the containing pipeline.", anAuthorizationManager.getName());
                return false;
            }
            if (!ldapAuthorizationManagerEntity.isUseKey() && !ldapAuthorizationManagerEntity.isUseRoleKey()) {
                log.warn("Neither \"use-authorization-key\" nor \"use-authorization-role-key\" is " +
                                "configured for ldap-authorization-manager \"{}\". " +
                                "This will lead to clients or users without permissions.",
                        anAuthorizationManager.getName());
            }
            return true;
        } else if (anAuthorizationManager instanceof FileAuthorizationManagerEntity) {
            final FileAuthorizationManagerEntity fileAuthorizationManagerEntity = (FileAuthorizationManagerEntity) anAuthorizationManager;
            if (fileAuthorizationManagerEntity.getRealmEntity() == null) {
                log.warn("Could not find realm for file-authorization-manager \"{}\". Is the right realm type linked? This disables the containing pipeline.", anAuthorizationManager.getName());
                return false;
            }
            if (!fileAuthorizationManagerEntity.isUseKey() && !fileAuthorizationManagerEntity.isUseRoleKey()) {
                log.warn("Neither \"use-authorization-key\" nor \"use-authorization-role-key\" is " +
                                "configured for file-authorization-manager \"{}\". " +
                                "This will lead to clients or users without permissions.",
                        anAuthorizationManager.getName());
            }
            return true;
        } else {
            // Reached for null and for any type not listed above; no warning is logged here.
            return false;
        }
    }

    /**
     * Every branch first requires a linked realm, except allow-all. JWT and OAuth managers also
     * get introspection and sampling-rate checks that only warn. OAuth managers must use the
     * authorization-code flow with a complete realm, and any gap makes them invalid.
     */
    private boolean validateAuthenticationManager(final @Nullable AuthenticationManagerEntity anAuthenticationManager) {

        if (anAuthenticationManager instanceof SqlAuthenticationManagerEntity) {
            final SqlAuthenticationManagerEntity sqlAuthenticationManagerEntity = (SqlAuthenticationManagerEntity) anAuthenticationManager;
            if (sqlAuthenticationManagerEntity.getRealmEntity() == null) {
                log.warn("Could not find realm for sql-authentication-manager \"{}\". Is the right realm type linked? This disables the containing pipeline.", anAuthenticationManager.getName());
                return false;
            }
            return true;

        } else if (anAuthenticationManager instanceof JwtAuthenticationManagerEntity) {
            final JwtAuthenticationManagerEntity jwtAuthenticationManagerEntity = ((JwtAuthenticationManagerEntity) anAuthenticationManager);
            final JwtRealmEntity jwtRealmEntity = jwtAuthenticationManagerEntity.getRealmEntity();
            if (jwtRealmEntity == null) {
                log.warn("Could not find realm for jwt-authentication-manager \"{}\". Is the right realm type linked? This disables the containing pipeline.", anAuthenticationManager.getName());
                return false;
            }
            final EnableIntrospectionEntity enableIntrospectionEntity =
                    jwtAuthenticationManagerEntity.getValidation().getIntrospection();
            // When introspection is enabled but the realm has no introspection URI, this only
            // warns; the manager still counts as valid.
            if (enableIntrospectionEntity.get() && jwtRealmEntity.getConfiguration().getIntrospectionEntity().getUri() == null) {
                log.warn("Introspection is enabled for jwt-authentication-manager \"{}\", " +
                        "but its realm \"{}\" has no introspection endpoint specified.", anAuthenticationManager.getName(), jwtRealmEntity.getName());
            }
            // Only warns, for example for 1.5 or -0.2. The value is not clamped here, despite the
            // wording of the message.
            if (enableIntrospectionEntity.getPercentage() < 0 || enableIntrospectionEntity.getPercentage() > 1) {
                log.warn("Introspection sampling rate for jwt-authentication-manager \"{}\" is not in range [0..1]. " +
                        "Rate will be truncated.", anAuthenticationManager.getName());
            }
            return true;

        } else if (anAuthenticationManager instanceof LdapAuthenticationManagerEntity) {
            if (((LdapAuthenticationManagerEntity) anAuthenticationManager).getRealmEntity() == null) {
                log.warn("Could not find realm for ldap-authentication-manager {}. Is the right realm type linked? This disables the containing pipeline.", anAuthenticationManager.getName());
                return false;
            }
            return true;

        } else if (anAuthenticationManager instanceof OAuthAuthenticationManagerEntity) {
            final OAuthAuthenticationManagerEntity oAuthAuthenticationManagerEntity = ((OAuthAuthenticationManagerEntity) anAuthenticationManager);
            final OAuthRealmEntity oAuthRealmEntity = oAuthAuthenticationManagerEntity.getRealmEntity();

            if (oAuthRealmEntity == null) {
                log.warn("Could not find realm for oauth-authentication-manager \"{}\". Is the right realm type linked? This disables the containing pipeline.", anAuthenticationManager.getName());
                return false;
            }

            final EnableIntrospectionEntity enableIntrospectionEntity =
                    oAuthAuthenticationManagerEntity.getValidation().getIntrospection();
            if (enableIntrospectionEntity.get() && oAuthRealmEntity.getConfiguration().getIntrospectionEntity().getUri() == null) {
                log.warn("Introspection is enabled for oauth-authentication-manager \"{}\", " +
                        "but its realm \"{}\" has no introspection endpoint specified.", anAuthenticationManager.getName(), oAuthRealmEntity.getName());
            }
            // Same sampling-rate range check as for JWT managers: a warning only.
            if (enableIntrospectionEntity.getPercentage() < 0 || enableIntrospectionEntity.getPercentage() > 1) {
                log.warn("Introspection sampling rate for oauth-authentication-manager \"{}\" is not in range [0..1]. " +
                        "Rate will be truncated.", anAuthenticationManager.getName());
            }

            // Only the authorization-code flow is accepted. Its four realm requirements are
            // checked in order, and the first one missing ends validation, so a realm missing both
            // the auth and token endpoints reports only the auth endpoint.
            if (oAuthAuthenticationManagerEntity.getFlow() == OAuthFlow.AUTHORIZATION_CODE) {

                if (oAuthRealmEntity.getConfiguration().getAuthEndpoint() == null) {
                    log.warn("No auth-endpoint defined in oauth-realm \"{}\" for authorization-code flow " +
                                    "of oauth-authentication-manager \"{}\". This disables the containing pipeline.",
                            oAuthRealmEntity.getName(), anAuthenticationManager.getName());
                    return false;
                }
                if (oAuthRealmEntity.getConfiguration().getTokenEndpoint() == null) {
                    log.warn("No token-endpoint defined in oauth-realm \"{}\" for authorization-code flow " +
                                    "of oauth-authentication-manager \"{}\". This disables the containing pipeline.",
                            oAuthRealmEntity.getName(), anAuthenticationManager.getName());
                    return false;
                }
                if (oAuthRealmEntity.getConfiguration().getCallbackUri() == null) {
                    log.warn("No callback-uri defined in oauth-realm \"{}\" for authorization-code flow " +
                                    "of oauth-authentication-manager \"{}\". This disables the containing pipeline.",
                            oAuthRealmEntity.getName(), anAuthenticationManager.getName());
                    return false;
                }
                if (oAuthRealmEntity.getConfiguration().getSimpleAuthEntity() == null) {
                    log.warn("No simple authentication defined in oauth-realm \"{}\" for authorization-code flow " +
                                    "of oauth-authentication-manager \"{}\". This disables the containing pipeline.",
                            oAuthRealmEntity.getName(), anAuthenticationManager.getName());
                    return false;
                }
            } else {
                log.warn("Unsupported OAuth flow {} defined in oauth-authentication-manager \"{}\". " +
                                "This disables the containing pipeline.",
                        oAuthAuthenticationManagerEntity.getFlow(),
                        oAuthAuthenticationManagerEntity.getName());
                return false;
            }
            return true;

        } else if (anAuthenticationManager instanceof AllowAllAuthenticationManagerEntity) {
            return true;
        }
        // Null and unrecognized authentication manager types end here and are rejected without a
        // message of their own.
        return false;
    }
}
