package com.hivemq.extensions.security.config.entity.accesslog;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The optional <access-log> element. By default the log goes to
 * <broker-home>/log/access/access.log and not to the broker's own log.
 */
@XmlRootElement(name = "access-log")
@XmlAccessorType(XmlAccessType.NONE)
public class AccessLogEntity {

    @XmlElement(name = "enabled", defaultValue = "true")
    private @NotNull Boolean enabled = true;

    @XmlElement(name = "file-name", defaultValue = "access")
    private @NotNull String fileName = "access";

    @XmlElement(name = "sub-folder", defaultValue = "access")
    private @NotNull String subFolder = "access";

    /**
     * Also hand the events to the broker's log.
     */
    @XmlElement(name = "write-through", defaultValue = "false")
    private @NotNull Boolean writeThrough = false;

    public boolean isEnabled() {
        return enabled;
    }

    public @NotNull String getFileName() {
        return fileName;
    }

    public @NotNull String getSubFolder() {
        return subFolder;
    }

    public boolean isWriteThrough() {
        return writeThrough;
    }
}
