#!/bin/sh
# Starts the synchronizer: creates the DM database and the Oracle stand-in where they are missing,
# then runs one synchronization with src/main/resources/config.properties.
set -e
cd "$(dirname "$0")"
PSQL="psql -h 127.0.0.1 -U postgres -v ON_ERROR_STOP=1 -q"
for db in dm oracle_standin; do
    $PSQL -d postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$db'" | grep -q 1 \
        || $PSQL -d postgres -c "CREATE DATABASE $db"
done
$PSQL -d dm -f src/main/resources/dm-schema.sql
$PSQL -d oracle_standin -f ../stubs/oracle/employees.sql
mvn -q -B compile exec:java -Dexec.mainClass=gov.telvivan.aps.dm.sync.Synchronizer
