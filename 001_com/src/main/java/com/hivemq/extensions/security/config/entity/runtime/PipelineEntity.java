/*
 * Subclasses get JAXB binding for a name attribute and for one authentication and one
 * authorization manager. The name of the child element found in the XML decides which manager
 * entity class is created. With XmlAccessType.NONE, only the annotated fields take part in
 * binding. No setters are exposed, so the values come from unmarshalling alone.
 */
package com.hivemq.extensions.security.config.entity.runtime;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.authentication.AllowAllAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.AuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.LdapAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.SqlAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.jwt.JwtAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authentication.oauth.OAuthAuthenticationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.AllowAllAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.AuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.FileAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.LdapAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.SqlAuthorizationManagerEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Common part of the pipelines: a unique name and one authentication and one authorization
 * manager. Transient for JAXB, so these properties belong to each pipeline's own XML type and the
 * subclasses can place them in their element order. A missing manager is left null here and
 * disables the pipeline on validation.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public abstract class PipelineEntity {

    /**
     * No initializer, so the field stays null if unmarshalling never sets it.
     */
    @XmlAttribute(name = "name", required = true)
    private @NotNull String name;

    /**
     * Five authentication manager elements can fill this one field, each mapped by its element
     * name to its own entity class. Because each ref has required=false, the pipeline element may
     * omit the manager entirely.
     */
    @XmlElementRefs(value = {
            @XmlElementRef(type = SqlAuthenticationManagerEntity.class, required = false),
            @XmlElementRef(type = JwtAuthenticationManagerEntity.class, required = false),
            @XmlElementRef(type = LdapAuthenticationManagerEntity.class, required = false),
            @XmlElementRef(type = OAuthAuthenticationManagerEntity.class, required = false),
            @XmlElementRef(type = AllowAllAuthenticationManagerEntity.class, required = false)
    })
    private @Nullable AuthenticationManagerEntity authenticationManager;

    /**
     * Four authorization manager types map here in the same way as the authentication refs. The
     * file-based manager appears only in this set.
     */
    @XmlElementRefs(value = {
            @XmlElementRef(type = SqlAuthorizationManagerEntity.class, required = false),
            @XmlElementRef(type = LdapAuthorizationManagerEntity.class, required = false),
            @XmlElementRef(type = FileAuthorizationManagerEntity.class, required = false),
            @XmlElementRef(type = AllowAllAuthorizationManagerEntity.class, required = false)
    })
    private @Nullable AuthorizationManagerEntity authorizationManager;

    public @NotNull String getName() {
        return name;
    }

    /**
     * Null when the XML held none of the five authentication manager elements.
     */
    public @Nullable AuthenticationManagerEntity getAuthenticationManager() {
        return authenticationManager;
    }

    /**
     * Null when the XML held none of the four authorization manager elements.
     */
    public @Nullable AuthorizationManagerEntity getAuthorizationManager() {
        return authorizationManager;
    }
}
