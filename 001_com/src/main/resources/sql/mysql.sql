-- Schema of a SQL realm on MySQL or MariaDB (InnoDB).
-- users.password: Base64 of the stored hash (for PLAIN, of the password itself); salt: Base64;
-- algorithm: PLAIN or PBKDF2_SHA512 (then salt and iterations must be set).
CREATE TABLE users (
    id         INT AUTO_INCREMENT PRIMARY KEY,
    username   VARCHAR(255) NOT NULL UNIQUE,
    password   VARCHAR(1024) NOT NULL,
    salt       VARCHAR(1024) NOT NULL DEFAULT '',
    iterations INT NOT NULL DEFAULT 0,
    algorithm  VARCHAR(32) NOT NULL
);

CREATE TABLE roles (
    id   INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE user_roles (
    user_id INT NOT NULL,
    role_id INT NOT NULL,
    PRIMARY KEY (user_id, role_id),
    FOREIGN KEY (user_id) REFERENCES users (id) ON DELETE CASCADE,
    FOREIGN KEY (role_id) REFERENCES roles (id) ON DELETE CASCADE
);

CREATE TABLE permissions (
    id              INT AUTO_INCREMENT PRIMARY KEY,
    topic           VARCHAR(1024) NOT NULL,
    allow_publish   BOOLEAN NOT NULL DEFAULT TRUE,
    allow_subscribe BOOLEAN NOT NULL DEFAULT TRUE,
    allow_qos_0     BOOLEAN NOT NULL DEFAULT TRUE,
    allow_qos_1     BOOLEAN NOT NULL DEFAULT TRUE,
    allow_qos_2     BOOLEAN NOT NULL DEFAULT TRUE,
    allow_retain    BOOLEAN NOT NULL DEFAULT TRUE,
    allow_shared    BOOLEAN NOT NULL DEFAULT TRUE,
    shared_group    VARCHAR(255)
);

CREATE TABLE user_permissions (
    user_id       INT NOT NULL,
    permission_id INT NOT NULL,
    PRIMARY KEY (user_id, permission_id),
    FOREIGN KEY (user_id) REFERENCES users (id) ON DELETE CASCADE,
    FOREIGN KEY (permission_id) REFERENCES permissions (id) ON DELETE CASCADE
);

CREATE TABLE role_permissions (
    role_id       INT NOT NULL,
    permission_id INT NOT NULL,
    PRIMARY KEY (role_id, permission_id),
    FOREIGN KEY (role_id) REFERENCES roles (id) ON DELETE CASCADE,
    FOREIGN KEY (permission_id) REFERENCES permissions (id) ON DELETE CASCADE
);

-- Control center users and roles, kept apart from the MQTT ones.
CREATE TABLE cc_users (
    id         INT AUTO_INCREMENT PRIMARY KEY,
    username   VARCHAR(255) NOT NULL UNIQUE,
    password   VARCHAR(1024) NOT NULL,
    salt       VARCHAR(1024) NOT NULL DEFAULT '',
    iterations INT NOT NULL DEFAULT 0,
    algorithm  VARCHAR(32) NOT NULL
);

CREATE TABLE cc_roles (
    id   INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE cc_user_roles (
    user_id INT NOT NULL,
    role_id INT NOT NULL,
    PRIMARY KEY (user_id, role_id),
    FOREIGN KEY (user_id) REFERENCES cc_users (id) ON DELETE CASCADE,
    FOREIGN KEY (role_id) REFERENCES cc_roles (id) ON DELETE CASCADE
);

CREATE TABLE cc_user_permissions (
    user_id    INT NOT NULL,
    permission VARCHAR(255) NOT NULL,
    PRIMARY KEY (user_id, permission),
    FOREIGN KEY (user_id) REFERENCES cc_users (id) ON DELETE CASCADE
);

CREATE TABLE cc_role_permissions (
    role_id    INT NOT NULL,
    permission VARCHAR(255) NOT NULL,
    PRIMARY KEY (role_id, permission),
    FOREIGN KEY (role_id) REFERENCES cc_roles (id) ON DELETE CASCADE
);
