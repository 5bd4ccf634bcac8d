/*
 * Holds the ReportsTo edge: source vertex id, destination vertex id and rank, all transient fields
 * with Lombok accessors.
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
@GraphEdge(label = "ReportsTo")
public class ReportsTo {

    @TransientGraphProperty
    private transient String src_vid;

    @TransientGraphProperty
    private transient String dst_vid;

    /**
     * Stays 0 after the no-argument constructor; the all-arguments constructor replaces it, even
     * with null.
     */
    @TransientGraphProperty
    private transient Long rank = 0L;
}
