// Stand-in for the broker's extension SDK type: lets the login page redirect the user or fail the login.
package com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.net.URL;
import java.time.Duration;

public interface LoginLoadOutput {

    /** Sends the user to url; the request coming back within callbackTimeout goes to callback. */
    void redirectUser(@NotNull URL url, @NotNull Duration callbackTimeout, @NotNull LoginHttpCallback callback);

    void failAuthentication();
}
