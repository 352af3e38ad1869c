/*
 * A static factory that passes its five arguments unchanged to the SecurityModule constructor, in
 * the same order. It holds no state and builds a new module on each call.
 */
package modules;

import accesslog.AccessLogger;

import app.auth.manager.AuthenticationManagerRegistry;

import authentication.AuthenticatorFactory;

import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;

import dagger.internal.DaggerGenerated;

import realm.RealmManager;

@DaggerGenerated
public final class SecurityModuleFactory {

  public static SecurityModule newInstance(AuthenticatorFactory authenticatorFactory,
      AuthenticationManagerRegistry managerRegistry, RealmManager realmManager,
      AccessLogger accessLogger, SecurityExtensionConfiguration configuration) {
    return new SecurityModule(authenticatorFactory, managerRegistry, realmManager, accessLogger, configuration);
  }
}
