package com.hivemq.extensions.security.runtime.expiry;

import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListener;

/**
 * The client lifecycle listener through which the broker tells an expirer of disconnected clients.
 */
public abstract class BaseExpirer implements ClientLifecycleEventListener {
}
