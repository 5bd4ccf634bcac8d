/*
 * Holds the UserBelongsTo edge as a transient source id, destination id and rank, with
 * Lombok-generated accessors and constructors.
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
@GraphEdge(label = "UserBelongsTo")
public class UserBelongsTo {

    @TransientGraphProperty
    private transient String src_vid;

    @TransientGraphProperty
    private transient String dst_vid;

    /**
     * Starts at 0 unless the all-arguments constructor supplies another value.
     */
    @TransientGraphProperty
    private transient Long rank = 0L;
}
