/*
 * A static factory that passes its two arguments unchanged to the SecurityModuleSupport
 * constructor and returns a new instance on each call.
 */
package modules;

import authentication.AuthenticatorFactory;

import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;

import dagger.internal.DaggerGenerated;

@DaggerGenerated
public final class SecurityModuleSupportFactory {

  public static SecurityModuleSupport newInstance(AuthenticatorFactory authenticatorFactory,
      ControlCenterService controlCenterService) {
    return new SecurityModuleSupport(authenticatorFactory, controlCenterService);
  }
}
