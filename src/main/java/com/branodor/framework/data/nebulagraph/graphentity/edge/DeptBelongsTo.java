package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An edge entity representing the relationship between a department and another entity in a graph database.
 * It uses Lombok annotations for boilerplate code generation, including no-argument and all-argument constructors,
 * as well as getters, setters, and other methods. The rank field is initialized to 0 by default.
 *
 */
@Data // Generates getters, setters, toString, equals, and hashCode methods
@NoArgsConstructor // Generates a constructor with no arguments
@AllArgsConstructor // Generates a constructor with all arguments
@GraphEdge(label = "DeptBelongsTo") // Defines the label of the edge in the graph database
public class DeptBelongsTo {

    // Source vertex ID (the ID of the department)
    @TransientGraphProperty
    private transient String src_vid; 

    // Destination vertex ID (the ID of the entity the department belongs to)
    @TransientGraphProperty
    private transient String dst_vid; 

    // Rank of the relationship, initialized to 0 by default
    @TransientGraphProperty
    private transient Long rank = 0L; 
}
