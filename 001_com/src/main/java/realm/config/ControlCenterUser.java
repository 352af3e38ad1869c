/*
 * JAXB binding for one control center user: a name element plus permission strings grouped under a
 * permissions wrapper.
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
 * A control center user with its permission strings.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ControlCenterUser {

    /**
     * Unlike the role id, this has no default, so getName returns null when no name element was
     * read.
     */
    @XmlElement(name = "name", required = true)
    private @Nullable String name;

    /**
     * Starts empty, so a user without a permissions wrapper grants nothing.
     */
    @XmlElementWrapper(name = "permissions")
    @XmlElement(name = "permission")
    private @NotNull List<String> permissions = new ArrayList<>();

    public @Nullable String getName() {
        return name;
    }

    /**
     * The live list, not a copy.
     */
    public @NotNull List<String> getPermissions() {
        return permissions;
    }
}
