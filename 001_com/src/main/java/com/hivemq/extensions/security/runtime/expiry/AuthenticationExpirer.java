/*
 * Disconnects clients once their authentication expiry, plus a grace period, has passed. Expiry
 * times in milliseconds key a sorted map whose buckets hold client IDs. setConnectionExpiry adds a
 * client to a bucket and stores the time in the connection's attribute store, and onDisconnect
 * reads that time back to drop the client from its bucket. disconnectExpired runs periodically on
 * the executor and reschedules itself each time. Each run removes all due buckets and asks
 * ClientService to disconnect their clients. The runtime settings for interval and grace period
 * are swapped through a volatile field.
 */
package com.hivemq.extensions.security.runtime.expiry;

import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extension.sdk.api.events.client.parameters.DisconnectEventInput;
import com.hivemq.extension.sdk.api.parameter.ClientBasedInput;
import com.hivemq.extension.sdk.api.services.session.ClientService;
import com.hivemq.extensions.security.config.entity.SecurityExtensionConfiguration;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

import static net.logstash.logback.argument.StructuredArguments.value;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class AuthenticationExpirer extends BaseExpirer {
    private static final @NotNull DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS XXX");

    private static final @NotNull Logger log = LoggerFactory.getLogger(AuthenticationExpirer.class);

    /**
     * Connection attribute key under which the expiry is stored as an 8-byte long, so onDisconnect
     * can find the client's bucket.
     */
    protected static final @NotNull String EXP = "authentication-expirer-exp";

    /**
     * Sorted by expiry so that one headMap call yields every due bucket. A bucket is removed from
     * the map before it is drained.
     */
    protected final @NotNull ConcurrentSkipListMap<Long, ClientIdSet> timeStamps = new ConcurrentSkipListMap<>();
    private final @NotNull ClientService clientService;
    private final @NotNull ScheduledExecutorService executor;
    private volatile @NotNull RuntimeEntity config;

    @Inject
    public AuthenticationExpirer(
            final @NotNull ClientService clientService,
            final @NotNull ScheduledExecutorService executor,
            final @NotNull RuntimeEntity config) {
        this.clientService = clientService;
        this.executor = executor;
        this.config = config;

        // The first check runs one interval after construction. Later checks are scheduled by
        // disconnectExpired itself.
        executor.schedule(this::disconnectExpired, config.getExpiryCheckInterval().toMillis(), TimeUnit.MILLISECONDS);
    }

    public void setConnectionExpiry(final @NotNull ClientBasedInput input, final long exp) {
        boolean added = false;
        // Retries when the fetched bucket was drained by expireOlder between lookup and add. That
        // bucket is already out of the map, so the next pass finds none and creates a fresh one.
        while (!added) {
            ClientIdSet set = timeStamps.get(exp);
            if (set == null) {
                final ClientIdSet newSet = new ClientIdSet();
                // putIfAbsent settles a race with another thread creating the same bucket, and the
                // set that won the race is used.
                set = timeStamps.putIfAbsent(exp, newSet);
                if (set == null) {
                    set = newSet;
                }
            }
            if (set.addClientId(input.getClientInformation().getClientId())) {
                // Written only after a bucket has accepted the ID, so the stored time names a
                // bucket the client was added to.
                input.getConnectionInformation().getConnectionAttributeStore().put(EXP, longToByteBuffer(exp));
                added = true;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug(
                    "Setting authentication expiry for {} for client with ID {}.",
                    format.format(exp),
                    value("clientId", input.getClientInformation().getClientId())
            );
        }
    }

    @Override
    public void onDisconnect(final @NotNull DisconnectEventInput input) {

        final Optional<ByteBuffer> optional =
                input.getConnectionInformation().getConnectionAttributeStore().remove(EXP);

        if (optional.isEmpty()) {
            return;
        }

        // The stored buffer was flipped when written, so getLong reads the 8 bytes from position
        // 0.
        final long oldExpiry = optional.get().getLong();
        final ClientIdSet set = timeStamps.get(oldExpiry);
        // No bucket means this expiry was already processed or never registered, so there is
        // nothing to remove.
        if (set == null) {
            return;
        }
        final boolean removed = set.removeClientId(input.getClientInformation().getClientId());
        if (removed && log.isDebugEnabled()) {
            log.debug(
                    "Client authentication expiry at {} for client with ID {} was removed.",
                    format.format(new Date(oldExpiry)),
                    value("clientId", input.getClientInformation().getClientId())
            );
        }
    }

    public void disconnectExpired() {
        try {

            // For example, 10,000 ms now and a 2,000 ms grace period give 8,000. Only expiries
            // strictly below 8,000 are handled, because headMap excludes its key.
            final long minAllowedExpiryTime =
                    System.currentTimeMillis() - config.getExpiryGracePeriod().toMillis();
            expireOlder(minAllowedExpiryTime);

        } catch (final Throwable t) {
            // Exceptions are logged and swallowed so the loop keeps running. Errors are rethrown,
            // but the finally block still reschedules the next run first.
            log.debug("Unhandled exception while disconnecting clients with expired authentication.", t.fillInStackTrace());
            if (t instanceof Error) {
                throw ((Error) t);
            }
        } finally {
            // Rescheduling stops once the executor is shut down. The interval is read from the
            // current config, so a change applies from the next run.
            if (!executor.isShutdown()) {
                executor.schedule(this::disconnectExpired, config.getExpiryCheckInterval().toMillis(), TimeUnit.MILLISECONDS);
            }
        }
    }

    protected void expireOlder(final long minAllowedExpiryTime) {
        // Copies the keys so the loop does not walk a live view of the map while removing from it.
        final ImmutableList<Long> timestamps = ImmutableList.copyOf(timeStamps.headMap(minAllowedExpiryTime).keySet());
        for (final Long timestamp : timestamps) {
            // Null when another run already removed this bucket.
            final ClientIdSet clientIdSet = timeStamps.remove(timestamp);
            if (clientIdSet != null) {
                // Null when the set was already drained. Draining also makes later adds fail,
                // which sends setConnectionExpiry on to a new bucket.
                final Set<String> clientIds = clientIdSet.drainClientIds();
                if (clientIds != null) {
                    for (final String clientId : clientIds) {
                        // Disconnection is asynchronous and only its outcome is logged. The bucket
                        // is already gone by this point, so a failed disconnect is not attempted
                        // again.
                        clientService.disconnectClient(clientId)
                                    .whenComplete((disconnected, throwable) -> {
                                         if (Boolean.TRUE.equals(disconnected)) {
                                             log.debug("Client authentication expired. ID: {}.", value("clientId", clientId));
                                         } else {
                                             log
                                                     .error("Expired client could not be disconnected. ID: {}.", value("clientId", clientId));
                                             if (throwable != null) {
                                                 log.debug("Expired client could not be disconnected. ID: {}. " +
                                                                 "Original exception: ",
                                                         value("clientId", clientId),
                                                         throwable);
                                             }
                                         }
                                     });
                    }
                }
            }
        }
    }

    /**
     * Updates the configuration of the {@link AuthenticationExpirer}.
     * @param configuration the new configuration
     * @return a {@link CompletableFuture} which completes when the configuration was applied
     */
    public @NotNull CompletableFuture<Void> onConfigurationChange(final @NotNull SecurityExtensionConfiguration configuration) {
        // The assignment runs on the executor, and the future completes after it. The next check
        // reads the new grace period and interval.
        return CompletableFuture.supplyAsync(() -> {
            config = configuration.getRuntimeEntity();
            return null;
        }, executor);
    }

    /**
     * Bucket of client IDs for one expiry time. It can be drained once; after that it rejects adds
     * and reports false for removes.
     */
    protected static class ClientIdSet {

        /**
         * Read locks let adds and removes run together on the concurrent set. The write lock in
         * drainClientIds waits for them, so no ID is added after draining.
         */
        private final @NotNull ReadWriteLock lock = new ReentrantReadWriteLock();
        private @Nullable Set<String> clientIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

        public boolean addClientId(final @NotNull String clientId) {
            final Lock lock = this.lock.readLock();
            try {
                lock.lock();
                if (clientIds == null) {
                    return false;
                }
                clientIds.add(clientId);
                return true;
            } finally {
                lock.unlock();
            }

        }

        /**
         * Returns false if the bucket was drained or the ID was not in it.
         */
        public boolean removeClientId(final @NotNull String clientId) {
            final Lock lock = this.lock.readLock();
            try {
                lock.lock();
                if (clientIds == null) {
                    return false;
                }
                return clientIds.remove(clientId);
            } finally {
                lock.unlock();
            }
        }

        public @Nullable Set<String> drainClientIds() {
            final Lock lock = this.lock.writeLock();
            try {
                lock.lock();
                final Set<String> clientIds = this.clientIds;
                this.clientIds = null;
                return clientIds;
            } finally {
                lock.unlock();
            }

        }
    }


    /**
     * Returns the ByteBuffer holding just the given long value
     */
    private static @NotNull ByteBuffer longToByteBuffer(final long value) {
        final ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(value);
        // flip sets position 0 and limit 8, so a reader sees exactly the stored long.
        buffer.flip();
        return buffer;
    }
}
