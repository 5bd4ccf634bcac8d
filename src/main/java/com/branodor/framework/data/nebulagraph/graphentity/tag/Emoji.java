/*
 * Plain data holder for the graph tag labelled Emoji, carrying a symbol and a description, with
 * Lombok supplying accessors, a no-argument constructor, toString and equality.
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
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@GraphTag(label = "Emoji")
public class Emoji {
  /**
   * Marked transient, so Lombok's equals and hashCode skip it: two emojis with the same symbol and
   * description are equal whatever their ids.
   */
  @GraphId
  transient private String id;

  @GraphProperty(
      name = "symbol",
      type = "fixed_string(10)",
      notNull = true,
      defaultValue = "",
      comment = "Symbol representing the emoji")
  private String symbol;

  @GraphProperty(
      name = "description",
      type = "string",
      defaultValue = "",
      comment = "Description of the emoji")
  private String description;
}
