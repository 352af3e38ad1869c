/*
 * Binds the SQL realm's configuration element to database connection settings: type, name, host,
 * port, username, password and an optional TLS section. Every field except TLS is marked required
 * in the mapping, yet none has an initializer. So any value missing from the XML stays null until
 * its setter is called.
 */
package com.hivemq.extensions.security.config.entity.realm.sql;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.realm.tls.TlsEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "configuration")
public class DbConfigurationEntity {

    @XmlElement(name = "db-type", required = true)
    private @NotNull SqlType dbType;

    @XmlElement(name = "db-name", required = true)
    private @NotNull String dbName;

    @XmlElement(name = "db-host", required = true)
    private @NotNull String dbHost;

    /**
     * Boxed so binding can leave it unset. getDBPort unboxes it to int, so calling that getter
     * before a port is bound or set throws NullPointerException.
     */
    @XmlElement(name = "db-port", required = true)
    private @NotNull Integer dbPort;

    @XmlElement(name = "db-username", required = true)
    private @NotNull String dbUsername;

    @XmlElement(name = "db-password", required = true)
    private @NotNull String dbPassword;

    /**
     * XmlElementRef takes the element name from TlsEntity's own root element declaration. When no
     * such element is present the field stays null.
     */
    @XmlElementRef(required = false)
    private @Nullable TlsEntity tlsEntity;

    public @NotNull SqlType getDbType() {
        return dbType;
    }

    public @NotNull String getDbName() {
        return dbName;
    }

    public @NotNull String getDbHost() {
        return dbHost;
    }

    public int getDBPort() {
        return dbPort;
    }

    public @NotNull String getDbPassword() {
        return dbPassword;
    }

    public @NotNull String getDbUsername() {
        return dbUsername;
    }

    public @Nullable TlsEntity getTlsEntity() {
        return tlsEntity;
    }

    /**
     * The setters let code build a configuration without XML. setDbPort boxes its int into the
     * Integer field, which makes the port non-null from then on.
     */
    public void setDbType(final @NotNull SqlType dbType) {
        this.dbType = dbType;
    }

    public void setDbName(final @NotNull String dbName) {
        this.dbName = dbName;
    }

    public void setDbHost(final @NotNull String dbHost) {
        this.dbHost = dbHost;
    }

    public void setDbPort(final int dbPort) {
        this.dbPort = dbPort;
    }

    public void setDbPassword(final @NotNull String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public void setDbUsername(final @NotNull String dbUsername) {
        this.dbUsername = dbUsername;
    }

    public void setTlsEntity(final @NotNull TlsEntity tlsEntity) {
        this.tlsEntity = tlsEntity;
    }

}
