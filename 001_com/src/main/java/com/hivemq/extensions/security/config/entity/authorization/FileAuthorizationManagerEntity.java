/*
 * Binds the file-authorization-manager element: a reference to a file realm plus two switches that
 * both start as true. The getters unbox the switches to primitive booleans for callers.
 */
package com.hivemq.extensions.security.config.entity.authorization;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.file.FileRealmEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "file-authorization-manager")
@XmlAccessorType(XmlAccessType.NONE)
public class FileAuthorizationManagerEntity extends AuthorizationManagerEntity implements SuitableForCC {

    /**
     * JAXB resolves the ID in the realm element to the FileRealmEntity with that XML ID; the field
     * is null until unmarshalling sets it, hence the nullable getter.
     */
    @XmlIDREF
    @XmlElement(name = "realm", required = true)
    @Nullable
    private FileRealmEntity realmEntity;

    /**
     * Both switches are boxed Booleans that the getters below unbox; each keeps true unless the
     * XML supplies another value.
     */
    @XmlElement(name = "use-authorization-key", defaultValue = "true")
    @NotNull
    private final Boolean useKey = true;

    @XmlElement(name = "use-authorization-role-key", defaultValue = "true")
    @NotNull
    private final Boolean useRoleKey = true;

    @Nullable
    public FileRealmEntity getRealmEntity() {
        return realmEntity;
    }

    public boolean isUseKey() {
        return useKey;
    }

    public boolean isUseRoleKey() {
        return useRoleKey;
    }
}
