/*
 * Supplies the ControlCenterService by delegating to ExtensionModule.controlCenterService(), which
 * reads it from EnterpriseServices. Both get() and the static method take that path, and a null
 * return throws NullPointerException. In the component the result is cached, and only
 * securityModuleSupport() consumes it.
 */
package security.providers;

import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class ControlCenterServiceFactory implements Factory<ControlCenterService> {
    private final ExtensionModule module;

    public ControlCenterServiceFactory(ExtensionModule module) {
        this.module = module;
    }

    @Override
    public ControlCenterService get() {
        return provideControlCenterService(module);
    }

    public static ControlCenterServiceFactory create(ExtensionModule module) {
        return new ControlCenterServiceFactory(module);
    }

    public static ControlCenterService provideControlCenterService(ExtensionModule module) {
        return Preconditions.checkNotNullFromProvides( module.controlCenterService());
    }
}
