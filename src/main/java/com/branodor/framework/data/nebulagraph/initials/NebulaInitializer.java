/*
 * Synchronises the graph schema with annotated classes found under a base package: classes
 * carrying GraphTag become tags and classes carrying GraphEdge become edge types, each passed to
 * the one injected repository. The work runs in a fixed order: drop indexes, change tags, change
 * edge types, then create indexes.
 */
package com.branodor.framework.data.nebulagraph.initials;

import com.branodor.framework.data.nebulagraph.annotation.GraphEdge;
import com.branodor.framework.data.nebulagraph.annotation.GraphTag;
import com.branodor.framework.data.nebulagraph.enums.AutoScanMode;
import com.branodor.framework.data.nebulagraph.repository.NebulaGraphBaseRepository;

import java.util.List;

import lombok.AllArgsConstructor;

import org.reflections.Reflections;
import org.springframework.stereotype.Component;

@AllArgsConstructor
@Component
public class NebulaInitializer {
  private final NebulaGraphBaseRepository nebulaGraphBaseRepository;

  /**
   * Scans and creates types in the specified base package.
   *
   * @param mode The auto-scan mode.
   * @param basePackage The base package to scan.
   * @param isReCreateIndex A flag indicating whether to re-create indexes.
   */
  public void scanAndCreateTypes(
      AutoScanMode mode, String basePackage, boolean isReCreateIndex) {
    Reflections reflections = new Reflections(basePackage);
    List<Class<?>> graphEntities =
        reflections.getTypesAnnotatedWith(GraphTag.class).stream().toList();
    List<Class<?>> graphEdges = reflections.getTypesAnnotatedWith(GraphEdge.class).stream().toList();
    // Indexes are dropped before any tag or edge type is created or altered, and are recreated
    // only after both loops finish, so the new indexes are built against the final schema.
    if (isReCreateIndex) {
      nebulaGraphBaseRepository.dropIndexes(graphEntities);
      nebulaGraphBaseRepository.dropIndexes(graphEdges);
    }
    for (var entity : graphEntities) {
      // Modes other than CREATE and UPDATE skip every tag and edge type, yet the index drop and
      // rebuild still run when the flag is set.
      if (mode == AutoScanMode.CREATE) {
        nebulaGraphBaseRepository.createTag(entity);
      } else if (mode == AutoScanMode.UPDATE) {
        nebulaGraphBaseRepository.alterTag(entity);
      }
    }
    for (var edge : graphEdges) {
      if (mode == AutoScanMode.CREATE) {
        nebulaGraphBaseRepository.createEdgeType(edge);
      } else if (mode == AutoScanMode.UPDATE) {
        nebulaGraphBaseRepository.alterEdgeType(edge);
      }
    }
    if (isReCreateIndex) {
      nebulaGraphBaseRepository.createIndexes(graphEntities);
      nebulaGraphBaseRepository.createIndexes(graphEdges);
    }
  }
}
