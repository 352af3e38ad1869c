package realm.config;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * An MQTT role, looked up by ID (one of the names in the authorization role key).
 */
@XmlAccessorType(XmlAccessType.NONE)
public class MqttRole {

    @XmlElement(name = "id", required = true)
    private @NotNull String id = "";

    @XmlElementWrapper(name = "permissions")
    @XmlElement(name = "permission")
    private @NotNull List<PermissionConfig> permissions = new ArrayList<>();

    public @NotNull String getId() {
        return id;
    }

    public @NotNull List<PermissionConfig> getPermissions() {
        return permissions;
    }
}
