// Stand-in for the broker's extension SDK type: named byte values kept for the lifetime of one connection.
package com.hivemq.extension.sdk.api.client.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.nio.ByteBuffer;
import java.util.Optional;

public interface ConnectionAttributeStore {

    void put(@NotNull String key, @NotNull ByteBuffer value);

    /** Removes the value and returns it, empty when there was none. */
    @NotNull Optional<ByteBuffer> remove(@NotNull String key);
}
