/*
 * Dagger component contract for the security extension: a singleton graph built from the five
 * listed modules, exposing four entry points that callers use once the component is built.
 * SecurityComponentImpl wires all four from one ExtensionModule instance, and each accessor's
 * result is marked non-null.
 */
package security.injector;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.SecurityAuthenticatorProvider;
import com.hivemq.extensions.security.runtime.expiry.AuthenticationExpirer;

import dagger.Component;

import javax.inject.Singleton;

import modules.SecurityModule;
import modules.SecurityModuleSupport;

import security.providers.ConfigModule;
import security.providers.DisabledModule;
import security.providers.ExtensionModule;
import security.providers.ObjectMapperModule;
import security.providers.StubModule;

@Singleton
@Component(modules = {ConfigModule.class, ExtensionModule.class, DisabledModule.class, ObjectMapperModule.class, StubModule.class})
public interface SecurityComponent {

    @NotNull
    SecurityAuthenticatorProvider securityAuthenticatorProvider();

    @NotNull
    SecurityModule securityModule();

    @NotNull
    SecurityModuleSupport securityModuleSupport();

    @NotNull
    AuthenticationExpirer authenticationExpirer();
}
