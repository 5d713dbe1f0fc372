// Stand-in for the platform's user context: the user a request runs as (id, username, group ids),
// shared by the data service, the group service and the runner that runs code as administrator.
package com.torneno.standin;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

public class CurrentUser {
  public static final User ADMINISTRATOR = new User(1L, "administrator", Set.of());

  private final ThreadLocal<User> current = ThreadLocal.withInitial(() -> ADMINISTRATOR);

  public record User(Long id, String username, Set<Long> groupIds) {
  }

  public User get() {
    return current.get();
  }

  public void set(User user) {
    current.set(user);
  }

  public <T> T runAs(User user, Supplier<T> body) {
    User previous = current.get();
    current.set(user);
    try {
      return body.get();
    } finally {
      current.set(previous);
    }
  }

  public <T> T runWithAdditionalGroups(long[] groupIds, Supplier<T> body) {
    Set<Long> groups = new HashSet<>(get().groupIds());
    for (long groupId : groupIds) {
      groups.add(groupId);
    }
    return runAs(new User(get().id(), get().username(), groups), body);
  }
}
