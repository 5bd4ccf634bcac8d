package com.branodor.framework.data.nebulagraph.enums;

/**
 * Enum representing the status of an entity in NebulaGraph.
 *
 */
public enum Status {
  /**
   * Order matters if the values are stored or compared by ordinal.
   */
  ACTIVE, INACTIVE
}
