/*
 * Immutable coordinates and place names, stored in the location columns of a jpd row.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.*;

@Value
@Builder
public class JpdLocation {
    double latitude;
    double longitude;
    String countryCode;
    String cityName;
}
