/*
 * Each constant carries three facts: its XML spelling, which is also its auth-context key; whether
 * it holds a string or bytes; and whether it is read-only. Only the five mqtt- constants are
 * read-only. The authentication and authorization constants and the twelve gp slots are writable.
 */
package com.hivemq.extensions.security.config.entity;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The variables a pipeline works on. The XML value of each constant is its name, so
 * "<from>mqtt-username</from>" reads MQTT_USERNAME. The CONNECT packet fields are constants:
 * preprocessors may read them but not write them.
 */
@XmlType(name = "ese-variable")
@XmlEnum
public enum ESEVariable {
    /**
     * The same text appears twice, once in XmlEnumValue for JAXB and once as the name for getName.
     * A rename must change both, or the XML spelling and the context key will differ.
     */
    @XmlEnumValue("mqtt-clientid") MQTT_CLIENTID("mqtt-clientid", Type.STRING, true),
    @XmlEnumValue("mqtt-username") MQTT_USERNAME("mqtt-username", Type.STRING, true),
    /**
     * Password and authentication data are BYTE because MQTT carries them as binary data, while
     * client id, username and method are strings.
     */
    @XmlEnumValue("mqtt-password") MQTT_PASSWORD("mqtt-password", Type.BYTE, true),
    @XmlEnumValue("mqtt-authentication-method") MQTT_AUTHENTICATION_METHOD("mqtt-authentication-method", Type.STRING, true),
    @XmlEnumValue("mqtt-authentication-data") MQTT_AUTHENTICATION_DATA("mqtt-authentication-data", Type.BYTE, true),
    @XmlEnumValue("authentication-key") AUTHENTICATION_KEY("authentication-key", Type.STRING, false),
    /**
     * The constant name differs from its XML value here: "authentication-secret" reads
     * AUTHENTICATION_BYTE_SECRET.
     */
    @XmlEnumValue("authentication-secret") AUTHENTICATION_BYTE_SECRET("authentication-secret", Type.BYTE, false),
    @XmlEnumValue("authorization-key") AUTHORIZATION_KEY("authorization-key", Type.STRING, false),
    @XmlEnumValue("authorization-role-key") AUTHORIZATION_ROLE_KEY("authorization-role-key", Type.STRING, false),
    /**
     * Six BYTE and six STRING slots follow, all writable, with no fixed meaning given in this
     * enum.
     */
    @XmlEnumValue("gp-byte-1") GP_BYTE_1("gp-byte-1", Type.BYTE, false),
    @XmlEnumValue("gp-byte-2") GP_BYTE_2("gp-byte-2", Type.BYTE, false),
    @XmlEnumValue("gp-byte-3") GP_BYTE_3("gp-byte-3", Type.BYTE, false),
    @XmlEnumValue("gp-byte-4") GP_BYTE_4("gp-byte-4", Type.BYTE, false),
    @XmlEnumValue("gp-byte-5") GP_BYTE_5("gp-byte-5", Type.BYTE, false),
    @XmlEnumValue("gp-byte-6") GP_BYTE_6("gp-byte-6", Type.BYTE, false),
    @XmlEnumValue("gp-string-1") GP_STRING_1("gp-string-1", Type.STRING, false),
    @XmlEnumValue("gp-string-2") GP_STRING_2("gp-string-2", Type.STRING, false),
    @XmlEnumValue("gp-string-3") GP_STRING_3("gp-string-3", Type.STRING, false),
    @XmlEnumValue("gp-string-4") GP_STRING_4("gp-string-4", Type.STRING, false),
    @XmlEnumValue("gp-string-5") GP_STRING_5("gp-string-5", Type.STRING, false),
    @XmlEnumValue("gp-string-6") GP_STRING_6("gp-string-6", Type.STRING, false);

    /**
     * STRING variables are StringVariables in the auth context, BYTE variables ByteVariables.
     */
    public enum Type {
        STRING,
        BYTE
    }

    private final @NotNull String name;
    private final @NotNull Type type;
    /**
     * True only for the five mqtt- constants.
     */
    private final boolean constant;

    ESEVariable(final @NotNull String name, final @NotNull Type type, final boolean constant) {
        this.name = name;
        this.type = type;
        this.constant = constant;
    }

    /**
     * The key under which the auth context holds this variable.
     */
    public @NotNull String getName() {
        return name;
    }

    public @NotNull Type getType() {
        return type;
    }

    public boolean isConstant() {
        return constant;
    }
}
