// Stand-in for the broker's extension SDK type: decision of a control center login.
package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.async.TimeoutFallback;

import java.time.Duration;
import java.util.Set;

public interface ControlCenterAuthOutput {

    @NotNull Async<ControlCenterAuthOutput> async(@NotNull Duration timeout, @NotNull TimeoutFallback fallback);

    void failAuthentication();

    void authenticateSuccessfully();

    /** The permission strings the user gets; modifiable. */
    @NotNull Set<String> getUserPermissions();
}
