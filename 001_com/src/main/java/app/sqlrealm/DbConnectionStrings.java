/*
 * Turns a database configuration into the two strings a JDBC pool needs, a connection URL and a
 * driver class name. Both public methods switch on the same type groupings, so a new type needs a
 * case in each or that method throws IllegalStateException.
 */
package app.sqlrealm;

import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extensions.security.config.entity.realm.sql.DbConfigurationEntity;

/**
 * Maps a config's database type to its JDBC URL and driver class. Each Aurora variant shares the
 * driver of its base engine, and Azure SQL shares the SQL Server driver.
 */
public class DbConnectionStrings {

    /**
     * Host, port and name are inserted as given, with no escaping. Any type not handled throws
     * IllegalStateException.
     */
    public static @NotNull String buildJdbcUrl(final DbConfigurationEntity dbConfig) {
        // Fall-through cases group each type with its base engine, so the Aurora and Azure types
        // get the same URL shape as that engine.
        switch (dbConfig.getDbType()) {
            case AURORA_POSTGRES:
            case POSTGRES:
                return postgresJdbcUrl(dbConfig);
            case AURORA_MYSQL:
            case MYSQL:
                return mysqlJdbcUrl(dbConfig);
            case AZURE_SQL:
            case MSSQL:
                return sqlServerJdbcUrl(dbConfig);
            default:
                throw new IllegalStateException("unknown db type");
        }
    }

    /**
     * Returns the class name as text only; nothing here loads the class.
     */
    public static @NotNull String driverClassName(@NotNull final DbConfigurationEntity dbConfig){
        switch (dbConfig.getDbType()) {
            case AURORA_POSTGRES:
            case POSTGRES:
                return "org.postgresql.Driver";
            case AURORA_MYSQL:
            case MYSQL:
                return "com.mysql.cj.jdbc.Driver";
            case MSSQL:
            case AZURE_SQL:
                return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            default:
                throw new IllegalStateException("unknown db type");
        }
    }

    private static @NotNull String postgresJdbcUrl(@NotNull final DbConfigurationEntity dbConfig) {
        return "jdbc:postgresql"
                + "://" +
                dbConfig.getDbHost()
                + ":" +
                dbConfig.getDBPort()
                + "/" +
                dbConfig.getDbName();
    }

    private static @NotNull String mysqlJdbcUrl(@NotNull final DbConfigurationEntity dbConfig) {
        // Same shape as the Postgres URL; only the scheme differs.
        return "jdbc:mysql"
                + "://" +
                dbConfig.getDbHost()
                + ":" +
                dbConfig.getDBPort()
                + "/" +
                dbConfig.getDbName();
    }

    private static @NotNull String sqlServerJdbcUrl(@NotNull final DbConfigurationEntity dbConfig) {
        return "jdbc:sqlserver"
                + "://" +
                dbConfig.getDbHost()
                + ":" +
                dbConfig.getDBPort()
                + ";" +
                "databaseName=" +
                dbConfig.getDbName();
    }
}
