package com.branodor.framework.data.nebulagraph.graphentity.edge;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.TransientGraphProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An edge entity, labelled "CreatedAt", linking a port vertex and a worker vertex in a graph database.
 * It uses Lombok annotations for boilerplate code generation, including no-argument and all-argument constructors,
 * as well as getters, setters, and other methods.
 *
 */
@Data // Generates getters, setters, toString, equals, and hashCode methods
@NoArgsConstructor // Generates a constructor with no arguments
@AllArgsConstructor // Generates a constructor with all arguments
@GraphEdge(label = "CreatedAt") // Defines the label of the edge in the graph database
public class CreatedAt {

    // Vertex ID of the port
    @TransientGraphProperty
    private transient String portVid; 

    // Vertex ID of the worker
    @TransientGraphProperty
    private transient String workerVid; 
}
