/*
 * JAXB binding for the control center part of the realm file; because the accessor type is NONE,
 * only the two annotated fields are read or written.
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
 * Control center users and roles. The lists are mutable, because the validator removes duplicates
 * in place.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ControlCenterConfig {

    /**
     * Starts as an empty list, so a file without a users wrapper gives an empty list rather than
     * null.
     */
    @XmlElementWrapper(name = "users")
    @XmlElement(name = "user")
    private @NotNull List<ControlCenterUser> users = new ArrayList<>();

    @XmlElementWrapper(name = "roles")
    @XmlElement(name = "role")
    private @NotNull List<ControlCenterRole> roles = new ArrayList<>();

    /**
     * Returns the live list, not a copy, so a caller's edits change this config.
     */
    public @NotNull List<ControlCenterUser> getUsers() {
        return users;
    }

    public @NotNull List<ControlCenterRole> getRoles() {
        return roles;
    }
}
