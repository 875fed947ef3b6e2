/*
 * Blocks startup until this node has joined and the topology shows it online alongside a healthy
 * access service, then prepares the local JPD. run() joins through the local JPD client with a
 * join key read from the sys config, then polls the topology once a second in
 * waitForFirstMembership, which fills the membership and accessServiceId fields on success. Only
 * after that does run() create the local JPD, reload cluster properties and sync the saas flag.
 * shutdown() may be called from another thread; it sets an atomic flag that the polling loop
 * checks, and run() then returns null.
 */
package org.jalrenor.mc.lifecycle;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.key.join.JoinKeyBootstrapper;
import org.jalrenor.mc.clients.BadTokenJpdException;
import org.jalrenor.mc.clients.LocalJpdClient;
import org.jalrenor.mc.clients.LocalJpdClientProvider;
import org.jalrenor.mc.clients.rest.ForbiddenException;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.clients.topology.Service;
import org.jalrenor.mc.clients.topology.Topology;
import org.jalrenor.mc.common.Pause;
import org.jalrenor.mc.environment.BuildInfos;
import org.jalrenor.mc.environment.ClusterProperties;
import org.jalrenor.mc.environment.EnvironmentProvider;
import org.jalrenor.mc.environment.NodeProperties;
import org.jalrenor.mc.lifecycle.repositories.LocalJpdRepository;
import org.jalrenor.primitives.Membership;
import org.jalrenor.primitives.NodeId;
import org.jalrenor.primitives.ServiceId;
import org.jalrenor.primitives.ServiceType;

/**
 * A class the purpose of which is:
 *   - wait for the local node to get online first before proceeding,
 *   - obtain the service id of the local access service,
 *   - create the local jpd, if it doesn't already exist.
 */
@Slf4j
public class Bootstrap {
    private final LocalJpdClientProvider localJpdClientProvider;
    private final LocalJpdRepository localJpdRepository;
    private final NodeProperties nodeProperties;
    private final ClusterProperties clusterProperties;
    /**
     * Injected so the one-second wait between polls can be replaced; the public constructor uses a
     * new Pause.
     */
    private final Pause pause;
    /**
     * Supplies the time limit for each topology request.
     */
    private final Timeouts timeouts;

    /* will be set when wait for the access service is complete */
    private Membership membership;
    private ServiceId accessServiceId;
    /**
     * Atomic so that a shutdown() call from another thread is seen by the polling loop.
     */
    private final AtomicBoolean shutdown;

    public Bootstrap(LocalJpdClientProvider localJpdClientProvider, LocalJpdRepository localJpdRepository,
        NodeProperties nodeProperties, ClusterProperties clusterProperties, Timeouts timeouts) {
        this(localJpdClientProvider, localJpdRepository, nodeProperties, clusterProperties, new Pause(), timeouts);
    }

    /* package */ Bootstrap(LocalJpdClientProvider localJpdClientProvider, LocalJpdRepository localJpdRepository,
        NodeProperties nodeProperties, ClusterProperties clusterProperties, Pause pause, Timeouts timeouts) {
        this.localJpdClientProvider = localJpdClientProvider;
        this.localJpdRepository = localJpdRepository;
        this.nodeProperties = nodeProperties;
        this.clusterProperties = clusterProperties;
        this.pause = pause;
        this.timeouts = timeouts;
        this.shutdown = new AtomicBoolean(false);
    }

    /**
     * This method is meant to block at least until the node has joined successfully and access is online, or until
     * {@link #shutdown()} is called.
     */
    public Membership run() throws ForbiddenException, BadTokenJpdException {
        LocalJpdClient localJpdClient = localJpdClientProvider.getLocal();

        // The timeout property is in seconds and is multiplied by 1000L into long milliseconds, so
        // 30 becomes 30000.
        JoinKeyBootstrapper joinKeyBootstrapper = new JoinKeyBootstrapper(EnvironmentProvider.getInstance().getSysConfig(),
            Integer.parseInt(nodeProperties.getValue("shared.security.bootstrapKeysReadTimeoutSecs")) * 1000L);
        String joinKey = joinKeyBootstrapper.getJoinKey();
        localJpdClient.join(joinKey, Integer.parseInt(nodeProperties.getValue("mc.port")),
            BuildInfos.fromProperties(nodeProperties), Integer.parseInt(clusterProperties.getValue("clients.accessJoin.maxRetry")));

        // If shutdown() or an interrupt ends the wait first, null is returned.
        waitForFirstMembership(localJpdClient);
        if (membership == null) {
            return null;
        }
        // Runs only once the access service id is known, because the local JPD hash is derived
        // from it.
        localJpdRepository.createLocalJpdIfNotExists(accessServiceId);
        // Reloaded after the local JPD and its property may have been written, so the in-memory
        // cluster properties are current before the sync step.
        clusterProperties.reload();
        localJpdRepository.syncClusterPropertiesMcSaasToMcLocalJpd();

        return membership;
    }

