/*
 * Mutable JPD record. create() sets jpdId, and saas is boxed so that a database NULL stays null.
 */
package org.jalrenor.mc.jdbc.repositories;

import lombok.*;

@Data
@Builder
public class Jpd {
    private long jpdId;
    private String name;
    private String hash;
    private String url;
    private JpdLocation jpdLocation;
    private Boolean saas;
}
