package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * An edge entity representing a relationship between a comment and a post in a graph database.
 * It uses Lombok annotations for boilerplate code generation and defines properties for the edge.
 *
 */
@GraphEdge(label = "CommentedAt") // Defines the label of the edge in the graph database
@Data // Generates getters, setters, toString, equals, and hashCode methods
public class CommentedAt {

    // Source vertex ID (the ID of the comment)
    @TransientGraphProperty
    private transient String src_vid; 

    // Destination vertex ID (the ID of the post)
    @TransientGraphProperty
    private transient String dst_vid; 

    // Property representing the date the comment was made
    @GraphProperty(
        name = "commentDate",   // Name of the property in the graph database
        type = "datetime",      // Data type of the property
        defaultValue = "datetime()", // Default value for the property
        comment = "Date the comment was made on the post" // Description of the property
    )
    private LocalDateTime commentDate; // Date and time of the comment

    /**
     * This is the only constructor, so both endpoint IDs must be given and commentDate starts as
     * null until it is set. The endpoints are transient and are not stored as edge properties.
     */
    public CommentedAt(String src_vid, String dst_vid) {
        this.src_vid = src_vid;
        this.dst_vid = dst_vid;
    }
}
