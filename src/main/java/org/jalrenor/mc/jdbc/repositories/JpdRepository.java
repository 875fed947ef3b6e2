/*
 * Inserts, reads and updates jpd rows on a connection the caller owns. create() and update() share
 * write(), which binds the eight COLUMNS values and then jpd_id as parameter nine, so both
 * statements must place their placeholders in that order. SQL errors are mapped through
 * RepositoryException.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.*;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class JpdRepository {
    /**
     * The order must match the values array in write(); adding a column also changes the
     * placeholder count in both statements.
     */
    private static final String COLUMNS = "name, hash, url, latitude, longitude, country_code, city_name, saas";
    private final Connection connection;
    private final IdGenerator idGenerator;

    public void create(Jpd jpd) throws DuplicateKeyException, TransactionDeadlockException {
        try {
            // The id is drawn and set on the object before the insert, so a failed insert still
            // leaves jpd holding a used id.
            jpd.setJpdId(idGenerator.next(connection));
            write("INSERT INTO jpd (" + COLUMNS + ", jpd_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", jpd);
        } catch (SQLException e) {
            RepositoryException.rethrowWrite(e);
        }
    }

    public Jpd findByJpdId(long jpdId) throws TransactionDeadlockException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM jpd WHERE jpd_id = ?")) {
            statement.setLong(1, jpdId);
            ResultSet row = statement.executeQuery();
            // getDouble reads a NULL coordinate as 0, while saas uses getObject so that NULL stays
            // null; a missing row gives null.
            return !row.next() ? null : Jpd.builder().jpdId(jpdId).name(row.getString("name"))
                .hash(row.getString("hash")).url(row.getString("url")).saas((Boolean) row.getObject("saas"))
                .jpdLocation(JpdLocation.builder().latitude(row.getDouble("latitude")).longitude(row.getDouble("longitude"))
                    .countryCode(row.getString("country_code")).cityName(row.getString("city_name")).build())
                .build();
        } catch (SQLException e) {
            return RepositoryException.rethrowRead(e);
        }
    }

    public void update(Jpd jpd) throws DuplicateKeyException, TransactionDeadlockException, WriteOneRepositoryException {
        try {
            int rows = write("UPDATE jpd SET (" + COLUMNS + ") = (?, ?, ?, ?, ?, ?, ?, ?) WHERE jpd_id = ?", jpd);
            // Zero rows means no jpd has that id. This exception is not an SQLException, so it
            // passes the catch below unchanged.
            if (rows != 1) {
                throw new WriteOneRepositoryException("Updated " + rows + " rows");
            }
        } catch (SQLException e) {
            RepositoryException.rethrowWrite(e);
        }
    }

    private int write(String sql, Jpd jpd) throws SQLException {
        JpdLocation location = jpd.getJpdLocation();
        // A null location throws NullPointerException here; jpdId and the doubles are boxed for
        // setObject.
        Object[] values = {jpd.getName(), jpd.getHash(), jpd.getUrl(), location.getLatitude(), location.getLongitude(),
            location.getCountryCode(), location.getCityName(), jpd.getSaas(), jpd.getJpdId()};
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            return statement.executeUpdate();
        }
    }
}
