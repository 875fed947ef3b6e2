/*
 * Reads and inserts cluster_property rows on a connection that the caller owns and this class
 * never closes, so transaction boundaries are the caller's. SQL errors go through
 * RepositoryException: deadlocks and, on insert, duplicate keys become checked exceptions, and
 * anything else becomes unchecked.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.*;

import lombok.RequiredArgsConstructor;

import org.jalrenor.mc.environment.PropertyVisibility;

@RequiredArgsConstructor
public class ClusterPropertyRepository {
    private final Connection connection;

    public boolean exists(String key) throws TransactionDeadlockException {
        return findByKey(key) != null;
    }

    public ClusterProperty findByKey(String key) throws TransactionDeadlockException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM cluster_property WHERE prop_key = ?")) {
            statement.setString(1, key);
            ResultSet row = statement.executeQuery();
            // A visibility value matching no PropertyVisibility constant makes valueOf throw
            // IllegalArgumentException, which the SQLException catch does not handle.
            return !row.next() ? null : ClusterProperty.builder().key(key).value(row.getString("prop_value"))
                .visibility(PropertyVisibility.valueOf(row.getString("visibility"))).build();
        } catch (SQLException e) {
            return RepositoryException.rethrowRead(e);
        }
    }

    public void create(ClusterProperty property) throws DuplicateKeyException, TransactionDeadlockException {
        // The INSERT names no columns, so the table's column order must be key, value, visibility.
        // A null visibility throws NullPointerException before the statement runs.
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO cluster_property VALUES (?, ?, ?)")) {
            statement.setString(1, property.getKey());
            statement.setString(2, property.getValue());
            statement.setString(3, property.getVisibility().name());
            statement.executeUpdate();
        } catch (SQLException e) {
            RepositoryException.rethrowWrite(e);
        }
    }
}
