/*
 * Immutable permission for one MQTT topic, storing plain booleans for publish/subscribe, each QoS
 * level, retained messages and shared subscriptions, plus an optional shared group and an origin
 * string. The getters turn these booleans into HiveMQ `TopicPermission` enum values, recomputed on
 * every call. Two copy constructors derive a permission from an existing one, replacing either the
 * topic and shared group or only the origin. `toString` prints the derived enum values rather than
 * the raw flags.
 */
package auth.model;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission;

import java.util.Objects;

public class MqttClientPermission {

    /**
     * Only the full constructor checks this for null; it throws NullPointerException before any
     * field is assigned.
     */
    @NotNull
    private final String topic;

    /**
     * Together with canSubscribe, this is read only through getActivity; when both are false there
     * is no activity and getActivity returns null.
     */
    private final boolean canPublish;
    private final boolean canSubscribe;
    /**
     * The three QoS flags are combined by getQos into one of seven enum values, or null when none
     * is set.
     */
    private final boolean qos0Allowed;
    private final boolean qos1Allowed;
    private final boolean qos2Allowed;
    private final boolean retainAllowed;
    private final boolean sharedAllowed;

    /**
     * Held independently of sharedAllowed; nothing in this class requires a group when sharing is
     * allowed, or the reverse.
     */
    @Nullable
    private final String sharedGroup;

    @NotNull
    private final String from;

    public MqttClientPermission(
            final @NotNull String topic,
            final boolean canPublish,
            final boolean canSubscribe,
            final boolean qos0Allowed,
            final boolean qos1Allowed,
            final boolean qos2Allowed,
            final boolean retainAllowed,
            final boolean sharedAllowed,
            final @Nullable String sharedGroup,
            final @NotNull String from) {
        Objects.requireNonNull(topic);
        this.topic = topic;
        this.canPublish = canPublish;
        this.canSubscribe = canSubscribe;
        this.qos0Allowed = qos0Allowed;
        this.qos1Allowed = qos1Allowed;
        this.qos2Allowed = qos2Allowed;
        this.retainAllowed = retainAllowed;
        this.sharedAllowed = sharedAllowed;
        this.sharedGroup = sharedGroup;
        this.from = from;
    }

    /**
     * Takes every flag and the origin from other, but uses the given topic and shared group;
     * other's topic and group are not kept.
     */
    public MqttClientPermission(final @NotNull String topic, final @NotNull String sharedGroup, final @NotNull MqttClientPermission other) {
        this.topic = topic;
        this.sharedGroup = sharedGroup;
        this.canPublish = other.canPublish;
        this.canSubscribe = other.canSubscribe;
        this.qos0Allowed = other.qos0Allowed;
        this.qos1Allowed = other.qos1Allowed;
        this.qos2Allowed = other.qos2Allowed;
        this.retainAllowed = other.retainAllowed;
        this.sharedAllowed = other.sharedAllowed;
        this.from = other.from;
    }

    /**
     * Copies everything from other except the origin, which is replaced by the given value.
     */
    public MqttClientPermission(final @NotNull String from, final @NotNull MqttClientPermission other) {
        this.topic = other.topic;
        this.sharedGroup = other.sharedGroup;
        this.canPublish = other.canPublish;
        this.canSubscribe = other.canSubscribe;
        this.qos0Allowed = other.qos0Allowed;
        this.qos1Allowed = other.qos1Allowed;
        this.qos2Allowed = other.qos2Allowed;
        this.retainAllowed = other.retainAllowed;
        this.sharedAllowed = other.sharedAllowed;
        this.from = from;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public boolean isRetainAllowed() {
        return retainAllowed;
    }

    public boolean isSharedAllowed() {
        return sharedAllowed;
    }

    public @Nullable String getSharedGroup() {
        return sharedGroup;
    }

    public @NotNull String getFrom() {
        return from;
    }

    /**
     * For example, publish true and subscribe false gives PUBLISH, and both false gives null, so
     * callers must handle a missing activity.
     */
    public @Nullable TopicPermission.MqttActivity getActivity() {
        if (canPublish && canSubscribe) {
            return TopicPermission.MqttActivity.ALL;
        } else if (canPublish) {
            return TopicPermission.MqttActivity.PUBLISH;
        } else if (canSubscribe) {
            return TopicPermission.MqttActivity.SUBSCRIBE;
        } else {
            return null;
        }
    }

    /**
     * The all-three case is tested before any pair, and pairs before single levels, so that a
     * wider set is not reported as a narrower one. For example, qos0 false, qos1 true and qos2
     * true falls through to ONE_TWO. With all three set, testing ZERO_ONE first would return it
     * instead of ALL.
     */
    public @Nullable TopicPermission.Qos getQos() {
        if (qos0Allowed && qos1Allowed && qos2Allowed) {
            return TopicPermission.Qos.ALL;
        } else if (qos0Allowed && qos1Allowed) {
            return TopicPermission.Qos.ZERO_ONE;
        } else if (qos1Allowed && qos2Allowed) {
            return TopicPermission.Qos.ONE_TWO;
        } else if (qos0Allowed && qos2Allowed) {
            return TopicPermission.Qos.ZERO_TWO;
        } else if (qos0Allowed) {
            return TopicPermission.Qos.ZERO;
        } else if (qos1Allowed) {
            return TopicPermission.Qos.ONE;
        } else if (qos2Allowed) {
            return TopicPermission.Qos.TWO;
        } else {
            return null;
        }
    }

    /**
     * There is no null case: a false flag maps to NOT_RETAINED rather than to no permission.
     */
    public @NotNull TopicPermission.Retain getRetain() {
        if (retainAllowed) {
            return TopicPermission.Retain.ALL;
        } else {
            return TopicPermission.Retain.NOT_RETAINED;
        }
    }

    public @NotNull TopicPermission.SharedSubscription getSharedSubscription() {
        if (sharedAllowed) {
            return TopicPermission.SharedSubscription.ALL;
        } else {
            return TopicPermission.SharedSubscription.NOT_SHARED;
        }
    }

    /**
     * A null activity or QoS is printed as the text "null".
     */
    @Override
    public @NotNull String toString() {
        return "MqttClientPermission{" + "topic='" + getTopic() + '\'' +
                ", activity=" + getActivity() +
                ", qos=" + getQos() +
                ", retain=" + getRetain() +
                ", shared=" + getSharedSubscription() +
                ", sharedGroup='" + getSharedGroup() + '\'' +
                ", from='" + getFrom() + '\'' +
                '}';
    }
}
