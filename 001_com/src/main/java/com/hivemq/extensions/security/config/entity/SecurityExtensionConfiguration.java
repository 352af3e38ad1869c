/*
 * Maps the root enterprise-security-extension XML element to Java objects through field access. It
 * carries a version attribute, optional runtime and access-log sections, and two required wrapper
 * elements that list realms and pipelines. Each child of a wrapper is turned into one of several
 * subclasses according to its element name. Sections that are absent keep the default objects
 * created by the field initializers. The getters return the fields themselves, so a caller that
 * changes a returned list changes the configuration.
 */
package com.hivemq.extensions.security.config.entity;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.accesslog.AccessLogEntity;
import com.hivemq.extensions.security.config.entity.realm.RealmEntity;
import com.hivemq.extensions.security.config.entity.realm.file.FileRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.jwt.JwtRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.ldap.LdapRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.oauth.OAuthRealmEntity;
import com.hivemq.extensions.security.config.entity.realm.sql.SqlRealmEntity;
import com.hivemq.extensions.security.config.entity.runtime.ControlCenterPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.ControlCenterRedirectPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.ListenerPipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.PipelineEntity;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "enterprise-security-extension")
@XmlAccessorType(XmlAccessType.FIELD)
public class SecurityExtensionConfiguration {

    @XmlAttribute(name = "version")
    @NotNull
    private String version;

    /**
     * The element is optional. When it is missing, the instance created here stays in place, so
     * callers get a default runtime section instead of null.
     */
    @XmlElementRef(required = false)
    @NotNull
    private RuntimeEntity runtimeEntity = new RuntimeEntity();

    @XmlElementRef(required = false)
    @NotNull
    private AccessLogEntity accessLogEntity = new AccessLogEntity();

    /**
     * The children of the realms wrapper are matched by element name against the root element of
     * each of the five listed types, which decides the subclass built. They are added in document
     * order, and a type that is not listed here cannot appear in the list.
     */
    @SuppressWarnings("CdiInjectionPointsInspection")
    @XmlElementWrapper(name = "realms", required = true)
    @XmlElementRefs(value = {
            @XmlElementRef(type = SqlRealmEntity.class),
            @XmlElementRef(type = JwtRealmEntity.class),
            @XmlElementRef(type = LdapRealmEntity.class),
            @XmlElementRef(type = FileRealmEntity.class),
            @XmlElementRef(type = OAuthRealmEntity.class)
    })

    @NotNull
    private List<RealmEntity> realms = new ArrayList<>();

    /**
     * Works like the realms list. Each child of the pipelines wrapper becomes a listener, control
     * center or control center redirect pipeline, depending on its element name.
     */
    @SuppressWarnings("CdiInjectionPointsInspection")
    @XmlElementWrapper(name = "pipelines", required = true)
    @XmlElementRefs(value = {
            @XmlElementRef(type = ListenerPipelineEntity.class),
            @XmlElementRef(type = ControlCenterPipelineEntity.class),
            @XmlElementRef(type = ControlCenterRedirectPipelineEntity.class)
    })
    @NotNull
    private List<PipelineEntity> pipelines = new ArrayList<>();

    @NotNull
    public String getVersion() {
        return version;
    }

    @NotNull
    public RuntimeEntity getRuntimeEntity() {
        return runtimeEntity;
    }

    @NotNull
    public AccessLogEntity getAccessLogEntity() {
        return accessLogEntity;
    }

    @NotNull
    public List<RealmEntity> getRealms() {
        return realms;
    }

    @NotNull
    public List<PipelineEntity> getPipelines() {
        return pipelines;
    }
}
