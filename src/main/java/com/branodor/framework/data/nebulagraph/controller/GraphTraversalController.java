/*
 * Exposes three read-only GET endpoints under /api/graph that pass their query parameters straight
 * to an injected traversal repository. The vertex type is fixed to Person and the edge type to
 * WorksAt. Each handler wraps the repository's list of row maps in a 200 response without changing
 * it.
 */
package com.branodor.framework.data.nebulagraph.controller;

import com.branodor.framework.data.nebulagraph.graphentity.edge.WorksAt;
import com.branodor.framework.data.nebulagraph.graphentity.tag.Person;
import com.branodor.framework.data.nebulagraph.repository.NebulaGraphTraversalRepository;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/graph")
public class GraphTraversalController {

  /**
   * Generic type arguments are erased at runtime, so the Person and WorksAt classes must also be
   * passed as arguments on every call below.
   */
  @Autowired
  private NebulaGraphTraversalRepository<Person, String, WorksAt> traversalRepository;

  @GetMapping("/shortest-path")
  public ResponseEntity<List<Map<String, Object>>> findShortestPath(
      @RequestParam String fromId, @RequestParam String toId) {

    List<Map<String, Object>> result = traversalRepository
        .findShortestPath(fromId, toId, Person.class, WorksAt.class);

    return ResponseEntity.ok(result);
  }

  @GetMapping("/k-hop")
  public ResponseEntity<List<Map<String, Object>>> findKHopNeighbors(
      @RequestParam String fromId, @RequestParam int steps) {

    List<Map<String, Object>> result = traversalRepository
        .findKHopNeighbors(fromId, steps, Person.class, WorksAt.class);

    return ResponseEntity.ok(result);
  }

  @GetMapping("/subgraph")
  public ResponseEntity<List<Map<String, Object>>> findSubGraph(
      @RequestParam String fromId,
      @RequestParam int steps,
      @RequestParam(required = false, defaultValue = "false") boolean reverse) {

    List<Map<String, Object>> result = traversalRepository
        .findSubGraph(fromId, steps, reverse, Person.class, WorksAt.class);

    return ResponseEntity.ok(result);
  }
}
