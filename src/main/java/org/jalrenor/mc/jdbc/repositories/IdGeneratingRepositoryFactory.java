/*
 * Builds a repository bound to a connection and an id generator.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.Connection;

public interface IdGeneratingRepositoryFactory<T> {
    T create(Connection connection, IdGenerator idGenerator);
}
