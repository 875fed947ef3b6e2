/*
 * End-to-end tests against a PostgreSQL database at localhost/mc and an in-process access server
 * on a free port. setUp writes the node properties into a temporary mc.home, resets the tables and
 * builds the Bootstrap the way Main does. The tests cover a successful run, join keys refused with
 * 401 and 403, and the local JPD facade's creation, saas sync and failure path.
 */
package org.jalrenor.mc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.sql.*;

import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.jalrenor.access.AccessServer;
import org.jalrenor.mc.clients.BadTokenJpdException;
import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.environment.*;
import org.jalrenor.mc.jdbc.repositories.*;
import org.jalrenor.mc.lifecycle.Bootstrap;
import org.jalrenor.primitives.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir
    Path home;
    DataSource dataSource;
    Bootstrap bootstrap;
    LocalJpdRepositoryFacade facade;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the OS choose a port. When etc/security/join.key is missing, the server
        // creates it with a random key, which also creates etc for the properties file written
        // below.
        int port = AccessServer.start(home.resolve("etc"), 0).getAddress().getPort();
        Files.writeString(home.resolve("etc/mc.properties"), "shared.node.id=n\nmc.port=1\nmc.version=1\nmc.revision=1\n"
            + "shared.security.bootstrapKeysReadTimeoutSecs=1\nshared.database.url=jdbc:postgresql://localhost/mc\n"
            + "shared.database.username=mc\nshared.database.password=mc\nshared.localJpd.url=http://localhost:" + port);
        // Must come before getNodeProperties, which resolves etc/mc.properties under this
        // property.
        System.setProperty("mc.home", home.toString());
        NodeProperties nodeProperties = EnvironmentProvider.getInstance().getNodeProperties();
        dataSource = Main.dataSource(nodeProperties);
        // The first schema pass ensures the tables exist so the drop succeeds, and the second pass
        // recreates them, so each test starts with fresh tables.
        sql("DROP TABLE jpd, cluster_property");
        dataSource = Main.dataSource(nodeProperties);
        bootstrap = Main.bootstrap(dataSource, nodeProperties);
        facade = new LocalJpdRepositoryFacade(dataSource, new IdGenerator(), false);
    }

    @Test
    void runJoinsWaitsForMembershipAndCreatesHome() throws Exception {
        // The join key is the server's own random key, so the join succeeds and this node's id n
        // appears in the membership.
        assertTrue(bootstrap.run().getNodeIds().contains(NodeId.of("n")));
        assertEquals("1", sql("SELECT count(*) FROM jpd WHERE name = 'HOME'"));
    }

    @Test
    void refusedJoinKeysEndRun() throws Exception {
        // The same bootstrap runs twice: an empty key is expected to give 401 as
        // BadTokenJpdException, and a wrong key 403 as ForbiddenException.
        Files.writeString(home.resolve("etc/security/join.key"), "");
        assertThrows(BadTokenJpdException.class, () -> bootstrap.run());
        Files.writeString(home.resolve("etc/security/join.key"), "wrong");
        assertThrows(ForbiddenException.class, () -> bootstrap.run());
    }

    @Test
    void localJpdIsCreatedOnceFollowsMcSaasAndFailsUnrecoverably() {
        facade.createLocalJpdIfNotExists(ServiceId.of("access@a"));
        facade.createLocalJpdIfNotExists(ServiceId.of("access@a"));
        // Flips mc.saas directly in the table; the sync call is then expected to copy it to the
        // local jpd row.
        sql("UPDATE cluster_property SET prop_value = 'true' WHERE prop_key = 'mc.saas'");
        facade.syncClusterPropertiesMcSaasToMcLocalJpd();
        // The join counts jpd rows referenced by local.jpd_id. Expecting 1 shows that the second
        // create added nothing, and the hash is the SHA-256 of the service id.
        assertEquals("1 true " + JpdHash.ofUnhashed("access@a").getValue(), sql("SELECT count(*) || ' ' || bool_and(saas) "
            + "|| ' ' || min(hash) FROM jpd JOIN cluster_property ON prop_key = 'local.jpd_id' AND prop_value = jpd_id || ''"));
        // With local.jpd_id removed, create and sync only have to complete without throwing.
        sql("DELETE FROM cluster_property WHERE prop_key = 'local.jpd_id'");
        facade.createLocalJpdIfNotExists(ServiceId.of("access@a"));
        facade.syncClusterPropertiesMcSaasToMcLocalJpd();
        sql("DROP TABLE cluster_property");
        // Without cluster_property the query fails with a state other than 40P01, so the error
        // surfaces as the unchecked exception.
        assertThrows(UnrecoverableRepositoryException.class, facade::syncClusterPropertiesMcSaasToMcLocalJpd);
    }

    @SneakyThrows
    String sql(String sql) {
        try (Connection connection = dataSource.getConnection()) {
            Statement statement = connection.createStatement();
            // Returns the first column of the first row, or null when the statement yields no
            // result set or no rows.
            return statement.execute(sql) && statement.getResultSet().next() ? statement.getResultSet().getString(1) : null;
        }
    }
}
