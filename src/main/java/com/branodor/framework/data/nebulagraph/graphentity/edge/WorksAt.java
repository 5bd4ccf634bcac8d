/*
 * Holds the WorksAt edge: transient source id, destination id and rank, plus role, startDatetime
 * and global @GraphProperty fields. Role and global each carry @Indexed, and role with
 * startDatetime also form a composite index.
 */
package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.ComposeIndex;
import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.Indexed;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@GraphEdge(label = "WorksAt")
@ComposeIndex(indexes = {
        @Indexed(name = "role", indexLength = 16),
        @Indexed(name = "startDatetime")
})
public class WorksAt {

    @TransientGraphProperty
    private transient String src_vid;

    @TransientGraphProperty
    private transient String dst_vid;

    @TransientGraphProperty
    private transient Long rank = 0L;

    @GraphProperty(name = "role")
    @Indexed
    private String role;

    @GraphProperty(name = "startDatetime", type = "datetime")
    private LocalDateTime startDatetime;

    @GraphProperty(name = "global")
    @Indexed
    private String global;

    // Sets only the endpoints; rank keeps its initializer 0, and role, startDatetime and global
    // stay null until their setters run.
    public WorksAt(String src_vid, String dst_vid) {
        this.src_vid = src_vid;
        this.dst_vid = dst_vid;
    }

}
