/*
 * In-memory snapshot of the cluster_property table, loaded in the constructor and replaced by
 * reload(). getValue never queries the database and returns null for an absent key.
 */
package org.jalrenor.mc.environment;

import java.sql.*;
import java.util.*;

import javax.sql.DataSource;

import lombok.SneakyThrows;

public class ClusterProperties {
    private final DataSource dataSource;
    private final Map<String, String> values = new HashMap<>();

    public ClusterProperties(DataSource dataSource) {
        this.dataSource = dataSource;
        reload();
    }

    @SneakyThrows
    public void reload() {
        try (Connection connection = dataSource.getConnection()) {
            ResultSet row = connection.createStatement().executeQuery("SELECT * FROM cluster_property");
            // Cleared only after the query succeeds, so a failing query keeps the previous
            // snapshot.
            values.clear();
            while (row.next()) {
                values.put(row.getString("prop_key"), row.getString("prop_value"));
            }
        }
    }

    public String getValue(String key) {
        return values.get(key);
    }
}
