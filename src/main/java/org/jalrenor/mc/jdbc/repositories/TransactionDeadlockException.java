/*
 * Checked; raised for PostgreSQL SQLSTATE 40P01, a detected deadlock.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.experimental.StandardException;

@StandardException
public class TransactionDeadlockException extends RepositoryException {
}
