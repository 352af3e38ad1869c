/*
 * Dagger factory that builds ConfigurationLoader from three providers: the parser, the
 * extension-home directory and the validator.
 */
package security.config;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import java.io.File;

import javax.inject.Provider;

import security.config.validation.ConfigurationValidator;

@DaggerGenerated
public final class ConfigurationLoader_Factory implements Factory<ConfigurationLoader> {
  private final Provider<ConfigurationParser> parserProvider;

  private final Provider<File> extensionHomeProvider;

  private final Provider<ConfigurationValidator> validatorProvider;

  public ConfigurationLoader_Factory(Provider<ConfigurationParser> parserProvider,
      Provider<File> extensionHomeProvider, Provider<ConfigurationValidator> validatorProvider) {
    this.parserProvider = parserProvider;
    this.extensionHomeProvider = extensionHomeProvider;
    this.validatorProvider = validatorProvider;
  }

  @Override
  public ConfigurationLoader get() {
    // Each call asks every provider again and constructs a fresh loader; nothing is cached here.
    return newInstance(parserProvider.get(), extensionHomeProvider.get(), validatorProvider.get());
  }

  /**
   * Only stores the providers; no dependency is resolved until get is called.
   */
  public static ConfigurationLoader_Factory create(
      Provider<ConfigurationParser> parserProvider, Provider<File> extensionHomeProvider,
      Provider<ConfigurationValidator> validatorProvider) {
    return new ConfigurationLoader_Factory(parserProvider, extensionHomeProvider, validatorProvider);
  }

  /**
   * Builds a loader from ready values through the package-private constructor, which this factory
   * can reach because it shares the package.
   */
  public static ConfigurationLoader newInstance(ConfigurationParser parser, File extensionHome,
      ConfigurationValidator validator) {
    return new ConfigurationLoader(parser, extensionHome, validator);
  }
}
