package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import java.time.LocalDate;

import lombok.Data;

/**
 * An edge entity representing a relationship between a comment and a topic in a graph database.
 * It uses Lombok annotations for boilerplate code generation and defines properties for the edge.
 *
 */
@GraphEdge(label = "CommentHasTopic") // Defines the label of the edge in the graph database
@Data // Generates getters, setters, toString, equals, and hashCode methods
public class CommentHasTopic {

    // Source vertex ID (the ID of the comment)
    @TransientGraphProperty
    private transient String src_vid; 

    // Destination vertex ID (the ID of the topic)
    @TransientGraphProperty
    private transient String dst_vid; 

    // Property representing the date the topic was associated with the comment
    @GraphProperty(
        name = "associationDate", // Name of the property in the graph database
        type = "date",            // Data type of the property
        defaultValue = "date()", // Default value for the property
        comment = "Date the topic was associated with the comment" // Description of the property
    )
    private LocalDate associationDate; // Date of the association

    /**
     * This is the only constructor, so the endpoints must be given and associationDate starts as
     * null. The endpoint fields are transient and marked so that they are not written as edge
     * properties.
     */
    public CommentHasTopic(String src_vid, String dst_vid) {
        this.src_vid = src_vid;
        this.dst_vid = dst_vid;
    }
}
