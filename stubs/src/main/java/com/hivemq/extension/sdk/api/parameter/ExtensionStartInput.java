// Stand-in for the broker's extension SDK type: what the broker hands to an extension on start.
package com.hivemq.extension.sdk.api.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface ExtensionStartInput {

    @NotNull ExtensionInformation getExtensionInformation();

    @NotNull ServerInformation getServerInformation();
}
