package com.branodor.framework.data.nebulagraph.graphentity;

import lombok.EqualsAndHashCode;

/**
 * Common superclass of the graph entities.
 */
@EqualsAndHashCode
public abstract class BaseEntity {
}
