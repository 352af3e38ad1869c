/*
 * JAXB binding for one topic permission; each restricting element maps onto an enum of the
 * extension SDK's TopicPermission, whose text must match a constant name.
 */
package realm.config;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission.MqttActivity;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission.Qos;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission.Retain;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission.SharedSubscription;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One MQTT topic permission. Only the topic is required; the other elements default to allowing
 * everything, and an empty shared group means none.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class PermissionConfig {

    /**
     * The empty default keeps getTopic non-null when no topic element was read.
     */
    @XmlElement(name = "topic", required = true)
    private @NotNull String topic = "";

    /**
     * The field initializer covers an absent element; JAXB applies defaultValue only to an element
     * that is present but empty.
     */
    @XmlElement(name = "activity", defaultValue = "ALL")
    private @NotNull MqttActivity activity = MqttActivity.ALL;

    /**
     * Qos.ALL applies unless a qos element narrows it.
     */
    @XmlElement(name = "qos", defaultValue = "ALL")
    private @NotNull Qos qos = Qos.ALL;

    /**
     * Retain.ALL applies unless a retain element narrows it.
     */
    @XmlElement(name = "retain", defaultValue = "ALL")
    private @NotNull Retain retain = Retain.ALL;

    /**
     * SharedSubscription.ALL applies unless a shared-subscription element narrows it.
     */
    @XmlElement(name = "shared-subscription", defaultValue = "ALL")
    private @NotNull SharedSubscription sharedSubscription = SharedSubscription.ALL;

    /**
     * Left as "" when the element is absent, which reads as no shared group.
     */
    @XmlElement(name = "shared-group", defaultValue = "")
    private @NotNull String sharedGroup = "";

    public @NotNull String getTopic() {
        return topic;
    }

    public @NotNull MqttActivity getActivity() {
        return activity;
    }

    public @NotNull Qos getQos() {
        return qos;
    }

    public @NotNull Retain getRetain() {
        return retain;
    }

    public @NotNull SharedSubscription getSharedSubscription() {
        return sharedSubscription;
    }

    public @NotNull String getSharedGroup() {
        return sharedGroup;
    }
}
