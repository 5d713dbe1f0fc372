// Stand-in for the platform's logical operators of criteria.
package com.torneno.common.query;

public enum LogicalOperator {
  AND, AND_ALL, OR
}
