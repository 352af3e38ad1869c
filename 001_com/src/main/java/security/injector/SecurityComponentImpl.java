/*
 * Assembles the security object graph from a single ExtensionModule. Builder requires the module
 * and hands it to the private constructor, which runs initialize() once to store a provider for
 * every dependency. Most providers are wrapped in DoubleCheck, so nothing is built until the first
 * get(), and that first result is cached and reused. The four accessor methods then pull from
 * these providers, so configuration loading, realm setup and the rest happen lazily on first
 * access and are shared by every accessor.
 */
package security.injector;

import accesslog.AccessLogger;
import accesslog.AccessLoggerFactory;

import auth.TopicPermissionCreator;
import auth.TopicPermissionCreatorFactory;

import authentication.AuthenticatorFactory;
import authentication.AuthenticatorFactoryCreator;
import authentication.ListenerProvider;
import authentication.ListenerProviderFactory;

import client.ClientSettings;
import client.ClientSettingsFactory;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.extension.sdk.api.services.builder.TopicPermissionBuilder;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.session.ClientService;
import com.hivemq.extensions.security.SecurityAuthenticatorProvider;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.hivemq.extensions.security.crypto.CryptoService;
import com.hivemq.extensions.security.crypto.CryptoServiceFactory;
import com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirer;
import com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirerFactory;

import security.config.ConfigurationLoader;
import security.config.ConfigurationLoader_Factory;
import security.config.ConfigurationParser_Factory;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

import app.auth.manager.AuthenticationManagerRegistry;
import app.auth.manager.AuthenticationManagerRegistryFactory;

import modules.SecurityModule;
import modules.SecurityModuleFactory;
import modules.SecurityModuleSupport;
import modules.SecurityModuleSupportFactory;

import permission.TopicPermissionProvider;
import permission.TopicPermissionProviderFactory;

import security.providers.ClassLoaderFactory;
import security.providers.ClientServiceFactory;
import security.providers.ControlCenterServiceFactory;
import security.providers.ExecutorServiceFactory;
import security.providers.ExtensionHomeFolderFactory;
import security.providers.ExtensionModule;
import security.providers.HivemqHomeFolderFactory;
import security.providers.MetricRegistryFactory;
import security.providers.ObjectMapperFactory;
import security.providers.RuntimeEntityFactory;
import security.providers.ScheduledExecutorFactory;
import security.providers.SecurityConfigurationFactory;
import security.providers.TopicPermissionBuilderFactory;

import realm.RealmManager;
import realm.RealmManagerFactory;

import session.SessionProvider;
import session.SessionProviderFactory;

import app.sqlrealm.SqlRealmClassLoader;
import app.sqlrealm.SqlRealmClassLoaderFactory;

import security.config.validation.ConfigurationValidator;
import security.config.validation.ConfigurationValidatorFactory;
import security.config.validation.PreprocessorValidator;
import security.config.validation.PreprocessorValidatorFactory;

/**
 * Each instance is an independent graph: two components built from the same ExtensionModule keep
 * separate cached singletons.
 */
@DaggerGenerated
public final class SecurityComponentImpl implements SecurityComponent {
    private final SecurityComponentImpl securityComponentImpl = this;

    /**
     * Extension home folder, shared by the configuration loader, the SQL realm class loader and
     * the realm manager.
     */
    private Provider<File> provideExtensionHomeFileProvider;

    private Provider<PreprocessorValidator> preprocessorValidatorProvider;

    private Provider<ConfigurationValidator> configurationValidatorProvider;

    private Provider<ConfigurationLoader> configurationLoaderProvider;

    /**
     * Memoized: after the first successful get(), loadConfiguration() is not called again, and
     * every consumer sees the same configuration object.
     */
    private Provider<SecurityExtensionConfiguration> provideSecurityConfigurationProvider;

    private Provider<MetricRegistry> provideMetricRegistryProvider;

    private Provider<ExecutorService> provideExecutorServiceProvider;

    private Provider<ClassLoader> getClassLoaderProvider;

    private Provider<RuntimeEntity> provideRuntimeEntityProvider;

    private Provider<SqlRealmClassLoader> getSqlRealmClassLoaderProvider;

    private Provider<RealmManager> getRealmManagerProvider;

    private Provider<CryptoService> cryptoServiceProvider;

    /**
     * Holds the ClientSettings instance that both the manager registry and the session provider
     * receive.
     */
    private Provider<ClientSettings> jwtParserProvider;

    private Provider<ClientService> provideClientServiceProvider;

