// Stand-in for the broker's extension SDK type: static access to the SDK's builders.
package com.hivemq.extension.sdk.api.services.builder;

import com.hivemq.extension.sdk.api.annotations.NotNull;

public final class Builders {

    private Builders() {
    }

    /** A new builder on every call. */
    public static @NotNull TopicPermissionBuilder topicPermission() {
        return new TopicPermissionBuilder();
    }
}
