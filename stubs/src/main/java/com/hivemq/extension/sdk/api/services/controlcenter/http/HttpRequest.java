// Stand-in for the broker's extension SDK type: an HTTP request to the control center.
package com.hivemq.extension.sdk.api.services.controlcenter.http;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface HttpRequest {

    @NotNull String getUrl();

    @NotNull String getSourceIp();

    @NotNull HttpQueryParameters getQueryParameters();
}
