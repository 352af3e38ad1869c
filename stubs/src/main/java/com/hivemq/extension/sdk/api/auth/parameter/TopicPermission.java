// Stand-in for the broker's extension SDK type: one permission of a client on a topic filter.
// Built by TopicPermissionBuilder; the broker stand-in reads the public fields.
package com.hivemq.extension.sdk.api.auth.parameter;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Keeps one permission in unchecked public final fields, unlike the SDK, where TopicPermission is
 * an interface read through getters. PermissionType here also lacks the SDK's DENY.
 */
public final class TopicPermission {

    public enum PermissionType { ALLOW }

    public enum MqttActivity { PUBLISH, SUBSCRIBE, ALL }

    public enum Qos { ZERO, ONE, TWO, ZERO_ONE, ZERO_TWO, ONE_TWO, ALL }

    public enum Retain { RETAINED, NOT_RETAINED, ALL }

    public enum SharedSubscription { SHARED, NOT_SHARED, ALL }

    public final @Nullable String topicFilter;
    public final @NotNull PermissionType type;
    public final @NotNull MqttActivity activity;
    public final @NotNull Qos qos;
    public final @NotNull Retain retain;
    public final @NotNull SharedSubscription sharedSubscription;
    public final @NotNull String sharedGroup;

    public TopicPermission(final @Nullable String topicFilter, final @NotNull PermissionType type,
                           final @NotNull MqttActivity activity, final @NotNull Qos qos, final @NotNull Retain retain,
                           final @NotNull SharedSubscription sharedSubscription, final @NotNull String sharedGroup) {
        this.topicFilter = topicFilter;
        this.type = type;
        this.activity = activity;
        this.qos = qos;
        this.retain = retain;
        this.sharedSubscription = sharedSubscription;
        this.sharedGroup = sharedGroup;
    }
}
