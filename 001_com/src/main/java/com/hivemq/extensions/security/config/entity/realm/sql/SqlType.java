package com.hivemq.extensions.security.config.entity.realm.sql;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The database kinds of an SQL realm; the XML value is the constant's name, e.g. "POSTGRES".
 */
@XmlType(name = "db-type")
@XmlEnum
public enum SqlType {
    POSTGRES,
    AURORA_POSTGRES,
    MYSQL,
    AURORA_MYSQL,
    MSSQL,
    AZURE_SQL
}
