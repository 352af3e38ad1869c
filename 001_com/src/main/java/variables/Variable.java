package variables;

import com.hivemq.extension.sdk.api.annotations.Nullable;

/**
 * Variable is and entity which holds some value. This instances are set once per MQTT CONNECT / Auth event;
 *
 * @param <T> type of associated value
 */
public interface Variable<T> {

    /**
     * Is variable associated with some properties of MQTT packet and cannot be modified by application.
     *
     * @return is variable is constant
     */
    boolean isConstant();

    /**
     * Return typed value stored within variable.
     * @return value associated with variable
     */
    @Nullable T getValue();

    /**
     * Sets value associated with variable.
     * @param value new value associated with
     */
    void setValue(@Nullable T value);
}
