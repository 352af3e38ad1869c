// Stand-in for the broker's extension SDK type: builds a TopicPermission.
// Defaults: type ALLOW, activity/qos/retain/sharedSubscription ALL, sharedGroup "#" (any group).
package com.hivemq.extension.sdk.api.services.builder;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission;

/**
 * Passes its fields unchanged to the TopicPermission constructor. No setter checks its value, and
 * build accepts a missing topic filter, which leaves the filter null; the SDK's builder rejects
 * both.
 */
public final class TopicPermissionBuilder {

    private String topicFilter;
    private TopicPermission.PermissionType type = TopicPermission.PermissionType.ALLOW;
    private TopicPermission.MqttActivity activity = TopicPermission.MqttActivity.ALL;
    private TopicPermission.Qos qos = TopicPermission.Qos.ALL;
    private TopicPermission.Retain retain = TopicPermission.Retain.ALL;
    private TopicPermission.SharedSubscription sharedSubscription = TopicPermission.SharedSubscription.ALL;
    private String sharedGroup = "#";

    public @NotNull TopicPermissionBuilder topicFilter(final @NotNull String topicFilter) {
        this.topicFilter = topicFilter;
        return this;
    }

    public @NotNull TopicPermissionBuilder type(final @NotNull TopicPermission.PermissionType type) {
        this.type = type;
        return this;
    }

    public @NotNull TopicPermissionBuilder activity(final @NotNull TopicPermission.MqttActivity activity) {
        this.activity = activity;
        return this;
    }

    public @NotNull TopicPermissionBuilder qos(final @NotNull TopicPermission.Qos qos) {
        this.qos = qos;
        return this;
    }

    public @NotNull TopicPermissionBuilder retain(final @NotNull TopicPermission.Retain retain) {
        this.retain = retain;
        return this;
    }

    public @NotNull TopicPermissionBuilder sharedSubscription(final @NotNull TopicPermission.SharedSubscription sharedSubscription) {
        this.sharedSubscription = sharedSubscription;
        return this;
    }

    public @NotNull TopicPermissionBuilder sharedGroup(final @NotNull String sharedGroup) {
        this.sharedGroup = sharedGroup;
        return this;
    }

    public @NotNull TopicPermission build() {
        return new TopicPermission(topicFilter, type, activity, qos, retain, sharedSubscription, sharedGroup);
    }
}
