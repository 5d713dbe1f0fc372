// Stand-in for the platform's groups: group uuids and their ids, and the current user's membership.
package com.torneno.standin;

import com.torneno.record.recordlevelsecurity.service.RecordLevelSecurityGroupResolver;
import com.torneno.record.service.UserGroupRecordService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInGroups implements RecordLevelSecurityGroupResolver, UserGroupRecordService {
  private final CurrentUser currentUser;
  private final Map<String, Long> groupIds = new ConcurrentHashMap<>();

  public StandInGroups(CurrentUser currentUser) {
    this.currentUser = currentUser;
  }

  public void define(String groupUuid, Long groupId) {
    groupIds.put(groupUuid, groupId);
  }

  @Override
  public Map<String, Long> resolveGroupIds(Collection<String> groupUuids) {
    Map<String, Long> found = new HashMap<>();
    if (groupUuids != null) {
      groupUuids.stream().filter(groupIds::containsKey).forEach(uuid -> found.put(uuid, groupIds.get(uuid)));
    }
    return found;
  }

  @Override
  public boolean isLoggedInUserMemberOfGroups(List<String> groupUuids) {
    return resolveGroupIds(groupUuids).values().stream().anyMatch(currentUser.get().groupIds()::contains);
  }
}
