/*
 * Supplies PreprocessorValidator for dependency injection: create() returns one shared factory,
 * built lazily through the nested holder class, and every get() builds a new validator through
 * provideValidator.
 */
package security.config.validation;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
public final class PreprocessorValidatorFactory implements Factory<PreprocessorValidator> {
  @Override
  public PreprocessorValidator get() {
    return provideValidator();
  }

  public static PreprocessorValidatorFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PreprocessorValidator provideValidator() {
    return new PreprocessorValidator();
  }

  private static final class InstanceHolder {
    private static final PreprocessorValidatorFactory INSTANCE = new PreprocessorValidatorFactory();
  }
}
