/*
 * Value wrapper for the access service's base URL; each local() call reads shared.localJpd.url
 * from a fresh parse of the node properties file.
 */
package org.jalrenor.mc.clients;

import lombok.Value;

import org.jalrenor.mc.environment.EnvironmentProvider;

@Value
public class JpdBaseUrl {
    String rawValue;

    public static JpdBaseUrl local() {
        return new JpdBaseUrl(EnvironmentProvider.getInstance().getNodeProperties().getValue("shared.localJpd.url"));
    }
}
