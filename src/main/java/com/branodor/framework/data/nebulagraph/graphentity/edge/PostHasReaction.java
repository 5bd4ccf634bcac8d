/*
 * Lombok data class for a PostHasReaction edge: transient source and destination ids plus a
 * reactionDate that holds a LocalDate, matching the date type that the graph-property annotation
 * declares.
 */
package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import java.time.LocalDate;

import lombok.Data;

@Data
@GraphEdge(label = "PostHasReaction")
public class PostHasReaction {
    @TransientGraphProperty
    private transient String src_vid;
    @TransientGraphProperty
    private transient String dst_vid;

    /**
     * A calendar date without time, unlike the LocalDateTime fields on the creation and reply
     * edges; it is the sole field used by Lombok's equals and hashCode.
     */
    @GraphProperty(
            name = "reactionDate",
            type = "date",
            defaultValue = "date()",
            comment = "Date the reaction was made to the post"
    )
    private LocalDate reactionDate;

    public PostHasReaction(String src_vid, String dst_vid) {
        this.src_vid = src_vid;
        this.dst_vid = dst_vid;
    }
}
