/*
 * Lombok data class for a MemberOf edge that holds transient source id, destination id and rank
 * next to a role field, which is non-transient and carries both the graph-property and index
 * annotations.
 */
package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.Indexed;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@GraphEdge(label = "MemberOf")
public class MemberOf {
    @TransientGraphProperty
    private transient String src_vid;
    @TransientGraphProperty
    private transient String dst_vid;

    /**
     * Neither constructor assigns rank, so it is 0 until setRank changes it.
     */
    @TransientGraphProperty
    private transient Long rank = 0L;

    /**
     * As the only non-transient field, role alone decides Lombok's equals and hashCode, which skip
     * transient fields.
     */
    @GraphProperty(
            name = "role"
    )
    @Indexed
    private String role;

    /**
     * Fills ids and role; the no-args constructor instead leaves all three null.
     */
    public MemberOf(String src_vid, String dst_vid, String role) {
        this.src_vid = src_vid;
        this.dst_vid = dst_vid;
        this.role = role;
    }

}
