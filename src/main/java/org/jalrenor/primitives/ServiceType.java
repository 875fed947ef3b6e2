/*
 * Service types, named by the prefix before @ in a service id.
 */
package org.jalrenor.primitives;

public enum ServiceType { ACCESS, JFMC }
