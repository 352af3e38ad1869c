/*
 * Supplies ConfigurationValidator instances to the Dagger injector. get takes a
 * PreprocessorValidator from the stored provider and builds a validator through newInstance, and
 * create wraps a provider in a new factory.
 */
package security.config.validation;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
public final class ConfigurationValidatorFactory implements Factory<ConfigurationValidator> {
  private final Provider<PreprocessorValidator> preprocessorValidatorProvider;

  public ConfigurationValidatorFactory(
      Provider<PreprocessorValidator> preprocessorValidatorProvider) {
    this.preprocessorValidatorProvider = preprocessorValidatorProvider;
  }

  @Override
  public ConfigurationValidator get() {
    // Asks the provider again and constructs a new validator on every call.
    return newInstance(preprocessorValidatorProvider.get());
  }

  public static ConfigurationValidatorFactory create(
      Provider<PreprocessorValidator> preprocessorValidatorProvider) {
    return new ConfigurationValidatorFactory(preprocessorValidatorProvider);
  }

  public static ConfigurationValidator newInstance(PreprocessorValidator preprocessorValidator) {
    return new ConfigurationValidator(preprocessorValidator);
  }
}
