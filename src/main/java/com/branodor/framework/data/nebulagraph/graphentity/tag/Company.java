/*
 * Maps the graph tag Company to a bean with an id and one declared property, name. The application
 * test expects Company's existing fields to be exactly that one.
 */
package com.branodor.framework.data.nebulagraph.graphentity.tag;

import com.branodor.framework.data.nebulagraph.annotation.GraphId;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.GraphTag;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@GraphTag(label = "Company")
public class Company {
  /**
   * Being transient keeps the id out of Java serialization. Lombok still generates its getter and
   * setter, and the controller test reads it back as $.id.
   */
  @GraphId
  transient private String id;
  @GraphProperty(name = "name", type = "String", notNull = true, defaultValue = "")
  private String name;
}
