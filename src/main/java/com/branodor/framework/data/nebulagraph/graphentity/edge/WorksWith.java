/*
 * Holds the WorksWith edge with no @GraphProperty fields, only a transient source id, destination
 * id and rank with Lombok accessors.
 */
package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@GraphEdge(label = "WorksWith")
public class WorksWith {
    @TransientGraphProperty
    private transient String src_vid;

    @TransientGraphProperty
    private transient String dst_vid;

    /**
     * Initialized to 0, which the three-argument constructor replaces with whatever value it
     * receives.
     */
    @TransientGraphProperty
    private transient Long rank = 0L;
}
