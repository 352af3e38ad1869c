// Stand-in for the broker's extension SDK type: what the broker hands to an extension on stop.
package com.hivemq.extension.sdk.api.parameter;

public interface ExtensionStopInput {
}
