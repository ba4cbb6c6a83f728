/*
 * Opens JDBC connections from properties whose keys are prefixed with the connection name and a
 * dot. The properties object is fetched once per instance, at construction. A missing url fails
 * with SQLException before DriverManager is called, while a missing user or password is passed on
 * as null. The charset getters return null when unset.
 */
package com.fr.data.impl;

import com.fr.general.PropertiesUtils;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * 按名称使用的数据库连接, 配置在classpath中的connections.properties:
 * name.url, name.user, name.password, name.newCharsetName, name.originalCharsetName
 */
public class NameDatabaseConnection extends Connection {

    private String name;
    private Properties properties = PropertiesUtils.getProperties("connections");

    public NameDatabaseConnection(String name) {
        this.name = name;
    }

    public java.sql.Connection createConnection() throws Exception {
        String url = get("url");
        if (url == null) {
            throw new SQLException("No database connection named " + name);
        }
        return DriverManager.getConnection(url, get("user"), get("password"));
    }

    public String getNewCharsetName() {
        return get("newCharsetName");
    }

    public String getOriginalCharsetName() {
        return get("originalCharsetName");
    }

    private String get(String key) {
        return properties.getProperty(name + "." + key);
    }
}
