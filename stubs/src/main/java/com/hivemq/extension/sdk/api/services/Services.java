// Stand-in for the broker's extension SDK type: static access to the broker's services.
// The broker stand-in installs the real objects by assigning the public static fields before it
// starts an extension; each accessor returns its field as it is.
package com.hivemq.extension.sdk.api.services;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.events.EventRegistry;
import com.hivemq.extension.sdk.api.services.auth.SecurityRegistry;
import com.hivemq.extension.sdk.api.services.session.ClientService;

import java.util.concurrent.ScheduledExecutorService;

public final class Services {

    public static ClientService clientService;
    public static MetricRegistry metricRegistry;
    public static ScheduledExecutorService extensionExecutorService;
    public static EventRegistry eventRegistry;
    public static SecurityRegistry securityRegistry;

    private Services() {
    }

    public static @NotNull ClientService clientService() {
        return clientService;
    }

    public static @NotNull MetricRegistry metricRegistry() {
        return metricRegistry;
    }

    public static @NotNull ScheduledExecutorService extensionExecutorService() {
        return extensionExecutorService;
    }

    public static @NotNull EventRegistry eventRegistry() {
        return eventRegistry;
    }

    public static @NotNull SecurityRegistry securityRegistry() {
        return securityRegistry;
    }
}
