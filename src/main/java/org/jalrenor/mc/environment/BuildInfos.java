/*
 * Version and revision of this build, read from mc.version and mc.revision in the node file; an
 * absent key gives null.
 */
package org.jalrenor.mc.environment;

import lombok.Value;

@Value
public class BuildInfos {
    String version;
    String revision;

    public static BuildInfos fromProperties(NodeProperties nodeProperties) {
        return new BuildInfos(nodeProperties.getValue("mc.version"), nodeProperties.getValue("mc.revision"));
    }
}
