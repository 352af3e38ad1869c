/*
 * Resolves the permissions that an authorization manager grants, dispatching on the manager
 * entity's class. Allow-all is answered in memory. LDAP managers go to their LdapRealm's
 * repository, which also takes the subtree-search flag. SQL and file managers share the
 * PermissionRepository interface through repository(), useKey and useRoleKey. The realm behind a
 * manager is looked up by the name of its realm entity in the shared RealmManager, and the result
 * is cast to the realm type that the manager's class implies.
 */
package permission;

import auth.AuthorizationVariables;
import auth.model.ControlCenterPermission;
import auth.model.MqttClientPermission;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.authorization.AllowAllAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.AuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.FileAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.LdapAuthorizationManagerEntity;
import com.hivemq.extensions.security.config.entity.authorization.SqlAuthorizationManagerEntity;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

import ldap.LdapRealm;
import realm.RealmManager;
import realm.sql.SqlRealm;
import repository.PermissionRepository;
import filerealm.FileRealm;
import variables.StringVariable;

/**
 * The authorization managers: looks up the permissions that a pipeline's authorization manager
 * grants to the authorization key and role key of an authenticated context.
 */
@Singleton
public class TopicPermissionProvider {

    /**
     * What the allow-all authorization manager grants: every activity on every topic.
     */
    private static final @NotNull MqttClientPermission ALLOW_ALL =
            new MqttClientPermission("#", true, true, true, true, true, true, true, null, "allow-all-authorization-manager");

    /**
     * The source of every realm that the manager types refer to by name.
     */
    private final @NotNull RealmManager realmManager;

    @Inject
    public TopicPermissionProvider(final @NotNull RealmManager realmManager) {
        this.realmManager = realmManager;
    }

    public @NotNull CompletableFuture<List<MqttClientPermission>> getTopicPermissions(
            final @NotNull AuthorizationManagerEntity manager, final @NotNull AuthorizationVariables variables) {

        // No realm is involved. The single grant covers "#" with every flag set.
        if (manager instanceof AllowAllAuthorizationManagerEntity) {
            return CompletableFuture.completedFuture(ImmutableList.of(ALLOW_ALL));
        }
        if (manager instanceof LdapAuthorizationManagerEntity) {
            final LdapAuthorizationManagerEntity ldap = (LdapAuthorizationManagerEntity) manager;
            // The LDAP repository has its own signature with the extra searchSubtree argument, so
            // it cannot share the path below.
            return ((LdapRealm) realmManager.getRealm(ldap.getRealmEntity().getName())).getPermissionRepository()
                    .getMqttPermissions(key(ldap.isUseKey(), variables), roleKey(ldap.isUseRoleKey(), variables), ldap.isSearchSubtree());
        }
        // Managers that are neither allow-all nor LDAP continue as SQL or file managers. Key and
        // role key are each passed through as given or emptied, depending on the manager's flags.
        return repository(manager).getTopicPermissions(key(useKey(manager), variables), roleKey(useRoleKey(manager), variables));
    }

    public @NotNull CompletableFuture<List<ControlCenterPermission>> getControlCenterPermissions(
            final @NotNull AuthorizationManagerEntity manager, final @NotNull AuthorizationVariables variables) {

        // The same LDAP dispatch as for topic permissions, asking the repository for
        // control-center permissions instead.
        if (manager instanceof LdapAuthorizationManagerEntity) {
            final LdapAuthorizationManagerEntity ldap = (LdapAuthorizationManagerEntity) manager;
            return ((LdapRealm) realmManager.getRealm(ldap.getRealmEntity().getName())).getPermissionRepository()
                    .getControlCenterPermissions(key(ldap.isUseKey(), variables), roleKey(ldap.isUseRoleKey(), variables), ldap.isSearchSubtree());
        }
        // Managers that are not LDAP go through the shared SQL/file path, with the same key
        // handling as for topic permissions.
        return repository(manager).getControlCenterPermissions(key(useKey(manager), variables), roleKey(useRoleKey(manager), variables));
    }

    /**
     * The SQL and file authorization managers share the repository interface of their realm.
     */
    private @NotNull PermissionRepository repository(final @NotNull AuthorizationManagerEntity manager) {
        // The cast assumes that the named realm is an SqlRealm. The realm name comes from the
        // manager's own realm entity.
        if (manager instanceof SqlAuthorizationManagerEntity) {
            return ((SqlRealm) realmManager.getRealm(((SqlAuthorizationManagerEntity) manager).getRealmEntity().getName())).getPermissionRepository();
        }
        // Any manager that is not SQL is taken as a file manager here.
        return ((FileRealm) realmManager.getRealm(((FileAuthorizationManagerEntity) manager).getRealmEntity().getName())).getPermissionRepository();
    }

    private static boolean useKey(final @NotNull AuthorizationManagerEntity manager) {
        // This follows the same SQL-or-file split as repository(), so the flag comes from the same
        // manager type.
        return manager instanceof SqlAuthorizationManagerEntity
                ? ((SqlAuthorizationManagerEntity) manager).isUseKey()
                : ((FileAuthorizationManagerEntity) manager).isUseKey();
    }

    private static boolean useRoleKey(final @NotNull AuthorizationManagerEntity manager) {
        // This mirrors useKey for the role-key flag.
        return manager instanceof SqlAuthorizationManagerEntity
                ? ((SqlAuthorizationManagerEntity) manager).isUseRoleKey()
                : ((FileAuthorizationManagerEntity) manager).isUseRoleKey();
    }

    /**
     * A manager told not to use a key looks up an empty one, which matches nothing.
     */
    private static @NotNull StringVariable key(final boolean use, final @NotNull AuthorizationVariables variables) {
        // The replacement keeps only the variable's name and drops its value. For example, with
        // use false and a key of "client-1", the lookup gets a variable with that name but no
        // value.
        return use ? variables.key : new StringVariable(variables.key.getName());
    }

    private static @NotNull StringVariable roleKey(final boolean use, final @NotNull AuthorizationVariables variables) {
        // The role key is emptied the same way when the manager's role-key flag is off.
        return use ? variables.roleKey : new StringVariable(variables.roleKey.getName());
    }
}
