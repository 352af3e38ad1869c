// Stand-in for the broker's extension SDK type: facts about the started extension.
package com.hivemq.extension.sdk.api.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.io.File;

public interface ExtensionInformation {

    @NotNull File getExtensionHomeFolder();
}
