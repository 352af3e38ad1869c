/*
 * Turns an MQTT client or Control Center permission object into a one-line bracketed text for
 * access-log entries. describePermission dispatches on the runtime type and uses the QoS and
 * activity helpers for MQTT permissions.
 */
package accesslog;

import auth.model.ControlCenterPermission;
import auth.model.MqttClientPermission;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission;

/**
 * Provides utility methods for formatting permissions.
 *
 */
public class PermissionFormatter {

    /**
     * Accepts Object so it works as a method reference on either permission list. MQTT example:
     * "Permission{topicFilter='a/#', qos=[0, 1], activity=[publish], retainedPublishAllowed=true,
     * sharedSubscribeAllowed=false, sharedGroup='', from='...'}". Any other type returns an empty
     * string.
     */
    public static @NotNull String describePermission(final @NotNull Object permission) {
        if (permission instanceof MqttClientPermission) {
            MqttClientPermission mqttClientPermission = (MqttClientPermission) permission;
            return "Permission{" +
                    "topicFilter='" + mqttClientPermission.getTopic() + '\'' +
                    ", qos=[" + describeQos(mqttClientPermission.getQos()) + ']' +
                    ", activity=[" + describeActivity(mqttClientPermission.getActivity()) + ']' +
                    ", retainedPublishAllowed=" + mqttClientPermission.isRetainAllowed() +
                    ", sharedSubscribeAllowed=" + mqttClientPermission.isSharedAllowed() +
                    ", sharedGroup='" + (mqttClientPermission.getSharedGroup() != null ? mqttClientPermission.getSharedGroup() : "") + '\'' +
                    ", from='" + mqttClientPermission.getFrom() + '\'' +
                    '}';
        } else if (permission instanceof ControlCenterPermission) {
            ControlCenterPermission controlCenterPermission = (ControlCenterPermission) permission;
            return "Permission{" +
                    "permissionString='" + controlCenterPermission.getPermissionString() + '\'' +
                    ", from='" + controlCenterPermission.getFrom() + '\'' +
                    '}';
        }
        return "";
    }

    /**
     * A null QoS prints as empty brackets. Combined values list each level, so ZERO_TWO gives "0,
     * 2" and ALL gives "0, 1, 2".
     */
    private static @NotNull String describeQos(final @Nullable TopicPermission.Qos qos) {
        if (qos == null) {
            return "";
        }
        switch (qos) {
            case ZERO:
                return "0";
            case ONE:
                return "1";
            case TWO:
                return "2";
            case ZERO_ONE:
                return "0, 1";
            case ZERO_TWO:
                return "0, 2";
            case ONE_TWO:
                return "1, 2";
            case ALL:
                return "0, 1, 2";
        }
        // The method must return or throw after the switch; this is reached only by a constant not
        // handled above.
        throw new IllegalArgumentException();
    }

    /**
     * A null activity prints as empty brackets; ALL expands to both "publish, subscribe".
     */
    private static @NotNull String describeActivity(final @Nullable TopicPermission.MqttActivity activity) {

        if (activity == null) {
            return "";
        }
        switch (activity) {
            case PUBLISH:
                return "publish";
            case SUBSCRIBE:
                return "subscribe";
            case ALL:
                return "publish, subscribe";
        }
        throw new IllegalArgumentException();
    }
}
