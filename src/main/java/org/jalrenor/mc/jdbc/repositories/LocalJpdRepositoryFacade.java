/*
 * Ensures a local JPD record exists and keeps its saas flag in line with the cluster's "mc.saas"
 * property. Each public method opens one connection from the data source, builds a JPD repository
 * and a cluster-property repository on that same connection, and hands both to a private helper.
 * The "local.jpd_id" cluster property ties the two steps together: creation writes the JPD and
 * then stores its id under that key, and the sync finds the JPD through that key. Checked SQL and
 * repository failures are rethrown as UnrecoverableRepositoryException.
 */
package org.jalrenor.mc.jdbc.repositories;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.environment.PropertyVisibility;
import org.jalrenor.mc.lifecycle.repositories.LocalJpdRepository;
import org.jalrenor.primitives.JpdHash;
import org.jalrenor.primitives.ServiceId;

@Slf4j
public class LocalJpdRepositoryFacade implements LocalJpdRepository {

    private final DataSource dataSource;
    private final IdGenerator idGenerator;
    private final IdGeneratingRepositoryFactory<JpdRepository> jpdRepositoryFactory;
    private final RepositoryFactory<ClusterPropertyRepository> clusterPropertyRepositoryFactory;
    /**
     * Saas flag written into a newly created local JPD; the sync ignores it and reads "mc.saas"
     * from cluster properties instead.
     */
    private final boolean isMcSaas;

    @Inject
    public LocalJpdRepositoryFacade(DataSource dataSource, IdGenerator idGenerator, boolean isMcSaas) {
        this(dataSource, idGenerator, JpdRepository::new, ClusterPropertyRepository::new, isMcSaas);
    }

    /**
     * Lets the repository constructors be replaced; the injected constructor passes
     * JpdRepository::new and ClusterPropertyRepository::new.
     */
    LocalJpdRepositoryFacade(DataSource dataSource, IdGenerator idGenerator,
            IdGeneratingRepositoryFactory<JpdRepository> jpdRepositoryFactory,
            RepositoryFactory<ClusterPropertyRepository> clusterPropertyRepositoryFactory,
            boolean isMcSaas) {
        this.dataSource = dataSource;
        this.idGenerator = idGenerator;
        this.jpdRepositoryFactory = jpdRepositoryFactory;
        this.clusterPropertyRepositoryFactory = clusterPropertyRepositoryFactory;
        this.isMcSaas = isMcSaas;
    }

    @Override
    public void createLocalJpdIfNotExists(ServiceId accessServiceId) {
        // Both repositories share this connection and are used only inside the block, since
        // try-with-resources closes it on success and on exception alike.
        try (Connection connection = dataSource.getConnection()) {
            JpdRepository jpdRepository = jpdRepositoryFactory.create(connection, idGenerator);
            ClusterPropertyRepository clusterPropertyRepository = clusterPropertyRepositoryFactory.create(connection);

            tryCreateLocalJpd(clusterPropertyRepository, jpdRepository, accessServiceId);
        } catch (SQLException | TransactionDeadlockException sqle) {
            throw new UnrecoverableRepositoryException(sqle);
        }
    }

    @Override
    public void syncClusterPropertiesMcSaasToMcLocalJpd() {
        try (Connection connection = dataSource.getConnection()) {
            JpdRepository jpdRepository = jpdRepositoryFactory.create(connection, idGenerator);
            ClusterPropertyRepository clusterPropertyRepository = clusterPropertyRepositoryFactory.create(connection);

            syncClusterPropsMcSaasToMcLocalJpd(clusterPropertyRepository, jpdRepository);
        } catch (SQLException | RepositoryException sqle) {
            throw new UnrecoverableRepositoryException(sqle);
        }
    }

    private void tryCreateLocalJpd(ClusterPropertyRepository clusterPropertyRepository,
            JpdRepository jpdRepository, ServiceId accessServiceId) throws TransactionDeadlockException {
        // The property, not the JPD row, marks creation as done, so an existing JPD without the
        // property does not stop a new creation attempt.
        if (!clusterPropertyRepository.exists("local.jpd_id")) {
            try {
                JpdLocation defaultLocation = JpdLocation.builder()
                        .latitude(64.183470).longitude(-51.721570).countryCode("GL").cityName("Nuuk")
                        .build();

                // The hash is built from the access service id, so this must run only after
                // bootstrap has found that id.
                Jpd localJpd = Jpd.builder()
                        .name("HOME")
                        .hash(JpdHash.ofUnhashed(accessServiceId.getFormattedString()).getValue())
                        .url(JpdBaseUrl.local().getRawValue())
                        .jpdLocation(defaultLocation)
                        .saas(isMcSaas)
                        .build();
                // The JPD is written before the property so its id can be read and stored; if the
                // process stops between the two writes, the next call sees no property and tries
                // creation again.
                jpdRepository.create(localJpd);
                log.info("Created local jpd '{}'!", "JPD-" + localJpd.getJpdId());

                ClusterProperty localJpdIdProperty = ClusterProperty.builder()
                        .key("local.jpd_id")
                        .value(String.valueOf(localJpd.getJpdId()))
                        .visibility(PropertyVisibility.HIDDEN)
                        .build();
                clusterPropertyRepository.create(localJpdIdProperty);
            } catch (DuplicateKeyException e) {
                // A duplicate key from either write is treated as the record already existing: it
                // is logged at debug level and no exception is raised.
                log.debug("Local JPD already exists!", e);
            }
        }
    }

    private void syncClusterPropsMcSaasToMcLocalJpd(ClusterPropertyRepository clusterPropertyRepository,
            JpdRepository jpdRepository) throws TransactionDeadlockException, DuplicateKeyException, WriteOneRepositoryException {
        // With no "local.jpd_id" property, no local JPD is registered and the sync does nothing.
        ClusterProperty localJpdIdPropertyValue = clusterPropertyRepository.findByKey("local.jpd_id");
        if (localJpdIdPropertyValue != null) {
            // The property value is parsed as a long id; a JPD missing from the table is skipped
            // by the null check below.
            Jpd localJpd = jpdRepository.findByJpdId(Long.parseLong(localJpdIdPropertyValue.getValue()));
            ClusterProperty mcSaasPropertyValue = clusterPropertyRepository.findByKey("mc.saas");
            // Boolean.TRUE.equals treats a null saas flag as false. Example: flag null and
            // "mc.saas" = "true" gives false != true, so the JPD is updated to true; flag true and
            // "mc.saas" = "TRUE" compares equal because parseBoolean ignores case, so nothing is
            // written.
            if (localJpd != null
                    && Boolean.TRUE.equals(localJpd.getSaas())
                        != Boolean.parseBoolean(mcSaasPropertyValue.getValue())) {
                log.info("Syncing cluster properties saas value '{}' to local jpd saas value which is '{}'",
                        Boolean.parseBoolean(mcSaasPropertyValue.getValue()), localJpd.getSaas());
                localJpd.setSaas(Boolean.parseBoolean(mcSaasPropertyValue.getValue()));
                jpdRepository.update(localJpd);
            }
        }
    }
}
