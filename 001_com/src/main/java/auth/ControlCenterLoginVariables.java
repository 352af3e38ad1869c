/*
 * Wraps a Control Center login's username and password as constant string variables. Later writes
 * to them are ignored, and both can be looked up or substituted by name.
 */
package auth;

import com.google.common.collect.ImmutableMap;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthInput;

import variables.ConstantStringVariable;
import variables.Variable;

public class ControlCenterLoginVariables {

    public final @NotNull ConstantStringVariable username;
    public final @NotNull ConstantStringVariable password;

    public ControlCenterLoginVariables(final @NotNull ControlCenterAuthInput input) {
        // The names are fixed strings, not ESEVariable names, and the values are read from the
        // input once, here.
        username = new ConstantStringVariable("control-center-login", input.getUsername());
        password = new ConstantStringVariable("control-center-password", input.getPassword());
    }

    /**
     * Registers each variable under its own getName, so the map key and the variable's name always
     * agree.
     */
    public @NotNull ImmutableMap.Builder<String, Variable<?>> putVariables(final @NotNull ImmutableMap.Builder<String, Variable<?>> builder) {
        return builder.put(username.getName(), username)
                .put(password.getName(), password);
    }

}
