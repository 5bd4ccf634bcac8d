/*
 * Lombok data class for an IsLocatedIn edge that holds a source id, a destination id and a rank,
 * all of them transient and marked with the transient-property annotation.
 */
package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@GraphEdge(label = "IsLocatedIn")
public class IsLocatedIn {

    @TransientGraphProperty
    private transient String src_vid;
    @TransientGraphProperty
    private transient String dst_vid;

    /**
     * Stays 0 under the no-args constructor; the all-args constructor takes (src_vid, dst_vid,
     * rank) in that order and overwrites it, even with null.
     */
    @TransientGraphProperty
    private transient Long rank = 0L;
}
