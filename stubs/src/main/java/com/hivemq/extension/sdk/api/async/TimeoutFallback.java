// Stand-in for the broker's extension SDK type: what the broker does when a paused output times out.
package com.hivemq.extension.sdk.api.async;

public enum TimeoutFallback {
    FAILURE
}
