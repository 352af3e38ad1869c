/*
 * Builds the Jackson mapper with the Afterburner module registered and FAIL_ON_UNKNOWN_PROPERTIES
 * turned off, so JSON fields without a matching property are ignored instead of raising an
 * exception.
 */
package security.providers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.afterburner.AfterburnerModule;
import com.hivemq.extension.sdk.api.annotations.NotNull;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public interface ObjectMapperModule {

    @Provides
    @Singleton
    @NotNull
    static ObjectMapper provideObjectMapper() {
        return new ObjectMapper()
                .registerModule(new AfterburnerModule())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
