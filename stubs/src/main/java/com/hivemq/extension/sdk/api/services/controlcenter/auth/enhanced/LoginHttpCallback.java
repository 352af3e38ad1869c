// Stand-in for the broker's extension SDK type: handles the request that comes back after a login redirect.
package com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface LoginHttpCallback {

    void onRequest(@NotNull LoginHttpCallbackInput input, @NotNull LoginHttpCallbackOutput output);
}
