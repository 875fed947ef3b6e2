/*
 * Starts the node. It reads the local properties file, opens a PostgreSQL data source and applies
 * the schema script to it, then loads the cluster-wide properties from that database. It wires the
 * access-service client provider, the JPD repository facade and the async timeout into a Bootstrap
 * and runs it. The schema must be applied before ClusterProperties is built, because its
 * constructor queries the cluster_property table right away.
 */
package org.jalrenor.mc;

import java.sql.Connection;

import javax.sql.DataSource;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.LocalJpdClientProvider;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.environment.*;
import org.jalrenor.mc.jdbc.repositories.*;
import org.jalrenor.mc.lifecycle.Bootstrap;
import org.postgresql.ds.PGSimpleDataSource;

@Slf4j
public class Main {
    public static void main(String[] args) throws Exception {
        NodeProperties nodeProperties = EnvironmentProvider.getInstance().getNodeProperties();
        Bootstrap bootstrap = bootstrap(dataSource(nodeProperties), nodeProperties);
        // Registered before run() so that a termination signal during bootstrap still reaches
        // shutdown().
        Runtime.getRuntime().addShutdownHook(new Thread(bootstrap::shutdown));
        log.info("Membership: {}", bootstrap.run());
    }

    @SneakyThrows
    static DataSource dataSource(NodeProperties nodeProperties) {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(nodeProperties.getValue("shared.database.url"));
        dataSource.setUser(nodeProperties.getValue("shared.database.username"));
        dataSource.setPassword(nodeProperties.getValue("shared.database.password"));
        try (Connection connection = dataSource.getConnection()) {
            // The script runs on every call and is decoded with the platform default charset.
            // MainTest drops the tables and calls this again to recreate them.
            connection.createStatement().execute(new String(Main.class.getResourceAsStream("/schema.sql").readAllBytes()));
        }
        return dataSource;
    }

    static Bootstrap bootstrap(DataSource dataSource, NodeProperties nodeProperties) {
        ClusterProperties clusterProperties = new ClusterProperties(dataSource);
        // mc.saas and clients.asyncTimeoutMillis come from the database snapshot, not the node
        // file. A missing mc.saas parses as false, while a missing timeout makes Long.parseLong
        // throw.
        return new Bootstrap(new LocalJpdClientProvider(clusterProperties, nodeProperties),
            new LocalJpdRepositoryFacade(dataSource, new IdGenerator(), Boolean.parseBoolean(clusterProperties.getValue("mc.saas"))),
            nodeProperties, clusterProperties, new Timeouts(Long.parseLong(clusterProperties.getValue("clients.asyncTimeoutMillis"))));
    }
}
