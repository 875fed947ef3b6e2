/*
 * Contract used by Bootstrap to create the local JPD and align its saas flag.
 */
package org.jalrenor.mc.lifecycle.repositories;

import org.jalrenor.primitives.ServiceId;

public interface LocalJpdRepository {
    void createLocalJpdIfNotExists(ServiceId accessServiceId);

    void syncClusterPropertiesMcSaasToMcLocalJpd();
}
