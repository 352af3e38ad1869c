/*
 * Looks up MQTT client and control-center permissions in an LDAP directory for one realm, running
 * each lookup on the given executor and returning a future. A client's own DN and each DN resolved
 * from its reference template are queried in turn, and their permissions are joined into one list.
 * MQTT lookups go through two caches keyed by DN and search mode, one for users and one for roles,
 * and each permission entry is also cached by its own DN; control-center lookups are not cached.
 * The public lookups reach LDAP only after a tryLock on the shared lock succeeds, so while the
 * lock can't be had a lookup yields nothing instead of waiting.
 */
package ldap;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import com.hivemq.extensions.security.config.entity.runtime.RuntimeEntity;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPInterface;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import accesslog.AuthenticationCache;
import auth.model.ControlCenterPermission;
import auth.model.MqttClientPermission;
import variables.StringVariable;
import placeholder.PlaceholderExpander;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapPermissionRepository {

    @NotNull
    private static final Logger log = LoggerFactory.getLogger(LdapPermissionRepository.class);

    @NotNull
    private final LDAPInterface ldap;

    /**
     * Shared with the realm and its other readers; only tryLock is used here, so a lookup gives up
     * at once while the realm holds the lock exclusively.
     */
    @NotNull
    private final Lock lock;

    @NotNull
    private final ExecutorService executor;

    @NotNull
    private final LdapRealm realm;

    @NotNull
    private final RuntimeEntity entity;

    @NotNull
    private final PlaceholderExpander templateResolver;

    /**
     * Keyed by the DN of one permission entry alone, so a parsed permission is shared by every
     * client or role that references it; entries expire a day after writing.
     */
    @NotNull
    private final AuthenticationCache<String, MqttClientPermission> permissionCache;

    /**
     * Filled from role DNs resolved from the references template, keyed by DN plus search mode;
     * one-day expiry, at most 10,000 entries.
     */
    @NotNull
    private final AuthenticationCache<CacheKey, List<MqttClientPermission>> roleCache;

    /**
     * Same key as roleCache but for the user's own DN; entries drop five minutes after writing, so
     * a changed user entry is read again on the first lookup after that, against a day for roles.
     */
    @NotNull
    private final AuthenticationCache<CacheKey, List<MqttClientPermission>> userCache;

    /**
     * Times whole MQTT and control-center lookups, cache hits included.
     */
    @NotNull
    private final com.codahale.metrics.Timer queryTimer;

    @NotNull
    private final Counter failedSearches;

    /**
     * Kept apart from failedSearches so MQTT and control-center search failures show up as
     * separate metrics.
     */
    @NotNull
    private final Counter controlCenterFailedSearches;

    LdapPermissionRepository(
            final @NotNull LDAPInterface ldap,
            final @NotNull Lock lock,
            final @NotNull ExecutorService executor,
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull LdapRealm realm,
            final @NotNull RuntimeEntity entity) {

        this.ldap = ldap;
        this.lock = lock;
        this.executor = executor;
        this.realm = realm;
        this.entity = entity;

        // Every metric name ends in the realm name, so each realm gets its own meters, timer and
        // counters in the shared registry.
        this.permissionCache = new AuthenticationCache<>(
                CacheBuilder.newBuilder()
                        .expireAfterWrite(1, TimeUnit.DAYS)
                        .maximumSize(10_000)
                        .build(),
                metricRegistry.meter("com.hivemq.extensions.ese.ldap.mqtt-permission.cache.hitrate." + realm.getName()));

        this.roleCache = new AuthenticationCache<>(
                CacheBuilder.newBuilder()
                        .expireAfterWrite(1, TimeUnit.DAYS)
                        .maximumSize(10_000)
                        .build(),
                metricRegistry.meter("com.hivemq.extensions.ese.ldap.mqtt-permission.role.cache.hitrate." + realm.getName()));

        this.userCache = new AuthenticationCache<>(
                CacheBuilder.newBuilder()
                        .expireAfterWrite(5, TimeUnit.MINUTES)
                        .maximumSize(10_000)
                        .build(),
                metricRegistry.meter("com.hivemq.extensions.ese.ldap.mqtt-permission.user.cache.hitrate." + realm.getName()));
        this.queryTimer =
                metricRegistry.timer("com.hivemq.extensions.ese.ldap.mqtt-permission.time." + realm.getName());
        this.failedSearches =
                metricRegistry.counter("com.hivemq.extensions.ese.ldap.mqtt-permission.search.failed." + realm.getName());
        this.controlCenterFailedSearches =
                metricRegistry.counter("com.hivemq.extensions.ese.ldap.control-center-permission.search.failed." + realm.getName());

        // Reference values use {{ and }} as placeholder delimiters; each string that resolve
        // returns is then searched as a role DN.
        this.templateResolver = new PlaceholderExpander("{{", "}}", "ldap-permission-repository");
    }

    /**
     * Returns the user's own permissions followed by those of each resolved role DN, in that
     * order, with duplicates kept. A null or blank user or references value skips that part, and a
     * null from getCachedPermissions (lock busy or search failed) adds nothing. The future still
     * completes normally, possibly with a shorter or empty list. searchSubtree picks directory or
     * referenced lookups for both parts.
     */
    public @NotNull CompletableFuture<List<MqttClientPermission>> getMqttPermissions(
            final @NotNull StringVariable user,
            final @NotNull StringVariable references,
            final boolean searchSubtree) {

        return CompletableFuture.supplyAsync(
                () -> {
                    // The timer context closes when the lambda returns, so the recorded time spans
                    // every cache lookup and search of this call.
                    try (com.codahale.metrics.Timer.Context ignored = queryTimer.time()) {

                        final ImmutableList.Builder<MqttClientPermission> resultBuilder = ImmutableList.builder();

                        // user based
                        final String dn = user.getStringValue();
                        if (dn != null && !dn.isBlank()) {
                            final List<MqttClientPermission> permissions = getCachedPermissions(searchSubtree, dn, userCache);
                            if (permissions != null) {
                                resultBuilder.addAll(permissions);
                            }
                        }

                        // role based
                        final String referencesValue = references.getStringValue();
                        if (referencesValue != null && !referencesValue.isBlank()) {
                            // Example: a references value that resolves to two DNs causes two role
                            // lookups, each cached under its own DN.
                            final List<String> parsedDns = templateResolver.resolve(referencesValue);
                            for (final String parsedDn : parsedDns) {
                                final List<MqttClientPermission> permissions = getCachedPermissions(searchSubtree, parsedDn, roleCache);
                                if (permissions != null) {
                                    resultBuilder.addAll(permissions);
                                }
                            }
                        }

                        return resultBuilder.build();
                    }
                },
                executor);
    }

    /**
     * Same shape as getMqttPermissions, but each DN is searched directly with no cache, and
     * subtreeSearch chooses a subtree or base-object search of that DN.
     */
    public @NotNull CompletableFuture<List<ControlCenterPermission>> getControlCenterPermissions(
            final @NotNull StringVariable user,
            final @NotNull StringVariable references,
            final boolean subtreeSearch) {

        return CompletableFuture.supplyAsync(
                () -> {
                    try (com.codahale.metrics.Timer.Context ignored = queryTimer.time()) {

                        final ImmutableList.Builder<ControlCenterPermission> resultBuilder = ImmutableList.builder();

                        // user based
                        final String dn = user.getStringValue();
                        if (dn != null && !dn.isBlank()) {
                            final List<ControlCenterPermission> permissions = searchControlCenterPermissions(subtreeSearch, dn);
                            if (permissions != null) {
                                resultBuilder.addAll(permissions);
                            }
                        }

                        // role based
                        final String referencesValue = references.getStringValue();
                        if (referencesValue != null && !referencesValue.isBlank()) {
                            final List<String> parsedDns = templateResolver.resolve(referencesValue);
                            for (final String parsedDn : parsedDns) {
                                final List<ControlCenterPermission> permissions = searchControlCenterPermissions(subtreeSearch, parsedDn);
                                if (permissions != null) {
                                    resultBuilder.addAll(permissions);
                                }
                            }
                        }

                        return resultBuilder.build();
                    }
                },
                executor);
    }

    /**
     * Searches dn, as a base object or as the whole subtree when subtreeSearch is set, for entries
     * matching the control-center filter. Each value of their hmq-controlCenterPermission
     * attribute becomes one ControlCenterPermission tagged with dn. Returns null when the lock is
     * unavailable, the result code is not SUCCESS or the search throws; an entry without the
     * attribute adds nothing.
     */
    @Nullable
    List<ControlCenterPermission> searchControlCenterPermissions(final boolean subtreeSearch, final  @NotNull String dn) {
        // Duration.toSeconds truncates: a 1500 ms timeout becomes 1 second, and anything under a
        // second becomes 0, which the SDK's SearchRequest treats as no time limit.
        final int queryTimeout = (int) entity.getLdapQueryTimeout().toSeconds();
        if (lock.tryLock()) {
            try {
                // After the scope come: dereference aliases while searching, size limit 0 (no
                // limit), the time limit above, typesOnly false so values are returned, then the
                // filter and the one attribute requested.
                SearchRequest searchRequest =
                        new SearchRequest(dn, (subtreeSearch ? SearchScope.SUB : SearchScope.BASE),
                                DereferencePolicy.SEARCHING, 0, queryTimeout, false,
                                SearchAttributes.CONTROL_CENTER_FILTER, "hmq-controlCenterPermission");
                SearchResult searchResult = ldap.search(searchRequest);

                if (searchResult.getResultCode() != ResultCode.SUCCESS) {
                    log.debug(
                            "Search for {} hmq-ControlCenterPermissions in ldap realm \"{}\" for mqttClient with DN " +
                                    "\"{}\" " +
                                    "was not " +
                                    "successful.",
                            (subtreeSearch ? "directory" : ""),
                            realm.getName(),
                            dn);
                    this.controlCenterFailedSearches.inc();
                    return null;
                }

                final List<SearchResultEntry> searchEntries = searchResult.getSearchEntries();

                final ImmutableList.Builder<ControlCenterPermission> resultBuilder = ImmutableList.builder();

                // Example: two matching entries holding 2 and 1 attribute values give three
                // permissions, all carrying the searched dn rather than the entry's own DN.
                for (final SearchResultEntry entry : searchEntries) {
                    final Attribute attribute = entry.getAttribute("hmq-controlCenterPermission");

                    if (attribute != null) {
                        final String[] values = attribute.getValues();

                        for (final String value : values) {
                            final ControlCenterPermission controlCenterPermission =
                                    new ControlCenterPermission(value, dn);

                            resultBuilder.add(controlCenterPermission);
                        }
                    }
                }

                return resultBuilder.build();
            } catch (final LDAPSearchException e) {
                log.debug(
                        "Error while searching for hmq-controlCenterPermission in ldap realm \"{}\" for hmq-controlCenterUser with DN \"{}\". Original exception: ",
                        realm.getName(),
                        dn,
                        e);

                this.controlCenterFailedSearches.inc();
            } finally {
                // Runs on every path that took the lock, including the early null return for a
                // failed result code.
                lock.unlock();
            }
        } else {
            log.debug("Could not access permission information for DN {} in ldap realm {} by {}.",
                    dn, realm.getName(), (subtreeSearch ? "directory" : "reference"));
        }
        return null;
    }

    /**
     * Cache-aside lookup. A hit is returned without touching the lock; on a miss the lock is tried
     * once and the search chosen by searchSubtree fills the given cache. Only non-null results are
     * stored, so a failure is retried on the next call, while an empty list from a successful
     * search is cached like any other. Returns null on a miss when the lock can't be taken.
     */
    @Nullable
    List<MqttClientPermission> getCachedPermissions(
            final boolean searchSubtree,
            final @NotNull String dn,
            final @NotNull AuthenticationCache<CacheKey, List<MqttClientPermission>> cache) {

        // searchSubtree is part of the key, so the same DN looked up both ways keeps two separate
        // entries.
        final CacheKey cacheKey = new CacheKey(dn, searchSubtree);
        final List<MqttClientPermission> cachedPermissions = cache.get(cacheKey);
        if (cachedPermissions != null) {
            return cachedPermissions;
        } else {
            if (lock.tryLock()) {
                try {
                    final List<MqttClientPermission> permissions;
                    if (searchSubtree) {
                        permissions = searchDirectoryPermissions(dn);
                    } else {
                        permissions = searchReferencedPermissions(dn);
                    }

                    if (permissions != null) {
                        cache.put(cacheKey, permissions);
                    }
                    return permissions;
                } finally {
                    lock.unlock();
                }
            } else {
                log.debug("Could not access permission information for DN {} in ldap realm {} by {}.",
                        dn, realm.getName(), (searchSubtree ? "directory" : "reference"));
            }
            return null;
        }
    }

    /**
     * Searches the whole subtree under dn for permission entries and parses each one under the
     * entry's own DN, with dn as its reference. Entries without a topic filter are skipped: three
     * matches, one lacking hmq-topicFilter, yield two permissions. Null means a non-success result
     * code or a search exception. No lock is taken here; getCachedPermissions holds it around this
     * call.
     */
    @Nullable
    List<MqttClientPermission> searchDirectoryPermissions(final @NotNull String dn) {

        final int queryTimeout = (int) entity.getLdapQueryTimeout().toSeconds();
        try {
            final SearchRequest searchRequest = new SearchRequest(
                    dn,
                    SearchScope.SUB,
                    DereferencePolicy.SEARCHING,
                    0,
                    queryTimeout,
                    false,
                    SearchAttributes.MQTT_PERMISSION_FILTER,
                    LdapAttributes.MQTT_PERMISSION_ATTRIBUTES);
            final SearchResult searchResult = ldap.search(searchRequest);

            if (searchResult.getResultCode() != ResultCode.SUCCESS) {
                log.debug(
                        "Search for directory hmq-mqttPermissions in ldap realm \"{}\" for mqttClient with DN \"{}\" was not successful.",
                        realm.getName(),
                        dn);
                failedSearches.inc();
                return null;
            }

            final List<SearchResultEntry> searchEntries = searchResult.getSearchEntries();

            final ImmutableList.Builder<MqttClientPermission> result = ImmutableList.builder();
            for (final SearchResultEntry searchEntry : searchEntries) {
                final MqttClientPermission permission = parseMqttPermission(searchEntry.getDN(), dn, searchEntry);
                if (permission != null) {
                    result.add(permission);
                }
            }
            return result.build();
        } catch (final LDAPSearchException e) {
            log.debug(
                    "Error while searching for directory hmq-mqttPermissions in ldap realm \"{}\" for mqttClient with DN \"{}\". Original exception: ",
                    realm.getName(),
                    dn,
                    e);
            failedSearches.inc();
        }
        return null;
    }

    /**
     * Reads dn as a single client entry with a base search and follows each DN listed in its
     * hmq-topicPermission attribute through findPermission, which uses the permission cache. The
     * base search must give exactly one entry, or the failure counter is raised and null returned.
     * Referenced permissions that can't be found or parsed are left out of the list without
     * failing it.
     */
    @Nullable
    List<MqttClientPermission> searchReferencedPermissions(final @NotNull String dn) {

        final int queryTimeout = (int) entity.getLdapQueryTimeout().toSeconds();
        try {
            final SearchRequest searchRequest = new SearchRequest(
                    dn,
                    SearchScope.BASE,
                    DereferencePolicy.SEARCHING,
                    0,
                    queryTimeout,
                    false,
                    SearchAttributes.TOPIC_PERMISSION_FILTER,
                    "hmq-topicPermission");
            final SearchResult searchResult = ldap.search(searchRequest);

            if (!isSingleEntryResult("hmq-mqttClient", dn, searchResult)) {
                failedSearches.inc();
                return null;
            }
            // isSingleEntryResult has just confirmed exactly one entry, so index 0 is that entry.
            final SearchResultEntry entry = searchResult.getSearchEntries().get(0);

            final String[] topicPermissionDns = entry.getAttribute("hmq-topicPermission").getValues();

            final ImmutableList.Builder<MqttClientPermission> result = ImmutableList.builder();
            for (final String topicPermissionDn : topicPermissionDns) {
                final MqttClientPermission permission = findPermission(topicPermissionDn, dn);
                if (permission != null) {
                    result.add(permission);
                }
            }

            return result.build();

        } catch (final LDAPException e) {
            log.debug(
                    "Error while searching for referenced hmq-mqttPermissions in ldap realm \"{}\" for mqttClient with DN \"{}\". Original exception: ",
                    realm.getName(),
                    dn,
                    e);
        }
        return null;
    }

    /**
     * Resolves one permission entry by DN, served from permissionCache when present. On a miss it
     * reads the entry with a base search that must return exactly one entry, then parses it, which
     * also caches it. reference names the client or role DN the permission was reached from; it is
     * attached to the returned object but is not part of the cache key.
     */
    @Nullable
    MqttClientPermission findPermission(final @NotNull String dn, final @NotNull String reference) {

        final MqttClientPermission permission = permissionCache.get(dn);
        if (permission != null) {
            // The permission is cached for all MQTT clients, but the reference isn't. So just return the permission with
            // right reference.
            return new MqttClientPermission(reference, permission);
        } else {
            final int queryTimeout = (int) entity.getLdapQueryTimeout().toSeconds();
            try {
                final SearchRequest searchRequest = new SearchRequest(
                        dn,
                        SearchScope.BASE,
                        DereferencePolicy.SEARCHING,
                        0,
                        queryTimeout,
                        false,
                        SearchAttributes.MQTT_PERMISSION_FILTER,
                        LdapAttributes.MQTT_PERMISSION_ATTRIBUTES);
                final SearchResult searchResult = ldap.search(searchRequest);

                if (!isSingleEntryResult("hmq-mqttPermission", dn, searchResult)) {
                    failedSearches.inc();
                    return null;
                }

                final SearchResultEntry entry = searchResult.getSearchEntry(dn);
                return parseMqttPermission(dn, reference, entry);
            } catch (final LDAPException e) {
                log.debug(
                        "Error while querying ldap realm \"{}\" for hmq-mqttPermissions under DN \"{}\". Original exception: ",
                        realm.getName(),
                        dn,
                        e.fillInStackTrace());
                failedSearches.inc();
            }
            return null;
        }
    }

    /**
     * Builds a permission from one entry's attributes. Only hmq-topicFilter is required; without
     * it an error is logged and null returned, so callers drop the entry. The three QoS flags from
     * getQosFlags are passed in array order. Each parsed permission is cached under dn, replacing
     * any earlier one, so a later findPermission for that DN is answered from memory.
     */
    private @Nullable MqttClientPermission parseMqttPermission(
            final @NotNull String dn,
            final @NotNull String reference,
            final @NotNull SearchResultEntry entry) {

        final String topicFilter = LdapAttributes.getStringAttribute(entry, "hmq-topicFilter");
        if (topicFilter == null) {
            log.error(
                    "The returned hmq-mqttPermission with DN \"{}\" from ldap realm \"{}\" did not contain a hmq-topicFilter.",
                    dn,
                    realm.getName());
            return null;
        }

        final boolean publish = LdapAttributes.getBooleanAttribute(entry, "hmq-publish");
        final boolean subscribe = LdapAttributes.getBooleanAttribute(entry, "hmq-subscribe");
        final boolean share = LdapAttributes.getBooleanAttribute(entry, "hmq-share");
        final boolean retain = LdapAttributes.getBooleanAttribute(entry, "hmq-retain");
        final boolean[] qos = LdapAttributes.getQosFlags(entry);
        final String sharedGroup = LdapAttributes.getStringAttribute(entry, "hmq-sharedGroup");

        final MqttClientPermission permission = new MqttClientPermission(
                topicFilter,
                publish,
                subscribe,
                qos[0],
                qos[1],
                qos[2],
                retain,
                share,
                sharedGroup,
                reference);

        permissionCache.put(dn, permission);
        return permission;
    }

    /**
     * True only for a SUCCESS result with exactly one entry. For example, a base search whose
     * filter doesn't match the object returns SUCCESS with 0 entries and is rejected. searchedFor
     * only labels the debug message.
     */
    private boolean isSingleEntryResult(
            final @NotNull String searchedFor,
            final @NotNull String dn,
            final @NotNull SearchResult searchResult) {

        if (searchResult.getResultCode() != ResultCode.SUCCESS) {
            log.debug(
                    "Query for {} under DN \"{}\" from ldap realm \"{}\" wielded unexpected result. Result code: {}.",
                    searchedFor,
                    dn,
                    realm.getName(),
                    searchResult.getResultCode());
            return false;
        }

        if (searchResult.getEntryCount() != 1) {
            log.debug(
                    "Query for {} under DN \"{}\" from ldap realm \"{}\" wielded unexpected result. Result size: {}.",
                    searchedFor,
                    dn,
                    realm.getName(),
                    searchResult.getEntryCount());
            return false;
        }
        return true;
    }

    /**
     * Cache key pairing a DN with the search mode; equals and hashCode both use both fields, and
     * DNs compare as exact strings, so case or spacing differences make distinct keys.
     */
    private static class CacheKey {
        private final @NotNull String dn;
        private final boolean searchSubtree;

        private CacheKey(
                final @NotNull String dn,
                final boolean searchSubtree) {
            this.dn = dn;
            this.searchSubtree = searchSubtree;
        }

        @Override
        public boolean equals(final @Nullable Object o) {
            if (this == o) return true;
            if ((o == null) || (getClass() != o.getClass())) return false;
            final CacheKey cacheKey = (CacheKey) o;
            return (searchSubtree == cacheKey.searchSubtree) && dn.equals(cacheKey.dn);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dn, searchSubtree);
        }
    }
}
