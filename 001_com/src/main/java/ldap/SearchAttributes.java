package ldap;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.unboundid.ldap.sdk.Filter;

/**
 * The search filters of LdapPermissionRepository.
 */
class SearchAttributes {

    /**
     * Matches the permission entries (object class hmq-mqttPermission).
     */
    static final @NotNull Filter MQTT_PERMISSION_FILTER =
            Filter.createEqualityFilter("objectClass", "hmq-mqttPermission");

    /**
     * Matches a client or role entry (object class hmq-mqttClient) that references permission entries by
     * hmq-topicPermission.
     */
    static final @NotNull Filter TOPIC_PERMISSION_FILTER = Filter.createANDFilter(
            Filter.createEqualityFilter("objectClass", "hmq-mqttClient"),
            Filter.createPresenceFilter("hmq-topicPermission"));

    /**
     * Matches the entries that may hold hmq-controlCenterPermission values (object class hmq-controlCenterUser).
     */
    static final @NotNull Filter CONTROL_CENTER_FILTER =
            Filter.createEqualityFilter("objectClass", "hmq-controlCenterUser");
}