    private Provider<ScheduledExecutorService> provideScheduledExecutorProvider;

    private Provider<AuthenticationExpirer> authenticationExpirerProvider;

    private Provider<ObjectMapper> provideObjectMapperProvider;

    private Provider<AuthenticationManagerRegistry> authenticationManagerRegistryProvider;

    private Provider<TopicPermissionProvider> getTopicPermissionProvider;

    private Provider<SessionProvider> getSessionProvider;

    private Provider<File> provideHivemqHomeFileProvider;

    private Provider<AccessLogger> accessLoggerProvider;

    private Provider<ListenerProvider> getListenerProvider;

    private Provider<AuthenticatorFactory> authenticatorFactoryProvider;

    /**
     * Unlike the other fields, this provider has no DoubleCheck wrapper, so every get() returns a
     * fresh builder from the module.
     */
    private Provider<TopicPermissionBuilder> topicPermissionBuilderProvider;

    private Provider<TopicPermissionCreator> topicPermissionCreatorProvider;

    private Provider<ControlCenterService> controlCenterServiceProvider;

    /**
     * Private: components come only from builder(), which ensures the module is non-null before
     * initialize() runs.
     */
    private SecurityComponentImpl(ExtensionModule extensionModuleParam) {

        initialize(extensionModuleParam);

    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields must be assigned in dependency order, because each create() call receives the current
     * value of the provider fields passed to it; moving a line above the provider it depends on
     * would hand it null. For example, swapping the preprocessor validator and configuration
     * validator lines leaves configurationValidatorProvider holding a null dependency. No object
     * is constructed here; only providers are stored.
     */
    private void initialize(final ExtensionModule extensionModuleParam) {
        this.provideExtensionHomeFileProvider = DoubleCheck.provider(ExtensionHomeFolderFactory.create(extensionModuleParam));
        this.preprocessorValidatorProvider = DoubleCheck.provider(PreprocessorValidatorFactory.create());
        this.configurationValidatorProvider = DoubleCheck.provider(ConfigurationValidatorFactory.create(preprocessorValidatorProvider));
        // ConfigurationParser_Factory.create() is passed without DoubleCheck, while the home
        // folder and validator providers passed beside it are memoized.
        this.configurationLoaderProvider = DoubleCheck.provider(ConfigurationLoader_Factory.create(ConfigurationParser_Factory.create(), provideExtensionHomeFileProvider, configurationValidatorProvider));
        this.provideSecurityConfigurationProvider = DoubleCheck.provider(SecurityConfigurationFactory.create(configurationLoaderProvider));
        this.provideMetricRegistryProvider = DoubleCheck.provider(MetricRegistryFactory.create(extensionModuleParam));
        this.provideExecutorServiceProvider = DoubleCheck.provider(ExecutorServiceFactory.create(extensionModuleParam));
        this.getClassLoaderProvider = DoubleCheck.provider(ClassLoaderFactory.create(extensionModuleParam));
        // The runtime entity is read from the memoized configuration provider, so it comes from
        // the same loaded configuration object that other consumers receive.
        this.provideRuntimeEntityProvider = DoubleCheck.provider(RuntimeEntityFactory.create(provideSecurityConfigurationProvider));
        this.getSqlRealmClassLoaderProvider = DoubleCheck.provider(SqlRealmClassLoaderFactory.create(getClassLoaderProvider, provideExtensionHomeFileProvider, provideMetricRegistryProvider, provideRuntimeEntityProvider));
        // One RealmManager is shared by the manager registry, topic permissions and SecurityModule.
        this.getRealmManagerProvider = DoubleCheck.provider(RealmManagerFactory.create(provideSecurityConfigurationProvider, provideMetricRegistryProvider, provideExecutorServiceProvider, getSqlRealmClassLoaderProvider, provideRuntimeEntityProvider, provideExtensionHomeFileProvider));
        this.cryptoServiceProvider = DoubleCheck.provider(CryptoServiceFactory.create());
        this.jwtParserProvider = DoubleCheck.provider(ClientSettingsFactory.create(provideMetricRegistryProvider));
        this.provideClientServiceProvider = DoubleCheck.provider(ClientServiceFactory.create(extensionModuleParam));
        this.provideScheduledExecutorProvider = DoubleCheck.provider(ScheduledExecutorFactory.create(extensionModuleParam));
        // The expirer combines the host client service, the scheduled executor and the runtime
        // entity; the same instance is returned by authenticationExpirer() and handed to the
        // manager registry.
        this.authenticationExpirerProvider = DoubleCheck.provider(AuthenticationExpirerFactory.create(provideClientServiceProvider, provideScheduledExecutorProvider, provideRuntimeEntityProvider));
        this.provideObjectMapperProvider = DoubleCheck.provider(ObjectMapperFactory.create());
        // The registry takes seven dependencies, including the shared realm manager and expirer;
        // it is itself shared by the authenticator factory and securityModule().
        this.authenticationManagerRegistryProvider = DoubleCheck.provider(AuthenticationManagerRegistryFactory.create(getRealmManagerProvider, cryptoServiceProvider, provideExecutorServiceProvider, jwtParserProvider, authenticationExpirerProvider, provideObjectMapperProvider, provideMetricRegistryProvider));
        this.getTopicPermissionProvider = DoubleCheck.provider(TopicPermissionProviderFactory.create(getRealmManagerProvider));
        this.getSessionProvider = DoubleCheck.provider(SessionProviderFactory.create(jwtParserProvider));
        this.provideHivemqHomeFileProvider = DoubleCheck.provider(HivemqHomeFolderFactory.create(extensionModuleParam));
        // The access logger gets the HiveMQ home folder, not the extension home folder used by the
        // configuration loader.
        this.accessLoggerProvider = DoubleCheck.provider(AccessLoggerFactory.create(provideMetricRegistryProvider, provideHivemqHomeFileProvider));
        this.getListenerProvider = DoubleCheck.provider(ListenerProviderFactory.create(provideExecutorServiceProvider, accessLoggerProvider, provideRuntimeEntityProvider, provideMetricRegistryProvider));
        // securityAuthenticatorProvider(), securityModule() and securityModuleSupport() all use this single
        // AuthenticatorFactory.
        this.authenticatorFactoryProvider = DoubleCheck.provider(AuthenticatorFactoryCreator.create(authenticationManagerRegistryProvider, getTopicPermissionProvider, getSessionProvider, getListenerProvider));
        this.topicPermissionBuilderProvider = TopicPermissionBuilderFactory.create(extensionModuleParam);
        // The creator itself is memoized, even though the builder provider it receives is not.
        this.topicPermissionCreatorProvider = DoubleCheck.provider(TopicPermissionCreatorFactory.create(topicPermissionBuilderProvider));
        // Only securityModuleSupport() consumes the control center service.
        this.controlCenterServiceProvider = DoubleCheck.provider(ControlCenterServiceFactory.create(extensionModuleParam));
    }

    @Override
    public SecurityAuthenticatorProvider securityAuthenticatorProvider() {
        // Returns a new SecurityAuthenticatorProvider on every call, but its three arguments are
        // cached singletons. Repeated calls therefore share one authenticator factory, one metric
        // registry and one topic permission creator.
        return new SecurityAuthenticatorProvider(authenticatorFactoryProvider.get(), provideMetricRegistryProvider.get(), topicPermissionCreatorProvider.get());
    }

    @Override
    public SecurityModule securityModule() {
        // Each call builds a new SecurityModule from five cached singletons; its authenticator
        // factory, registry and realm manager are the same objects used by the other accessors.
        return SecurityModuleFactory.newInstance(authenticatorFactoryProvider.get(), authenticationManagerRegistryProvider.get(), getRealmManagerProvider.get(), accessLoggerProvider.get(), provideSecurityConfigurationProvider.get());
    }

    @Override
    public SecurityModuleSupport securityModuleSupport() {
        // Also a new object per call; it shares the authenticator factory with the other two
        // accessors.
        return SecurityModuleSupportFactory.newInstance(authenticatorFactoryProvider.get(), controlCenterServiceProvider.get());
    }

    @Override
    public AuthenticationExpirer authenticationExpirer() {
        // Unlike the other accessors, this returns the cached instance itself, so every call
        // yields the same expirer.
        return authenticationExpirerProvider.get();
    }

    /**
     * Collects the single required ExtensionModule; build() may be called more than once,
     * producing separate components that share that module.
     */
    public static final class Builder {
        private ExtensionModule extensionModule;

        private Builder() {
        }

        public Builder extensionModule(ExtensionModule extensionModule) {
            // A null module fails here with NullPointerException, not later during wiring.
            this.extensionModule = Preconditions.checkNotNull(extensionModule);
            return this;
        }


        public SecurityComponent build() {
            // Throws IllegalStateException if extensionModule() was never called.
            Preconditions.checkBuilderRequirement(extensionModule, ExtensionModule.class);
            return new SecurityComponentImpl(extensionModule);
        }
    }
}
