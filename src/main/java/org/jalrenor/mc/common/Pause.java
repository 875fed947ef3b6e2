/*
 * Sleeps whole seconds, computing seconds * 1000L in long so large values don't overflow int.
 */
package org.jalrenor.mc.common;

import lombok.SneakyThrows;

public class Pause {
    @SneakyThrows
    public void seconds(int seconds) {
        Thread.sleep(seconds * 1000L);
    }
}
