/*
 * Supplies CryptoService instances through the Dagger Factory interface. The factory itself is one
 * lazily created instance held by a nested holder class, while each get or provide call builds a
 * new CryptoService.
 */
package com.hivemq.extensions.security.crypto;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class CryptoServiceFactory implements Factory<CryptoService> {
  @Override
  public CryptoService get() {
    return provide();
  }

  public static CryptoServiceFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public CryptoService provide() {
    return newInstance();
  }

  public static CryptoService newInstance() {
    return new CryptoService();
  }

  private static final class InstanceHolder {
    private static final CryptoServiceFactory INSTANCE = new CryptoServiceFactory();
  }
}
