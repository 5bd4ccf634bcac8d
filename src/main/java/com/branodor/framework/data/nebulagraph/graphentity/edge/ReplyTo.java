/*
 * Lombok data class for a ReplyTo edge with transient source and destination ids and a replyDate
 * LocalDateTime, which the graph-property annotation declares as datetime with default datetime().
 */
package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@GraphEdge(label = "ReplyTo")
public class ReplyTo {
    /**
     * Lombok keeps the underscore in accessor names, giving getSrc_vid, setSrc_vid, getDst_vid and
     * setDst_vid.
     */
    @TransientGraphProperty
    private transient String src_vid;
    @TransientGraphProperty
    private transient String dst_vid;

    @GraphProperty(
            name = "replyDate",
            type = "datetime",
            defaultValue = "datetime()",
            comment = "Date the comment was a reply to another comment"
    )
    private LocalDateTime replyDate;

    public ReplyTo(String src_vid, String dst_vid) {
        this.src_vid = src_vid;
        this.dst_vid = dst_vid;
    }
}
