// Stand-in for the broker's extension SDK type: the request that comes back after a login redirect.
package com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpRequest;

public interface LoginHttpCallbackInput {

    @NotNull HttpRequest getRequest();
}
