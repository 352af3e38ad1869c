/*
 * Binds the file-configuration element to a single file path read from its file-path child. The
 * field is initialized, so the getter returns a non-null string even when the element is absent
 * from the XML.
 */
package com.hivemq.extensions.security.config.entity.realm.file;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "file-configuration")
public class FileConfigurationEntity {

    @XmlElement(name = "file-path", required = true, defaultValue = "")
    private @NotNull String filePath = "";

    public @NotNull String getFilePath() {
        return filePath;
    }

}
