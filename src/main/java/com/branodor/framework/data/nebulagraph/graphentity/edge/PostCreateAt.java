/*
 * Lombok data class for a PostCreateAt edge with transient source and destination ids and a
 * creationDate field that the graph-property annotation declares as a datetime with the default
 * expression datetime().
 */
package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@GraphEdge(label = "PostCreateAt")
public class PostCreateAt {
    @TransientGraphProperty
    private transient String src_vid;
    @TransientGraphProperty
    private transient String dst_vid;

    /**
     * Lombok's equals and hashCode skip the transient ids, so two PostCreateAt objects with the
     * same creationDate are equal.
     */
    @GraphProperty(
            name = "creationDate",
            type = "datetime",
            defaultValue = "datetime()",
            comment = "Date the post was created by the user"
    )
    private LocalDateTime creationDate;

    public PostCreateAt(String src_vid, String dst_vid) {
        this.src_vid = src_vid;
        this.dst_vid = dst_vid;
    }
}
