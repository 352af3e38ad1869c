/*
 * Declares one getter that returns a non-null value of type V.
 */
package auth;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface ValueProvider<V> {


    @NotNull V getValue();

}
