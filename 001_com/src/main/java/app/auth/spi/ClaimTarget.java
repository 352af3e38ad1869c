/*
 * Exposes authorization variables that authenticators fill with subject and roles.
 */
package app.auth.spi;

import auth.AuthorizationVariables;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public interface ClaimTarget {

    @NotNull
    AuthorizationVariables getClaimTarget();
}
