// Stand-in for the broker's extension SDK type: facts about the running broker.
package com.hivemq.extension.sdk.api.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.io.File;

public interface ServerInformation {

    @NotNull String getVersion();

    @NotNull File getHomeFolder();
}