    /**
     * Every exception other than an interrupt is caught and counted here, so nothing thrown by a
     * topology call escapes to run().
     */
    private void waitForFirstMembership(LocalJpdClient localJpdClient) {
        NodeId nodeId = NodeId.of(nodeProperties.getValue("shared.node.id"));
        ServiceId serviceId = ServiceId.of(clusterProperties.getValue("service.id"));

        // Counts consecutive topology failures; a topology call that succeeds resets it.
        int counterDebugToWarn = 0;
        // The flag is checked only here, so a shutdown during a topology call takes effect after
        // that call finishes or times out and one more pause passes.
        while (!shutdown.get()) {
            try {
                Topology topology = localJpdClient.topology()
                        .getTopology(RestCallbacks.noop()).get(timeouts.getAsyncTimeoutMillis(), TimeUnit.MILLISECONDS);
                // Reset even when the node is not yet online, so the counter tracks only
                // back-to-back failures of the call itself.
                counterDebugToWarn = 0;

                Set<NodeId> jfmcOnlineNodes = extractJfmcNodeIds(serviceId, topology);
                Optional<ServiceId> localAccessServiceId = extractAccessServiceId(topology);

                // Both conditions are required: the local node must be among this service's
                // healthy nodes, and some access service must be healthy; otherwise another poll
                // follows.
                if (jfmcOnlineNodes.contains(nodeId) && localAccessServiceId.isPresent()) {
                    log.info("JFMC node {}/{} is online!", serviceId.getFormattedString(), nodeId.getImpl());
                    // Membership holds every healthy node of this service, not only the local one.
                    membership = Membership.of(jfmcOnlineNodes);
                    accessServiceId = localAccessServiceId.get();
                    // Breaking here skips the pause, so run() continues at once.
                    break;
                }
                log.info("JFMC node {}/{} and/or Access are not seen online yet; waiting...",
                        serviceId.getFormattedString(), nodeId.getImpl());
            } catch (InterruptedException e) {
                // The interrupt status is restored and the wait ends.
                Thread.currentThread().interrupt();
                break;

            } catch (Exception e) {
                // Example: failures 1 to 9 log at debug, the 10th warns, 11 to 19 log at debug,
                // the 20th warns again; one successful call restarts the count at 0.
                counterDebugToWarn++;
                logException(e, counterDebugToWarn);
            }
            // Waits one second after each unsuccessful poll, whether the call failed or the node
            // was simply not online yet.
            pause.seconds(1);
        }
    }

    private void logException(Exception ex, int counter) {
        // every tenth consecutive failure is logged as a warning, the rest at debug level
        String message = "Join successful, but an exception occurred while fetching the topology. Will try again";
        if (counter % 10 == 0) {
            log.warn(message, ex);
        } else {
            log.debug(message, ex);
        }
    }

    public void shutdown() {
        log.debug("Shutting down the bootstrap process.");
        // Only the polling loop reads this flag, so once run() is past the wait, setting it has no
        // effect.
        shutdown.set(true);
    }

    private Set<NodeId> extractJfmcNodeIds(ServiceId serviceId, Topology topology) {
        // Compares the formatted cluster service id with each service's raw id string and keeps
        // the nodes of matching services that count as healthy.
        return topology.getServices().stream()
                .filter(service -> serviceId.getFormattedString().equals(service.getServiceId())
                        && isKindOfHealthy(service))
                .map(service -> NodeId.of(service.getNodeId()))
                .collect(Collectors.toSet());
    }

    private Optional<ServiceId> extractAccessServiceId(Topology topology) {
        // Health is filtered before ids are parsed; the first healthy ACCESS service in topology
        // order is chosen, so with several access services the result depends on list order.
        return topology.getServices().stream()
                .filter(this::isKindOfHealthy)
                .map(service -> ServiceId.of(service.getServiceId()))
                .filter(serviceId -> serviceId.getServiceType() == ServiceType.ACCESS)
                .findFirst();
    }

    private boolean isKindOfHealthy(Service s) {
        // A service reported as UNHEALTHY_PEER is accepted just as HEALTHY is.
        return List.of(Service.State.HEALTHY, Service.State.UNHEALTHY_PEER).contains(s.getState());
    }
}
