package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * An edge entity representing a relationship between a group and a post in a graph database.
 * It uses Lombok annotations for boilerplate code generation and defines properties for the edge.
 *
 */
@GraphEdge(label = "Contains") // Defines the label of the edge in the graph database
@Data // Generates getters, setters, toString, equals, and hashCode methods
public class Contains {

    // Source vertex ID (the ID of the group)
    @TransientGraphProperty
    private transient String src_vid; 

    // Destination vertex ID (the ID of the post)
    @TransientGraphProperty
    private transient String dst_vid; 

    // Property representing the date the post was added to the group
    @GraphProperty(
        name = "inclusionDate", // Name of the property in the graph database
        type = "datetime",      // Data type of the property
        defaultValue = "datetime()", // Default value for the property
        comment = "Date the post was added to the group" // Description of the property
    )
    private LocalDateTime inclusionDate; // Date of the post's inclusion in the group

    /**
     * This is the only constructor, so the group and post IDs must be given and inclusionDate
     * starts as null. The endpoints are transient and are not stored as edge properties.
     */
    public Contains(String src_vid, String dst_vid) {
        this.src_vid = src_vid;
        this.dst_vid = dst_vid;
    }
}
