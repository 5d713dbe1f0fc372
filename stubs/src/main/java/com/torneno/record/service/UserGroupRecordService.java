// Stand-in for the platform's group membership of the logged-in user.
package com.torneno.record.service;

import java.util.List;

public interface UserGroupRecordService {
  boolean isLoggedInUserMemberOfGroups(List<String> groupUuids);
}
