// Stand-in for the access client library's join-key reader, which can't be had here.
package org.jalrenor.access.key.join;

import java.nio.file.*;

import lombok.*;

@RequiredArgsConstructor
public class JoinKeyBootstrapper {
    private final Path sysConfig;
    private final long timeoutMillis;

    @SneakyThrows
    public String getJoinKey() {
        Path keyFile = sysConfig.resolve("security/join.key");
        for (long waited = 0; !Files.exists(keyFile); waited += 100) {
            if (waited > timeoutMillis) {
                throw new IllegalStateException("No join key at " + keyFile);
            }
            Thread.sleep(100);
        }
        return Files.readString(keyFile).trim();
    }
}
