/*
 * Lombok data class for an IsTaggedAt edge: its source and destination ids are transient, while
 * taggedDate is an ordinary field that the graph-property annotation describes as a datetime named
 * taggedDate.
 */
package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@GraphEdge(label = "IsTaggedAt")
public class IsTaggedAt {
    @TransientGraphProperty
    private transient String src_vid;
    @TransientGraphProperty
    private transient String dst_vid;

    /**
     * taggedDate is the only non-transient field, so Lombok's equals and hashCode, which ignore
     * transient fields, compare by it alone.
     */
    @GraphProperty(
            name = "taggedDate",
            type = "datetime",
            defaultValue = "datetime()",
            comment = "Date the user was tagged in the post"
    )
    private LocalDateTime taggedDate;

    public IsTaggedAt(String src_vid, String dst_vid) {
        this.src_vid = src_vid;
        this.dst_vid = dst_vid;
    }
}
