// Stand-in for the broker's extension SDK type: reason code of a CONNACK.
package com.hivemq.extension.sdk.api.packets.connect;

public enum ConnackReasonCode {
    NOT_AUTHORIZED
}
