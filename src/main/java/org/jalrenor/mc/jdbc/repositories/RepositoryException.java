/*
 * Base class of the checked repository errors, with helpers that map a PostgreSQL SQLState onto
 * them.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.SQLException;

import lombok.experimental.StandardException;

@StandardException
public class RepositoryException extends Exception {

    /**
     * Never returns; the generic type lets read methods write return rethrowRead(e). Deadlock
     * 40P01 becomes checked, and every other state becomes unchecked.
     */
    static <T> T rethrowRead(SQLException e) throws TransactionDeadlockException {
        if ("40P01".equals(e.getSQLState())) {
            throw new TransactionDeadlockException(e);
        }
        throw new UnrecoverableRepositoryException(e);
    }

    static void rethrowWrite(SQLException e) throws DuplicateKeyException, TransactionDeadlockException {
        if ("23505".equals(e.getSQLState())) {
            throw new DuplicateKeyException(e);
        }
        rethrowRead(e);
    }
}
