package repository;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import auth.model.ControlCenterPermission;
import auth.model.MqttClientPermission;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import variables.StringVariable;

/**
 * The permissions a realm grants to a user and to its roles. The user is looked up by the value of
 * the user variable; the roles variable holds the role names, each enclosed in "{{" and "}}".
 * User permissions come first, then role permissions in role order.
 */
public interface PermissionRepository {

    @NotNull CompletableFuture<List<MqttClientPermission>> getTopicPermissions(
            @NotNull StringVariable user,
            @NotNull StringVariable roles);

    @NotNull CompletableFuture<List<ControlCenterPermission>> getControlCenterPermissions(
            @NotNull StringVariable user,
            @NotNull StringVariable roles);
}
