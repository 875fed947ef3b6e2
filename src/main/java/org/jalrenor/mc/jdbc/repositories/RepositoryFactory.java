/*
 * Builds a repository bound to the given connection.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

public interface RepositoryFactory<T> {
    T create(Connection connection);
}
