/*
 * Lombok data class for an IsSubdeptOf edge carrying source id, destination id and rank; each
 * field is Java-transient, so default serialization skips it, and each is marked as a transient
 * graph property.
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
@GraphEdge(label = "IsSubdeptOf")
public class IsSubdeptOf {

    @TransientGraphProperty
    private transient String src_vid;
    @TransientGraphProperty
    private transient String dst_vid;

    /**
     * The no-args constructor keeps this 0; the all-args constructor replaces it with whatever is
     * passed.
     */
    @TransientGraphProperty
    private transient Long rank = 0L;
}
