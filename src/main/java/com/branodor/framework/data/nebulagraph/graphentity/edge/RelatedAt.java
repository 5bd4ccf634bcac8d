/*
 * Lombok data class for a RelatedAt edge holding transient source and destination ids and a
 * LocalDate relationDate, which the graph-property annotation records as a date-typed property
 * with default date().
 */
package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import java.time.LocalDate;

import lombok.Data;

@Data
@GraphEdge(label = "RelatedAt")
public class RelatedAt {
    @TransientGraphProperty
    private transient String src_vid;
    @TransientGraphProperty
    private transient String dst_vid;

    /**
     * Being the one non-transient field, relationDate alone drives the generated equals and
     * hashCode.
     */
    @GraphProperty(
            name = "relationDate",
            type = "date",
            defaultValue = "date()",
            comment = "Date the emoji was related to the user"
    )
    private LocalDate relationDate;

    /**
     * Only the ids are set here; relationDate is null until setRelationDate is called, and no
     * no-args constructor exists.
     */
    public RelatedAt(String src_vid, String dst_vid) {
        this.src_vid = src_vid;
        this.dst_vid = dst_vid;
    }
}
