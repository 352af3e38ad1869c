/*
 * Supplies the host ClientService by delegating to ExtensionModule.clientService(). The instance
 * get() and the static provideClientService take the same path, and checkNotNullFromProvides
 * rejects a null result with NullPointerException. The component wraps this factory in
 * DoubleCheck, so the service is fetched once.
 */
package security.providers;

import com.hivemq.extension.sdk.api.services.session.ClientService;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class ClientServiceFactory implements Factory<ClientService> {
    private final ExtensionModule module;

    public ClientServiceFactory(ExtensionModule module) {
        this.module = module;
    }

    @Override
    public ClientService get() {
        return provideClientService(module);
    }

    public static ClientServiceFactory create(ExtensionModule module) {
        return new ClientServiceFactory(module);
    }

    public static ClientService provideClientService(ExtensionModule module) {
        return Preconditions.checkNotNullFromProvides( module.clientService());
    }
}
