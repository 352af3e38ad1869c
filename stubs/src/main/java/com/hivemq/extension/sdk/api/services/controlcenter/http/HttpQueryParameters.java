// Stand-in for the broker's extension SDK type: the query parameters of an HTTP request.
package com.hivemq.extension.sdk.api.services.controlcenter.http;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Optional;

public interface HttpQueryParameters {

    /** The first value of the named parameter, empty when absent. */
    @NotNull Optional<String> getFirst(@NotNull String name);
}
