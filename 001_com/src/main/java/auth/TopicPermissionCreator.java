/*
 * Turns configured client permissions into broker topic permissions in two steps.
 * substituteVariables fills ${name} placeholders in topics and shared groups from a context's
 * string variables and drops any entry whose substituted topic gains wildcards. createPermissions
 * then maps each remaining entry to an ALLOW permission built with a builder from the injected
 * provider, skipping entries that lack an activity or a QoS.
 */
package auth;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.auth.parameter.TopicPermission;
import com.hivemq.extension.sdk.api.services.builder.TopicPermissionBuilder;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import auth.model.MqttClientPermission;
import app.auth.spi.EntityLookup;
import variables.StringVariable;
import variables.Variable;

@Singleton
public class TopicPermissionCreator {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(TopicPermissionCreator.class);

    private final @NotNull Provider<TopicPermissionBuilder> permissionBuilderProvider;

    @Inject
    public TopicPermissionCreator(final @NotNull Provider<TopicPermissionBuilder> permissionBuilderProvider) {
        this.permissionBuilderProvider = permissionBuilderProvider;
    }

    /**
     * Returns new permissions whose topic and shared group have ${name} placeholders replaced by
     * string variable values. The remaining fields come from the passed permission. A permission
     * whose values bring MQTT wildcards into its topic is left out.
     */
    @NotNull
    public List<MqttClientPermission> substituteVariables(final @NotNull List<MqttClientPermission> clientPermissions,
                                                          final @NotNull EntityLookup<?, ?> entityLookup) {

        // One substitutor serves the whole list. Each placeholder is looked up when replace runs,
        // so it sees the variables' values at that moment.
        final StringSubstitutor substitutor = createSubstitutor(entityLookup);

        final ImmutableList.Builder<MqttClientPermission> resultBuilder = ImmutableList.builder();

        for (final MqttClientPermission permission : clientPermissions) {
            // For example, with topic "a/${x}/b" and string variable x holding "c/+", the result
            // "a/c/+/b" has one wildcard against zero in the template, so the entry is skipped.
            final String topic = substitutor.replace(permission.getTopic());
            // A value that brings MQTT wildcards into the topic filter would widen it, so such a
            // permission is not granted.
            if (countWildcards(topic) > countWildcards(permission.getTopic())) {
                continue;
            }
            final MqttClientPermission result = new MqttClientPermission(
                    topic,
                    substitutor.replace(permission.getSharedGroup()),
                    permission
            );
            resultBuilder.add(result);
        }
        return resultBuilder.build();
    }

    /**
     * Counts every '+' and '#' character, not only whole topic levels: "a/+/#" gives 2 and "a+b"
     * gives 1.
     */
    private static long countWildcards(final @NotNull String topic) {
        return topic.chars().filter(c -> c == '+' || c == '#').count();
    }

    /**
     * When the lookup returns null, StringSubstitutor leaves the ${name} text in place. A defined
     * string variable whose value is null yields an empty string, so "${x}/b" becomes "/b".
     */
    public static @NotNull StringSubstitutor createSubstitutor(final @NotNull EntityLookup<?, ?> entityLookup) {
        return new StringSubstitutor(variableName -> {
            if (variableName == null) {
                return null;
            }

            final Variable<?> variable = entityLookup.findByName(variableName);

            if (variable == null) {
                LOG.warn(
                        "Only defined variables can be used for substitution, but variable {} was used.",
                        variableName
                );
                return null;
            }

            // Byte variables, and any other kind that is not a StringVariable, are refused with a
            // warning.
            if (!(variable instanceof StringVariable)) {
                LOG.warn(
                        "Only string variables can be used for substitution, but variable {} was used.",
                        variableName
                );
                return null;
            }

            String stringValue = ((StringVariable)variable).getStringValue();

            return stringValue != null ? stringValue : "";
        });
    }

    /**
     * Every permission built here has type ALLOW. Entries with a null activity or QoS are dropped
     * without logging instead of failing.
     */
    public @NotNull List<TopicPermission> createPermissions(final @NotNull List<MqttClientPermission> clientPermissions) {

        final ImmutableList.Builder<TopicPermission> permissionsBuilder = ImmutableList.builder();

        for (final MqttClientPermission clientPermission : clientPermissions) {

            final TopicPermission.MqttActivity activity = clientPermission.getActivity();
            if (activity == null) {
                continue;
            }

            final TopicPermission.Qos qos = clientPermission.getQos();
            if (qos == null) {
                continue;
            }

            // A builder is requested from the provider for each entry.
            final TopicPermissionBuilder permissionBuilder = permissionBuilderProvider.get()
                    .topicFilter(clientPermission.getTopic())
                    .type(TopicPermission.PermissionType.ALLOW)
                    .activity(activity)
                    .qos(qos)
                    .retain(clientPermission.getRetain())
                    .sharedSubscription(clientPermission.getSharedSubscription());

            // A null or empty group is not passed on, so the builder keeps its own default.
            if (clientPermission.getSharedGroup() != null && !clientPermission.getSharedGroup().isEmpty()) {
                permissionBuilder.sharedGroup(clientPermission.getSharedGroup());
            }

            permissionsBuilder.add(permissionBuilder.build());
        }

        return permissionsBuilder.build();
    }

}
