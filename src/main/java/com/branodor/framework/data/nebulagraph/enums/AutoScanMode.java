package com.branodor.framework.data.nebulagraph.enums;

/**
 * Enum representing different modes for auto-scanning entities to create schemas in NebulaGraph.
 */
public enum AutoScanMode {
    /**
     * Create/replace the schemas of entities and all their relationships 
     * with other entities if they don't exist.
     * 
     * <p>overrides the value of the properties in the application properties file</p>
     */
    CREATE,

    /**
     * Create/replace the schemas of all related entities of an entity excluding the entity's schema.
     * 
     * <p>overrides the value of the properties in the application properties file</p>
     */
    UPDATE,

    /**
     * Creates the schemas of the entities and their relationships based on the presence of the schemas.
     * 
     * <p>depends only on the value of the properties in the application properties file 
     * and can throw an error for invalid schemas</p>
     * 
     */
    NONE
}
