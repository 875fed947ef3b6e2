/*
 * getServiceType matches the text before the first @ to a ServiceType, ignoring case: "access@a"
 * gives ACCESS, and no match gives null.
 */
package org.jalrenor.primitives;

import java.util.Arrays;

import lombok.Value;

@Value(staticConstructor = "of")
public class ServiceId {
    String formattedString;

    public ServiceType getServiceType() {
        String type = formattedString.split("@")[0];
        return Arrays.stream(ServiceType.values()).filter(t -> t.name().equalsIgnoreCase(type)).findFirst().orElse(null);
    }
}
