/*
 * Graph tag entity for a person whose fields declare property names, schema types, defaults and
 * not-null flags, together with single-field and composite index definitions. Each of the four
 * composite indexes begins with name at prefix length 16, then varies which of age, address,
 * isActive and birthDate follow.
 */
package com.branodor.framework.data.nebulagraph.graphentity.tag;

import com.branodor.framework.data.nebulagraph.annotation.ComposeIndex;
import com.branodor.framework.data.nebulagraph.annotation.ComposeIndexes;
import com.branodor.framework.data.nebulagraph.annotation.GraphId;
import com.branodor.framework.data.nebulagraph.annotation.GraphProperty;
import com.branodor.framework.data.nebulagraph.annotation.GraphTag;
import com.branodor.framework.data.nebulagraph.annotation.Indexed;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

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
@GraphTag(label = "Person")
@ComposeIndexes(
  value = {
    @ComposeIndex(indexes = {
      @Indexed(name = "name", indexLength = 16),
      @Indexed(name = "age")
    }),
    @ComposeIndex(indexes = {
      @Indexed(name = "name", indexLength = 16),
      @Indexed(name = "age"),
      @Indexed(name = "address")
    }),
    @ComposeIndex(indexes = {
      @Indexed(name = "name", indexLength = 16),
      @Indexed(name = "age"),
      @Indexed(name = "isActive"),
      @Indexed(name = "birthDate")
    }),
    @ComposeIndex(indexes = {
      @Indexed(name = "name", indexLength = 16),
      @Indexed(name = "isActive"),
      @Indexed(name = "birthDate")
    })
  }
)
public class Person {
  // Transient, so Lombok's equals and hashCode ignore it and compare only the property fields.
  @GraphId
  transient private String id;
  @GraphProperty(name = "username", type = "fixed_string(100)", notNull = true, defaultValue = "")
  @Indexed(indexLength = 16)
  private String username;
  @GraphProperty(name = "name", type = "String", notNull = true, defaultValue = "")
  @Indexed(indexLength = 16)
  private String name;
  // A primitive, so a freshly constructed object holds 0 rather than the declared default of 27
  // until it is set.
  @GraphProperty(name = "age", type = "Int", defaultValue = "27", comment = "Đây là tuổi của tôi", notNull = true)
  @Indexed
  private int age;
  // For a boolean field with an is prefix, Lombok names the accessors isActive() and setActive().
  @GraphProperty(name = "isActive", type = "bool", notNull = true, defaultValue = "false")
  @Indexed
  private boolean isActive;
  // Not indexed on its own; it appears only in the second composite index.
  @GraphProperty(name = "address", type = "fixed_string(200)", notNull = true, defaultValue = "Ha Noi")
  private String address;
  // This default, like those for lastLogin and timestampLong, is a function expression rather than
  // a literal value.
  @GraphProperty(name = "birthDate", type = "Date", notNull = true, defaultValue = "date()")
  private LocalDate birthDate;
  @GraphProperty(name = "lastLogin", type = "DateTime", defaultValue = "datetime()")
  private LocalDateTime lastLogin;
  @GraphProperty(name = "durationData", type = "duration")
  private String durationData;
  @GraphProperty(name = "salary", type = "int64")
  private BigDecimal salary;
  // A primitive long, so it is never null and starts at 0 on a new object.
  @GraphProperty(name = "timestampLong", type = "timestamp", notNull = true, defaultValue = "timestamp()")
  private long timestampLong;
  @GraphProperty(name = "geographyText", type = "Geography")
  private String geographyText;
}
