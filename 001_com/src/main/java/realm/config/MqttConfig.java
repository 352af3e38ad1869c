/*
 * JAXB binding for the MQTT part of the realm file; with accessor type NONE, only the two
 * annotated lists are bound.
 */
package realm.config;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * MQTT users and roles. The lists are mutable, because the validator removes duplicates in place.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class MqttConfig {

    /**
     * Starts as an empty list, so a missing users wrapper gives an empty list, not null.
     */
    @XmlElementWrapper(name = "users")
    @XmlElement(name = "user")
    private @NotNull List<MqttUser> users = new ArrayList<>();

    @XmlElementWrapper(name = "roles")
    @XmlElement(name = "role")
    private @NotNull List<MqttRole> roles = new ArrayList<>();

    /**
     * Returns the live list; removing duplicates in place depends on this being the same object.
     */
    public @NotNull List<MqttUser> getUsers() {
        return users;
    }

    public @NotNull List<MqttRole> getRoles() {
        return roles;
    }
}
