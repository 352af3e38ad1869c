/*
 * JAXB binding for one control center role: an id element plus permission elements grouped under a
 * permissions wrapper.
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
 * A control center role with its permission strings.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ControlCenterRole {

    /**
     * The empty default keeps getId non-null when no id element was read.
     */
    @XmlElement(name = "id", required = true)
    private @NotNull String id = "";

    /**
     * Starts empty, so a role with no permissions wrapper has no permissions.
     */
    @XmlElementWrapper(name = "permissions")
    @XmlElement(name = "permission")
    private @NotNull List<String> permissions = new ArrayList<>();

    public @NotNull String getId() {
        return id;
    }

    /**
     * The live list, not a copy.
     */
    public @NotNull List<String> getPermissions() {
        return permissions;
    }
}
