// Stand-in for the broker's extension SDK type: common type of all authenticators.
package com.hivemq.extension.sdk.api.auth;

public interface Authenticator {
}
