// Stand-in for the broker's extension SDK type: decision of a redirect login.
package com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.async.Async;

import java.time.Duration;
import java.util.Set;

public interface LoginHttpCallbackOutput {

    @NotNull Async<LoginHttpCallbackOutput> async(@NotNull Duration timeout);

    void failAuthentication();

    /** Logs the user in under the given name. */
    void authenticateSuccessfully(@NotNull String username);

    /** The permission strings the user gets; modifiable. */
    @NotNull Set<String> getUserPermissions();
}
