/*
 * Holds the SharedAt edge between two vertex ids plus a sharedDate datetime property, the only
 * field not marked transient.
 */
package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@GraphEdge(label = "SharedAt")
public class SharedAt {

    @TransientGraphProperty
    private transient String src_vid;

    @TransientGraphProperty
    private transient String dst_vid;

    @GraphProperty(name = "sharedDate", type = "datetime", defaultValue = "datetime()", comment = "Date the post was shared")
    private LocalDateTime sharedDate;

    public SharedAt(String src_vid, String dst_vid) {
        this.src_vid = src_vid;
        this.dst_vid = dst_vid;
    }
}
