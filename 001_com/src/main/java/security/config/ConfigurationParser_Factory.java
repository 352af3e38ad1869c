/*
 * Dagger factory for ConfigurationParser: create returns one shared factory instance held in a
 * lazily loaded holder class, while get builds a new parser on each call.
 */
package security.config;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class ConfigurationParser_Factory implements Factory<ConfigurationParser> {
  @Override
  public ConfigurationParser get() {
    return newInstance();
  }

  public static ConfigurationParser_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ConfigurationParser newInstance() {
    return new ConfigurationParser();
  }

  private static final class InstanceHolder {
    private static final ConfigurationParser_Factory INSTANCE = new ConfigurationParser_Factory();
  }
}
