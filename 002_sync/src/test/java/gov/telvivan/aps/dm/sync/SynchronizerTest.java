/*
 * Runs Synchronizer.main end to end against a local PostgreSQL database named test, which is
 * rebuilt before each test from the DM schema script and the employee source script. The first
 * test syncs twice. The first run inserts users and stamps today's date, and the second applies
 * only source rows changed since then. The second test checks that PsqlConnection.init seeds the
 * last-update row.
 */
package gov.telvivan.aps.dm.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs against the machine's PostgreSQL, database test, which holds both the DM tables and the source table. */
class SynchronizerTest {

    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

    private Connection db;

    @BeforeEach
    void setUp() throws Exception {
        db = DriverManager.getConnection(URL, "postgres", "");
        try (Statement s = db.createStatement()) {
            // Dropping the tables first lets each test start from the scripts' rows, whatever an
            // earlier run left behind.
            s.execute("DROP TABLE IF EXISTS user_info, users_last_update, EMPLOYEES");
            // Both paths are relative to the working directory, so the test must run from the
            // module folder with the stubs folder beside it.
            s.execute(Files.readString(Path.of("src/main/resources/dm-schema.sql")));
            s.execute(Files.readString(Path.of("../stubs/oracle/employees.sql")));
        }
    }

    @Test
    void insertsNewUsersThenUpdatesOnlyRowsChangedSinceTheLastSync() throws Exception {
        Synchronizer.main(new String[0]);
        assertEquals("dana.levi@example.org", column("d10001", "email"));
        assertEquals("Ben", column("d10002", "middle_name"));
        // The first sync records today as the last update, and that date is the cutoff for the
        // second run.
        assertEquals(Date.valueOf(LocalDate.now()), lastUpdate());

        // The three rows get change dates of today, yesterday and none. The assertions below show
        // that the row dated today and the undated row are applied, and that yesterday's row,
        // older than the cutoff, is left alone.
        change("10001", "dana@new.org", "Katz", 0);
        change("10002", "omer@new.org", "Cohen", -1);
        change("10003", "noa@new.org", "Mizrahi", null);
        Synchronizer.main(new String[0]);

        assertEquals("dana@new.org", column("d10001", "email"));
        assertEquals("Katz", column("d10001", "last_name"));
        assertEquals("omer.cohen@example.org", column("d10002", "email"));
        assertEquals("noa@new.org", column("d10003", "email"));
    }

    @Test
    void initSeedsAnEmptyLastUpdateTable() throws Exception {
        Properties config = new Properties();
        config.setProperty("dm.database.connection", URL);
        config.setProperty("dm.database.username", "postgres");
        config.setProperty("dm.database.password", "");
        PsqlConnection psql = new PsqlConnection(Logger.getLogger("test"));
        psql.connect(config);
        psql.init();
        psql.close();
        assertEquals(Date.valueOf("1990-01-01"), lastUpdate());
    }

    private void change(String badge, String email, String lastName, Integer daysFromToday) throws Exception {
        try (PreparedStatement s = db.prepareStatement(
                "UPDATE EMPLOYEES SET EMAIL = ?, LAST_NAME = ?, LAST_CHANGE_DATE = ? WHERE BADGE_NO = ?")) {
            s.setString(1, email);
            s.setString(2, lastName);
            // Null stores SQL NULL; otherwise the offset counts from today, so -1 is yesterday.
            s.setDate(3, daysFromToday == null ? null : Date.valueOf(LocalDate.now().plusDays(daysFromToday)));
            s.setString(4, badge);
            s.executeUpdate();
        }
    }

    private String column(String username, String column) throws Exception {
        // The column name is concatenated because identifiers cannot be bound parameters, and only
        // fixed names are passed.
        try (PreparedStatement s = db.prepareStatement("SELECT " + column + " FROM user_info WHERE username = ?")) {
            s.setString(1, username);
            try (ResultSet r = s.executeQuery()) {
                // The result of next is not checked, so a missing user makes getString throw
                // instead of returning null.
                r.next();
                return r.getString(1);
            }
        }
    }

    private Date lastUpdate() throws Exception {
        try (Statement s = db.createStatement(); ResultSet r = s.executeQuery("SELECT last_update FROM users_last_update WHERE id = 1")) {
            r.next();
            return r.getDate(1);
        }
    }
}
