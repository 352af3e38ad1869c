-- Stand-in for the Oracle source database, which can't be had here: a PostgreSQL database
-- holding the source table with the columns that the synchronizer reads, and a few rows.
CREATE TABLE IF NOT EXISTS EMPLOYEES (
    BADGE_NO         VARCHAR(32) PRIMARY KEY,
    FIRST_NAME       VARCHAR(128),
    MIDDLE_NAME      VARCHAR(128),
    LAST_NAME        VARCHAR(128),
    EMAIL            VARCHAR(256),
    LAST_CHANGE_DATE DATE
);

INSERT INTO EMPLOYEES VALUES
    ('10001', 'Dana', NULL, 'Levi', 'dana.levi@example.org', DATE '2024-03-01'),
    ('10002', 'Omer', 'Ben', 'Cohen', 'omer.cohen@example.org', DATE '2024-05-12'),
    ('10003', 'Noa', NULL, 'Mizrahi', 'noa.mizrahi@example.org', NULL)
ON CONFLICT (BADGE_NO) DO NOTHING;
