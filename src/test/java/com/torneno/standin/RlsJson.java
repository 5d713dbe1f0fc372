/*
 * Builds row-level security JSON strings from single-quoted templates and passes each through
 * TestPlatform.json. That call turns the quotes into double quotes and puts the records namespace
 * in front of every @type name. The results nest: condition and operation strings go inside
 * operation or allowWhen, and groups gives a membership filter.
 */
package com.torneno.standin;

import static com.torneno.standin.TestPlatform.json;

/**
 * Stored row-level security JSON shared by the tests.
 */
public final class RlsJson {
  public static final String ALLOW_ALL = json("{'@type':'RecordRowLevelSecurityDataFilter','type':'ALLOW_ALL'}");
  public static final String MEMBERSHIP_ALL = json("{'@type':'RecordRowLevelSecurityMembershipFilter','type':'MEMBERSHIP_ALL'}");

  private RlsJson() {
  }

  /**
   * The uuids are joined with "','" inside one pair of quotes, so groups("a", "b") gives the list
   * ['a','b'].
   */
  public static String groups(String... groupUuids) {
    return json("{'@type':'RecordRowLevelSecurityMembershipFilter','type':'COMBINED','config':{'@type':'RecordRowLevelSecurityMembershipCombined',"
        + "'groupsMembership':{'type':'GROUPS','config':{'@type':'RecordRowLevelSecurityMembershipGroups','uuids':['"
        + String.join("','", groupUuids) + "']}}}}");
  }

  public static String condition(String field, String operator, String valueType, Object value) {
    return json("{'@type':'RecordRowLevelSecurityDataCondition','target':'" + field + "','operator':'" + operator
        + "','relationshipPath':[],'value':{'type':'" + valueType + "','value':"
        + (value instanceof String ? "'" + value + "'" : value) + "}}");
  }

  public static String operation(String operator, String... operands) {
    return json("{'@type':'RecordRowLevelSecurityDataBooleanOperation','operator':'" + operator + "','operands':["
        + String.join(",", operands) + "]}");
  }

  public static String allowWhen(String config) {
    return json("{'@type':'RecordRowLevelSecurityDataFilter','type':'ALLOW_WHEN','config':" + config + "}");
  }
}
