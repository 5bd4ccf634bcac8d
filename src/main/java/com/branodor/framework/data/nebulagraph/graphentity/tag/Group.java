/*
 * Graph tag entity for a group, extending BaseEntity, whose fields carry property names, schema
 * types and not-null flags. The title is indexed on its own with prefix length 16 and also through
 * the class-level composite index, and it is the only field whose setter is written by hand.
 */
package com.branodor.framework.data.nebulagraph.graphentity.tag;

import com.branodor.framework.data.nebulagraph.annotation.ComposeIndex;
import com.branodor.framework.data.nebulagraph.annotation.GraphId;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.GraphTag;
import com.branodor.framework.data.nebulagraph.annotation.Indexed;
import com.branodor.framework.data.nebulagraph.enums.Status;
import com.branodor.framework.data.nebulagraph.graphentity.BaseEntity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@NoArgsConstructor
@ToString
@EqualsAndHashCode(callSuper = true)
@GraphTag(label = "`Group`", alias = "Group")
@ComposeIndex(indexes = @Indexed(name = "title"))
public class Group extends BaseEntity {
  /**
   * Transient, so Lombok's equality leaves it out and combines BaseEntity's equality with the
   * remaining fields instead.
   */
  @GraphId
  transient private String id;
  @GraphProperty(name = "title", type = "String", notNull = true)
  @Indexed(indexLength = 16)
  private String title;
  @GraphProperty(name = "description", type = "String", notNull = true)
  private String description;
  @GraphProperty(name = "type", type = "fixed_string(200)", notNull = true)
  private String type;
  @GraphProperty(name = "memberApprovalRequire", type = "bool", notNull = true)
  private String memberApprovalRequire;
  @GraphProperty(name = "officialGroup", type = "bool", notNull = true)
  private String officialGroup;
  /**
   * Starts as the enum constant's name string, so a newly built group reads as inactive until
   * something sets another status.
   */
  @GraphProperty(name = "archiveStatus", type = "fixed_string(200)", notNull = true)
  private String archiveStatus = Status.INACTIVE.name();
  @GraphProperty(name = "backgroundAssetPath", type = "String", notNull = true)
  private String backgroundAssetPath;
  @GraphProperty(name = "totalMember", type = "INT", notNull = true)
  private Integer totalMember;

  /**
   * Replaces the setter Lombok would generate: normalizeSpace trims and collapses inner whitespace
   * runs, so "  Book   Club " becomes "Book Club", and null stays null. Assigning the field any
   * other way skips this.
   */
  public void setTitle(String title) {
    this.title = StringUtils.normalizeSpace(title);
  }
}
