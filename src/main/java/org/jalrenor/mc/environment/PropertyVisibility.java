/*
 * Visibility of a cluster property, stored by constant name in the visibility column.
 */
package org.jalrenor.mc.environment;

public enum PropertyVisibility { VISIBLE, HIDDEN }
