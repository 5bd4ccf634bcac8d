package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * An edge entity representing a relationship between a comment and its creation timestamp in a graph database.
 * It uses Lombok annotations for boilerplate code generation.
 *
 */
@Data // Generates getters, setters, toString, equals, and hashCode methods
public class CommentCreatedAt {

    // Source vertex ID (the ID of the comment)
    @TransientGraphProperty
    private transient String src_vid; 

    // Destination vertex ID (the ID of the creation date)
    @TransientGraphProperty
    private transient String dst_vid; 

    // Property representing the date and time when the comment was created
    @GraphProperty(
        name = "creationDate", // Name of the property in the graph database
        type = "datetime",      // Data type of the property
        defaultValue = "datetime()", // Default value for the property
        comment = "Date the comment was created by the user" // Description of the property
    )
    private LocalDateTime creationDate; // Date and time of the comment's creation

    /**
     * There is no no-argument constructor, so any code that creates instances reflectively must
     * use this one; creationDate stays null until it is set.
     */
    public CommentCreatedAt(String src_vid, String dst_vid) {
        this.src_vid = src_vid;
        this.dst_vid = dst_vid;
    }
}
