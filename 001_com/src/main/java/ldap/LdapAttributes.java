package ldap;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.unboundid.ldap.sdk.SearchResultEntry;

/**
 * The attributes of an hmq-mqttPermission entry and how they are read.
 */
class LdapAttributes {

    /**
     * Multi-valued; each value 0, 1 or 2 allows that QoS level.
     */
    private static final @NotNull String QOS_ATTRIBUTE = "hmq-qos";

    static final @NotNull String[] MQTT_PERMISSION_ATTRIBUTES = {
            "hmq-topicFilter",
            "hmq-publish",
            "hmq-subscribe",
            "hmq-share",
            "hmq-retain",
            QOS_ATTRIBUTE,
            "hmq-sharedGroup"};

    /**
     * The first value, or null when the entry lacks the attribute.
     */
    static @Nullable String getStringAttribute(final @NotNull SearchResultEntry entry, final @NotNull String name) {
        return entry.getAttributeValue(name);
    }

    /**
     * True only for a true value (TRUE, yes, on, 1, ...); a missing or other value is false.
     */
    static boolean getBooleanAttribute(final @NotNull SearchResultEntry entry, final @NotNull String name) {
        return Boolean.TRUE.equals(entry.getAttributeValueAsBoolean(name));
    }

    /**
     * Index i is true when the QoS attribute holds the value i; no attribute allows no QoS.
     */
    static @NotNull boolean[] getQosFlags(final @NotNull SearchResultEntry entry) {
        final boolean[] flags = new boolean[3];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = entry.hasAttributeValue(QOS_ATTRIBUTE, String.valueOf(i));
        }
        return flags;
    }
}
