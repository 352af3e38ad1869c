package com.hivemq.extensions.security.realm.jdbc.tls;

import com.hivemq.extension.sdk.api.annotations.NotNull;

/**
 * A simple class to enable {@link RuntimeException} like instantiation with the given constructors.
 */
public class TlsConfigurationException extends RuntimeException {

    public TlsConfigurationException() {
        super();
    }

    public TlsConfigurationException(final @NotNull String s) {
        super(s);
    }

    public TlsConfigurationException(final @NotNull String s, final @NotNull Throwable throwable) {
        super(s, throwable);
    }

    public TlsConfigurationException(final @NotNull Throwable throwable) {
        super(throwable);
    }
}
