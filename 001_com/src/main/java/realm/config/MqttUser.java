/*
 * JAXB binding for one MQTT user: a name plus PermissionConfig entries grouped under a permissions
 * wrapper.
 */
package realm.config;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * An MQTT user, looked up by name (the authorization key).
 */
@XmlAccessorType(XmlAccessType.NONE)
public class MqttUser {

    /**
     * Has no default, so getName gives null if no name element was read; callers must handle that.
     */
    @XmlElement(name = "name", required = true)
    private @Nullable String name;

    /**
     * Starts empty, so a user without permissions grants nothing of its own.
     */
    @XmlElementWrapper(name = "permissions")
    @XmlElement(name = "permission")
    private @NotNull List<PermissionConfig> permissions = new ArrayList<>();

    public @Nullable String getName() {
        return name;
    }

    public @NotNull List<PermissionConfig> getPermissions() {
        return permissions;
    }
}
