/*
 * Holds one node of a business unit hierarchy: its depth level, the unit, its child nodes and the
 * unit's users, each paired with a Boolean flag. A tree is built bottom up, because each parent's
 * factory call takes child nodes that already exist. Lombok's @Data adds only getters, equals,
 * hashCode and toString here, and equals and hashCode walk the children recursively.
 */
package de.minerel.erp.service.model.internal.businessunit;

import de.minerel.erp.service.model.jpa.businessunit.BusinessUnit;
import de.minerel.erp.service.model.jpa.user.User;

import java.util.List;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;

@Data
public class BusinessUnitTree {
  private final int level;
  @NonNull
  private final BusinessUnit businessUnit;
  @NonNull
  private final List<BusinessUnitTree> children;
  @NonNull
  private final List<Pair<User, Boolean>> users;

  public boolean hasChildren() {
    return !this.children.isEmpty();
  }

  private BusinessUnitTree(
    int level,
    @NonNull BusinessUnit businessUnit,
    @NonNull List<BusinessUnitTree> children,
    @NonNull List<Pair<User, Boolean>> users
  ) {
    this.level = level;
    this.businessUnit = businessUnit;
    this.children = children;
    this.users = users;
  }

  public static BusinessUnitTree of(
    int level,
    @NonNull BusinessUnit businessUnit,
    @NonNull List<BusinessUnitTree> children,
    @NonNull List<Pair<User, Boolean>> users
  ) {
    return new BusinessUnitTree(
      level,
      businessUnit,
      children,
      users
    );
  }

}
