package com.branodor.framework.data.nebulagraph.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * NebulaGraphBaseRepository is an interface for managing space, schema, and index operations in
 * Nebula Graph.
 */
@Repository
public interface NebulaGraphBaseRepository<T, ID, E> {

  /**
   * Creates a new graph space in NebulaGraph.
   *
   * @param spaceName The name of the graph space to be created.
   * @param partitionNum The number of partitions for the graph space.
   * @param replicaFactor The replica factor for the graph space.
   * @param vidType The VID type for the graph space.
   * @param vidSize The VID size for the graph space.
   * @return True if the space was created successfully, false otherwise.
   */
  boolean createSpace(
      String spaceName, int partitionNum, int replicaFactor, String vidType, int vidSize);

  /**
   * Checks if a graph space exists in NebulaGraph.
   *
   * @param spaceName The name of the graph space to check.
   * @return True if the space exists, false otherwise.
   */
  boolean isSpaceExist(String spaceName);

  /**
   * Checks if a tag exists in the graph space.
   *
   * @param tagClass The class representing the tag entity.
   * @return True if the tag exists, false otherwise.
   */
  boolean isTagExist(Class<T> tagClass);

  /**
   * Creates a tag in the graph space.
   *
   * @param tagClass The class representing the tag entity to be created.
   */
  void createTag(Class<T> tagClass);

  /**
   * Creates multiple tags in the graph space.
   *
   * @param tagClasses List<Class<T>> of classes representing the tag entities to be created.
   */
  void createTags(List<Class<T>> tagClasses);

  /**
   * Alters a tag in the graph space.
   *
   * @param tagClass The class representing the tag entity to be altered.
   */
  void alterTag(Class<T> tagClass);

  /**
   * Alters multiple tags in the graph space.
   *
   * @param tagClasses List<Class<T>> of classes representing the tag entities to be altered.
   */
  void alterTags(List<Class<T>> tagClasses);

  /**
   * Checks if an edge type exists in the graph space.
   *
   * @param edgeClass The class representing the edge entity.
   * @return True if the edge type exists, false otherwise.
   */
  boolean isEdgeTypeExist(Class<E> edgeClass);

  /**
   * Creates an edge type in the graph space.
   *
   * @param edgeClass The class representing the edge entity to be created.
   */
  void createEdgeType(Class<E> edgeClass);

  /**
   * Creates multiple edge types in the graph space.
   *
   * @param edgeClasses List<Class<E>> of classes representing the edge entities to be created.
   */
  void createEdgeTypes(List<Class<E>> edgeClasses);

  /**
   * Alters an edge type in the graph space.
   *
   * @param edgeClass The class representing the edge entity to be altered.
   */
  void alterEdgeType(Class<E> edgeClass);

  /**
   * Alters multiple edge types in the graph space.
   *
   * @param edgeClasses List<Class<E>> of classes representing the edge entities to be altered.
   */
  void alterEdgeTypes(List<Class<E>> edgeClasses);

  /**
   * Creates indexes for the specified entity classes.
   *
   * @param entityClasses List<Class<?>> of classes representing the entities to index.
   */
  void createIndexes(List<Class<?>> entityClasses);

  /**
   * Drops indexes for the specified entity classes.
   *
   * @param entityClasses List<Class<?>> of classes representing the entities whose indexes should
   *     be dropped.
   */
  void dropIndexes(List<Class<?>> entityClasses);
}
