/*
 * Checks that the file realm loads an XML authorization file, builds a permission repository from
 * it, and reloads it when the file changes. Each test calls start, which writes auth.xml into the
 * temp directory, points the realm at the relative path auth.xml with that directory as base, and
 * waits until the realm has started. tearDown then stops that realm before shutting down the
 * executor it runs on. Lookups pass a user value and a role key of {{role}} entries, and results
 * are flattened to strings so whole lists compare in one assertion.
 */
package filerealm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import auth.model.ControlCenterPermission;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.extensions.security.config.entity.realm.file.FileRealmEntity;
import variables.ConstantStringVariable;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.xml.bind.JAXB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileRealmTest {

    /**
     * Alice and role r1 each appear twice, and the expected lookups show that only the first entry
     * of each is used, since topic dup never comes back. Control center permissions have their own
     * users and roles section, apart from mqtt.
     */
    private static final String FILE = """
            <ese-file-realm><mqtt>
              <users>
                <user><name>alice</name><permissions><permission>
                  <topic>a/#</topic><activity>PUBLISH</activity><qos>ZERO_TWO</qos></permission></permissions></user>
                <user><name>alice</name><permissions><permission><topic>dup</topic></permission></permissions></user>
              </users>
              <roles>
                <role><id>r1</id><permissions><permission><topic>r1</topic></permission></permissions></role>
                <role><id>r1</id><permissions><permission><topic>dup</topic></permission></permissions></role>
                <role><id>r2</id><permissions><permission><topic>r2</topic><activity>SUBSCRIBE</activity>
                  <shared-subscription>SHARED</shared-subscription><shared-group>g</shared-group></permission></permissions></role>
              </roles></mqtt>
              <control-center>
                <users><user><name>alice</name><permissions><permission>VIEW</permission></permissions></user></users>
                <roles><role><id>r2</id><permissions><permission>ADMIN</permission></permissions></role></roles>
              </control-center></ese-file-realm>
            """;

    @TempDir
    Path dir;

    /**
     * Handed to the realm; tearDown shuts it down only after the realm's stop future has
     * completed.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Shared with the realm so that the reload test can read the realm's parse timer count.
     */
    private final MetricRegistry metrics = new MetricRegistry();
    private FileRealm realm;

    @AfterEach
    void tearDown() {
        realm.stop().join();
        executor.shutdown();
    }

    private FileRealm start(final String content) throws Exception {
        Files.writeString(dir.resolve("auth.xml"), content);
        final FileRealmEntity entity = JAXB.unmarshal(new StringReader(
                "<file-realm><name>r</name><configuration><file-path>auth.xml</file-path></configuration></file-realm>"),
                FileRealmEntity.class);
        realm = new FileRealm(entity, metrics, executor, dir.toFile(), new AuthFileWatcherFactory(), new AuthFileParserFactory());
        realm.start().join();
        assertTrue(realm.isStarted());
        return realm;
    }

    /**
     * Joins the repository lookup and renders each permission as topic, activity, QoS, shared
     * subscription, shared group and origin. An unset shared group prints as nothing, which is why
     * the expected strings contain double spaces.
     */
    private List<String> topics(final String user, final String roles) {
        return realm.getPermissionRepository()
                .getTopicPermissions(new ConstantStringVariable("u", user), new ConstantStringVariable("r", roles))
                .join().stream()
                .map(p -> p.getTopic() + " " + p.getActivity() + " " + p.getQos() + " " + p.getSharedSubscription()
                        + " " + p.getSharedGroup() + " " + p.getFrom())
                .collect(Collectors.toList());
    }

    @Test
    void parsesValidatesAndLooksUpByUserAndRoleKey() throws Exception {
        start(FILE);
        // User permissions come first, then role permissions in the order the role key lists them:
        // r2 before r1, while unknown matches no role and adds nothing. Unset activity, QoS and
        // shared-subscription fields read back as ALL.
        assertEquals(List.of("a/# PUBLISH ZERO_TWO ALL  alice", "r2 SUBSCRIBE ALL ALL g r2",
                "r1 ALL ALL ALL  r1"), topics("alice", "{{r2}}{{unknown}}{{r1}}"));
        // No user and an empty role key give an empty list, not an error.
        assertEquals(List.of(), topics(null, ""));
        assertEquals(List.of("VIEW", "ADMIN"), realm.getPermissionRepository()
                .getControlCenterPermissions(new ConstantStringVariable("u", "alice"), new ConstantStringVariable("r", "{{r2}}"))
                .join().stream().map(ControlCenterPermission::getPermissionString).collect(Collectors.toList()));
    }

    @Test
    void watcherReloadsEditedFileAndIgnoresBrokenOne() throws Exception {
        start("<ese-file-realm><mqtt><roles><role><id>r</id><permissions><permission><topic>old</topic>"
                + "</permission></permissions></role></roles></mqtt></ese-file-realm>");
        final Path file = dir.resolve("auth.xml");
        Files.writeString(file, "<ese-file-realm><mqtt><roles><role><id>r</id><permissions><permission><topic>new</topic>"
                + "</permission></permissions></role></roles></mqtt></ese-file-realm>");
        // The watcher reloads asynchronously, so the test polls until the role lookup shows the
        // new topic.
        waitFor(() -> topics(null, "{{r}}").equals(List.of("new ALL ALL ALL  r")));

        // The parse timer, named after realm r, counts parse attempts; a rising count proves the
        // broken file was read even though the lookup result stays the same.
        final long parses = metrics.timer("com.hivemq.extensions.ese.file.parse.time.r").getCount();
        Files.writeString(file, "<ese-file-realm><mqtt><unknown/></mqtt></ese-file-realm>");
        waitFor(() -> metrics.timer("com.hivemq.extensions.ese.file.parse.time.r").getCount() > parses);
        // Leaves time for any late swap before asserting that the last valid configuration is
        // still served.
        Thread.sleep(300);
        assertEquals(List.of("new ALL ALL ALL  r"), topics(null, "{{r}}"));
    }

    /**
     * Polls up to 200 times at 100 ms intervals, about 20 seconds in all, then asserts once more
     * so that a timeout fails on the condition's final value.
     */
    private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
