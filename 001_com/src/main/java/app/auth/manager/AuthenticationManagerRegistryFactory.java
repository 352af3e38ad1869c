/*
 * Dagger Factory that supplies AuthenticationManagerRegistry instances. It keeps one Provider for
 * each constructor dependency, and each get or createInstance call fetches a value from every
 * provider and passes them to the package-private constructor through newInstance. The factory
 * holds no registry of its own, so each get call builds a new registry.
 */
package app.auth.manager;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.extensions.security.crypto.CryptoService;
import com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirer;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import client.ClientSettings;
import realm.RealmManager;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

@DaggerGenerated
public final class AuthenticationManagerRegistryFactory implements Factory {

    /**
     * Supplies the realm manager passed to the registry as its realm source.
     */
    private final Provider<RealmManager> realmRegistryProvider;

    private final Provider<CryptoService> cryptoProviderProvider;

    private final Provider<ExecutorService> executorProvider;

    /**
     * Supplies the ClientSettings instance that the registry stores as jwtParser.
     */
    private final Provider<ClientSettings> jwtParserProvider;

    private final Provider<AuthenticationExpirer> expirerProvider;

    private final Provider<ObjectMapper> objectMapperProvider;

    private final Provider<MetricRegistry> metricRegistryProvider;

    public AuthenticationManagerRegistryFactory(
            Provider<RealmManager> realmRegistryProvider,
            Provider<CryptoService> cryptoProviderProvider,
            Provider<ExecutorService> executorProvider,
            Provider<ClientSettings> jwtParserProvider,
            Provider<AuthenticationExpirer> expirerProvider,
            Provider<ObjectMapper> objectMapperProvider,
            Provider<MetricRegistry> metricRegistryProvider) {
        this.realmRegistryProvider = realmRegistryProvider;
        this.cryptoProviderProvider = cryptoProviderProvider;
        this.executorProvider = executorProvider;
        this.jwtParserProvider = jwtParserProvider;
        this.expirerProvider = expirerProvider;
        this.objectMapperProvider = objectMapperProvider;
        this.metricRegistryProvider = metricRegistryProvider;
    }

    /**
     * Calls every provider once per invocation, in constructor parameter order, so each registry
     * gets whatever those providers return at that moment.
     */
    public AuthenticationManagerRegistry createInstance() {
        return newInstance(
                realmRegistryProvider.get(),
                cryptoProviderProvider.get(),
                executorProvider.get(),
                jwtParserProvider.get(),
                expirerProvider.get(),
                objectMapperProvider.get(),
                metricRegistryProvider.get());
    }

    /**
     * Static entry point that only wraps the given providers; no provider is called until get.
     */
    public static AuthenticationManagerRegistryFactory create(
            Provider<RealmManager> realmRegistryProvider,
            Provider<CryptoService> cryptoProviderProvider,
            Provider<ExecutorService> executorProvider,
            Provider<ClientSettings> jwtParserProvider,
            Provider<AuthenticationExpirer> expirerProvider,
            Provider<ObjectMapper> objectMapperProvider,
            Provider<MetricRegistry> metricRegistryProvider) {
        return new AuthenticationManagerRegistryFactory(
                realmRegistryProvider,
                cryptoProviderProvider,
                executorProvider,
                jwtParserProvider,
                expirerProvider,
                objectMapperProvider,
                metricRegistryProvider);
    }

    /**
     * Bypasses the providers; callers pass ready dependencies, and the call works because this
     * class shares the registry's package.
     */
    public static AuthenticationManagerRegistry newInstance(
            RealmManager realmRegistry,
            CryptoService cryptoProvider,
            ExecutorService executor,
            ClientSettings jwtParser,
            AuthenticationExpirer connectionExpirer,
            ObjectMapper objectMapper,
            MetricRegistry metricRegistry) {
        return new AuthenticationManagerRegistry(
                realmRegistry,
                cryptoProvider,
                executor,
                jwtParser,
                connectionExpirer,
                objectMapper,
                metricRegistry);
    }

    /**
     * Factory contract method; delegates to createInstance and returns the registry as an Object.
     */
    @Override
    public Object get() {
        return createInstance();
    }
}
