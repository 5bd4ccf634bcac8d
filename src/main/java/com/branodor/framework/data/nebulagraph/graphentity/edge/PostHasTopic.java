/*
 * Lombok data class for a PostHasTopic edge that keeps transient source and destination ids and a
 * LocalDate associationDate, declared to the graph-property annotation as type date with default
 * date().
 */
package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import java.time.LocalDate;

import lombok.Data;

@Data
@GraphEdge(label = "PostHasTopic")
public class PostHasTopic {
    @TransientGraphProperty
    private transient String src_vid;
    @TransientGraphProperty
    private transient String dst_vid;

    /**
     * Lombok's generated equals and hashCode ignore transient fields, so associationDate is the
     * only value they compare.
     */
    @GraphProperty(
            name = "associationDate",
            type = "date",
            defaultValue = "date()",
            comment = "Date the topic was associated with the post"
    )
    private LocalDate associationDate;

    public PostHasTopic(String src_vid, String dst_vid) {
        this.src_vid = src_vid;
        this.dst_vid = dst_vid;
    }
}
