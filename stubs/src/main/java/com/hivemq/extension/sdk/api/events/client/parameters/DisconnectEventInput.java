// Stand-in for the broker's extension SDK type: input of the event that a client disconnected.
package com.hivemq.extension.sdk.api.events.client.parameters;

import com.hivemq.extension.sdk.api.parameter.ClientBasedInput;

public interface DisconnectEventInput extends ClientBasedInput {
}
