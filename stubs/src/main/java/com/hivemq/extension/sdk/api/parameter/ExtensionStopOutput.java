// Stand-in for the broker's extension SDK type: the output of an extension stop.
package com.hivemq.extension.sdk.api.parameter;

public interface ExtensionStopOutput {
}
