package app.auth.util;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.Optional;
import java.util.function.BiFunction;

import org.apache.commons.lang3.Functions;

public class FunctionUtils {

    /**
     * Any exception the function throws yields an empty Optional, checked or unchecked. A null
     * result does too.
     */
    @NotNull
    public static <I, O, E extends Exception> Optional<O> tryApply(
            @NotNull final I input, @NotNull final Functions.FailableFunction<I, O, E> function) {

        try {
            return Optional.ofNullable(function.apply(input));
        } catch (final Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Compose two {@link BiFunction}s such as second(x, first(x, y)).
     *
     * @param first  - The inner function.
     * @param second - The outer function.
     * @return the two composed functions.
     */
    @NotNull
    public static <I, O> BiFunction<I, O, O> compose(@NotNull final BiFunction<I, O, O> first,
            final @NotNull BiFunction<I, O, O> second) {
        // Example: compose(f, g).apply(x, y) equals g(x, f(x, y)), so first runs before second.
        return (t, u) -> second.apply(t, first.apply(t, u));
    }


}
