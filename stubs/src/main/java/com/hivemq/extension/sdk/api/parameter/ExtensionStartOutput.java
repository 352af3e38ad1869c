// Stand-in for the broker's extension SDK type: lets an extension refuse to start.
package com.hivemq.extension.sdk.api.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface ExtensionStartOutput {

    void preventExtensionStartup(@NotNull String reason);
}
