package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import java.time.LocalDate;

import lombok.Data;

/**
 * An edge entity representing a relationship between a comment and a reaction in a graph database.
 * It uses Lombok annotations for boilerplate code generation and defines properties for the edge.
 *
 */
@GraphEdge(label = "CommentHasReaction") // Defines the label of the edge in the graph database
@Data // Generates getters, setters, toString, equals, and hashCode methods
public class CommentHasReaction {

    // Source vertex ID (the ID of the comment)
    @TransientGraphProperty
    private transient String src_vid; 

    // Destination vertex ID (the ID of the reaction)
    @TransientGraphProperty
    private transient String dst_vid; 

    // Property representing the date the reaction was made to the comment
    @GraphProperty(
        name = "reactionDate", // Name of the property in the graph database
        type = "date",         // Data type of the property
        defaultValue = "date()", // Default value for the property
        comment = "Date the reaction was made to the comment" // Description of the property
    )
    private LocalDate reactionDate; // Date of the reaction

    /**
     * This is the only constructor, so the endpoints are required and reactionDate starts as null.
     * The endpoint fields are transient and marked so that they are not written as edge
     * properties.
     */
    public CommentHasReaction(String src_vid, String dst_vid) {
        this.src_vid = src_vid;
        this.dst_vid = dst_vid;
    }
}
