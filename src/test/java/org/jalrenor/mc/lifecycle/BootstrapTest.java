/*
 * Unit tests for Bootstrap with a mocked client provider, repository and pause; the constructor
 * puts a join key file under a temporary mc.home. One test feeds two topology answers and expects
 * run() to return this node's membership and to create the local JPD for the access service. The
 * other makes join interrupt the thread or call shutdown, and expects run() to return null without
 * touching the repository.
 */
package org.jalrenor.mc.lifecycle;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;

import org.jalrenor.mc.clients.*;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.clients.topology.*;
import org.jalrenor.mc.clients.topology.Service.State;
import org.jalrenor.mc.common.Pause;
import org.jalrenor.mc.environment.*;
import org.jalrenor.mc.lifecycle.repositories.LocalJpdRepository;
import org.jalrenor.primitives.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Every node and cluster property reads "1". */
@Timeout(value = 5, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class BootstrapTest {
    /**
     * Deep stubs let getLocal().topology().getTopology() be stubbed in one chain, and each
     * getLocal() call returns the same mock client.
     */
    LocalJpdClientProvider clientProvider = mock(LocalJpdClientProvider.class, RETURNS_DEEP_STUBS);
    LocalJpdRepository repository = mock(LocalJpdRepository.class);
    /**
     * The cluster mock gives null to no-argument calls such as reload() and gives "1" only to
     * calls with arguments, such as getValue(key).
     */
    Bootstrap bootstrap = new Bootstrap(clientProvider, repository, mock(NodeProperties.class, invocation -> "1"),
        mock(ClusterProperties.class, invocation -> invocation.getArguments().length > 0 ? "1" : null), mock(Pause.class),
        new Timeouts(1000));

    /**
     * The key file must exist before run() reads it under mc.home/etc/security.
     */
    BootstrapTest(@TempDir Path home) throws Exception {
        Files.createDirectories(home.resolve("etc/security"));
        Files.writeString(home.resolve("etc/security/join.key"), "key");
        System.setProperty("mc.home", home.toString());
    }

    @Test
    void waitsUntilThisNodeAndAnAccessServiceAreUp() throws Exception {
        // Consecutive answers: the access service is first UNHEALTHY, then UNHEALTHY_PEER, and
        // run() is expected to finish after the second; any later call repeats the last answer.
        when(clientProvider.getLocal().topology().getTopology(any()))
            .thenReturn(topology(State.UNHEALTHY), topology(State.UNHEALTHY_PEER));
        assertEquals(Set.of(NodeId.of("1")), bootstrap.run().getNodeIds());
        verify(repository).createLocalJpdIfNotExists(ServiceId.of("access@a"));
    }

    @Test
    void interruptOrShutdownDuringJoinEndsRunWithoutJpd() throws Exception {
        LocalJpdClient client = clientProvider.getLocal();
        // A future that never completes, so only the join answers below can end run().
        when(client.topology().getTopology(any())).thenReturn(new CompletableFuture<>());
        // The first join interrupts the current thread and the second calls shutdown(); each run()
        // is expected to return null.
        doAnswer(invocation -> {
            Thread.currentThread().interrupt();
            return null;
        }).doAnswer(invocation -> {
            bootstrap.shutdown();
            return null;
        }).when(client).join(any(), anyInt(), any(), anyInt());
        assertNull(bootstrap.run());
        // Thread.interrupted() also clears the flag, so the second run starts uninterrupted.
        assertTrue(Thread.interrupted());
        assertNull(bootstrap.run());
        verifyNoInteractions(repository);
    }

    static CompletableFuture<Topology> topology(State accessState) {
        // This node (id 1) is always HEALTHY; only the access service's state varies.
        return CompletableFuture.completedFuture(new Topology(List.of(new Service("1", "1", State.HEALTHY),
            new Service("access@a", "a", accessState))));
    }
}
