/*
 * Supplies a Jackson ObjectMapper built by ObjectMapperModule.provideObjectMapper(). Every get()
 * builds a new mapper, and the component's DoubleCheck wrapper limits that to one mapper per
 * component. create() returns a single shared factory held in a lazily initialised holder class.
 */
package security.providers;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class ObjectMapperFactory implements Factory<ObjectMapper> {
    @Override
    public ObjectMapper get() {
        return provideObjectMapper();
    }

    public static ObjectMapperFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static ObjectMapper provideObjectMapper() {
        return Preconditions.checkNotNullFromProvides(ObjectMapperModule.provideObjectMapper());
    }

    private static final class InstanceHolder {
        private static final ObjectMapperFactory INSTANCE = new ObjectMapperFactory();
    }
}
