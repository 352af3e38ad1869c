/*
 * Adapts the host extension runtime into injectable bindings. The constructor resolves the HiveMQ
 * home and extension home folders from the start input once, and the two folder methods return
 * those stored values. The remaining methods call the SDK's static Services, EnterpriseServices
 * and Builders accessors each time they are invoked. An instance must be passed to the component
 * builder, whose factories call these methods directly.
 */
package security.providers;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.services.EnterpriseServices;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extension.sdk.api.services.builder.Builders;
import com.hivemq.extension.sdk.api.services.builder.TopicPermissionBuilder;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.session.ClientService;

import dagger.Module;
import dagger.Provides;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Named;
import javax.inject.Singleton;

import modules.SecurityModuleSupport;

@Module
public class ExtensionModule {

    @NotNull
    private final File hivemqHomeFolder;
    @NotNull
    private final File extensionHomeFolder;

    public ExtensionModule(@NotNull final ExtensionStartInput input) {
        this.hivemqHomeFolder = SecurityModuleSupport.resolveHivemqHome(input);
        this.extensionHomeFolder = input.getExtensionInformation().getExtensionHomeFolder();

    }

    @Provides
    @Singleton
    @NotNull MetricRegistry metricRegistry() {
        return Services.metricRegistry();
    }

    @Provides
    @Singleton
    @NotNull ExecutorService extensionExecutorService() {
        return Services.extensionExecutorService();
    }

    @Provides
    @Singleton
    @NotNull ScheduledExecutorService scheduledExecutorService() {
        // The scheduled executor binding uses the same Services.extensionExecutorService()
        // accessor as the plain executor binding above.
        return Services.extensionExecutorService();
    }

    @Provides
    @Singleton
    @NotNull ControlCenterService controlCenterService() {
        return EnterpriseServices.controlCenterService();
    }

    @Provides
    @Singleton
    @NotNull ClientService clientService() {
        return Services.clientService();
    }

    /**
     * Not singleton-scoped: each call returns a new builder from Builders.topicPermission().
     */
    @Provides
    @NotNull TopicPermissionBuilder topicPermissionBuilder() {
        return Builders.topicPermission();
    }

    @Provides
    @Singleton
    @Named("extension-home")
    @NotNull File extensionHomeFolderProvided() {
        return extensionHomeFolder;
    }

    @Provides
    @Singleton
    @Named("isolated-extension-classloader")
    @NotNull ClassLoader isolatedClassLoader() {
        // Returns the context class loader of whichever thread calls this method. In the component
        // the result is cached, so the thread that first resolves it decides which loader every
        // consumer gets.
        return Thread.currentThread().getContextClassLoader();
    }

    @Provides
    @Singleton
    @Named("hivemq-home")
    @NotNull File hivemqHomeFolderProvided() {
        return hivemqHomeFolder;
    }
}
