package realm.config;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The content of a file realm's auth file (schema /ese-file-realm.xsd).
 */
@XmlRootElement(name = "ese-file-realm")
@XmlAccessorType(XmlAccessType.NONE)
public class FileRealmConfig {

    /**
     * Both parts are pre-filled so the getters never return null when an element is absent.
     */
    @XmlElement(name = "mqtt")
    private @NotNull MqttConfig mqtt = new MqttConfig();

    @XmlElement(name = "control-center")
    private @NotNull ControlCenterConfig controlCenter = new ControlCenterConfig();

    public @NotNull MqttConfig getMqtt() {
        return mqtt;
    }

    public @NotNull ControlCenterConfig getControlCenter() {
        return controlCenter;
    }
}
