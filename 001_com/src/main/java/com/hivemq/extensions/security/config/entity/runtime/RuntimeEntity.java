package com.hivemq.extensions.security.config.entity.runtime;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.time.Duration;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The optional <runtime> element. Every setting has a default, and every time is given in
 * milliseconds.
 */
@XmlRootElement(name = "runtime")
@XmlAccessorType(XmlAccessType.NONE)
public class RuntimeEntity {

    /**
     * How long one authentication or authorization may take before it times out.
     */
    @XmlElement(name = "ese-timeout", defaultValue = "10000")
    private @NotNull Long eseTimeout = 10_000L;

    @XmlElement(name = "ldap-query-timeout", defaultValue = "5000")
    private @NotNull Long ldapQueryTimeout = 5_000L;

    /**
     * Pooled LDAP connections beyond three that stayed unneeded this long are closed.
     */
    @XmlElement(name = "ldap-connection-cleanup", defaultValue = "60000")
    private @NotNull Long ldapConnectionCleanup = 60_000L;

    /**
     * Maximum age of a pooled LDAP connection; absent means no limit.
     */
    @XmlElement(name = "ldap-connection-lifetime")
    private @Nullable Long ldapConnectionLifetime;

    /**
     * Maximum number of pooled connections per LDAP realm; the pool opens three at start.
     */
    @XmlElement(name = "ldap-thread-pool-size", defaultValue = "10")
    private @NotNull Integer ldapThreadPoolSize = 10;

    @XmlElement(name = "authentication-cache-size", defaultValue = "10000")
    private @NotNull Long authenticationCacheSize = 10_000L;

    @XmlElement(name = "authentication-cache-time", defaultValue = "300000")
    private @NotNull Long authenticationCacheTime = 300_000L;

    /**
     * Maximum number of pooled connections per SQL realm.
     */
    @XmlElement(name = "sql-thread-pool-size", defaultValue = "10")
    private @NotNull Integer sqlThreadPoolSize = 10;

    /**
     * When true, SQL realms with TLS encrypt without checking the server certificate.
     */
    @XmlElement(name = "trust-all-tls-sql-realms", defaultValue = "false")
    private @NotNull Boolean trustAllTlsSqlRealms = false;

    @XmlElement(name = "expiry-check-interval", defaultValue = "10000")
    private @NotNull Long expiryCheckInterval = 10_000L;

    /**
     * A client is disconnected once its authentication expired longer ago than this.
     */
    @XmlElement(name = "expiry-grace-period", defaultValue = "0")
    private @NotNull Long expiryGracePeriod = 0L;

    public @NotNull Duration getEseTimeout() {
        return Duration.ofMillis(eseTimeout);
    }

    public @NotNull Duration getLdapQueryTimeout() {
        return Duration.ofMillis(ldapQueryTimeout);
    }

    public @NotNull Duration getLdapConnectionCleanup() {
        return Duration.ofMillis(ldapConnectionCleanup);
    }

    public @Nullable Duration getLdapConnectionLifetime() {
        return ldapConnectionLifetime == null ? null : Duration.ofMillis(ldapConnectionLifetime);
    }

    public int getLdapThreadPoolSize() {
        return ldapThreadPoolSize;
    }

    public long getAuthenticationCacheSize() {
        return authenticationCacheSize;
    }

    public @NotNull Duration getAuthenticationCacheTime() {
        return Duration.ofMillis(authenticationCacheTime);
    }

    public int getSqlThreadPoolSize() {
        return sqlThreadPoolSize;
    }

    public boolean trustAllTlsSqlRealms() {
        return trustAllTlsSqlRealms;
    }

    public @NotNull Duration getExpiryCheckInterval() {
        return Duration.ofMillis(expiryCheckInterval);
    }

    public @NotNull Duration getExpiryGracePeriod() {
        return Duration.ofMillis(expiryGracePeriod);
    }
}
