// Stand-in for the broker's extension SDK type: input when the control center login page is loaded.
package com.hivemq.extension.sdk.api.services.controlcenter.auth.enhanced;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.http.HttpRequest;

public interface LoginLoadInput {

    @NotNull HttpRequest getRequest();
}
