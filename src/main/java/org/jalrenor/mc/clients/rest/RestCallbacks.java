/*
 * Receives the HTTP status of a response; noop() ignores it.
 */
package org.jalrenor.mc.clients.rest;

public interface RestCallbacks {
    void onStatus(int status);

    static RestCallbacks noop() {
        return status -> { };
    }
}
