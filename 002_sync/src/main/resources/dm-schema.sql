-- DM database tables that the synchronizer reads and writes.
CREATE TABLE IF NOT EXISTS user_info (
    username    VARCHAR(64) PRIMARY KEY,
    first_name  VARCHAR(128),
    last_name   VARCHAR(128),
    middle_name VARCHAR(128),
    email       VARCHAR(256),
    badge       VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS users_last_update (
    id          INTEGER PRIMARY KEY,
    last_update DATE
);
