// Stand-in for the platform's query criteria: a filter on a field or a logical expression of criteria.
package com.torneno.common.query;

public interface Criteria {
}
