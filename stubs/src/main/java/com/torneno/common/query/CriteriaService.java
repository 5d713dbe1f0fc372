// Stand-in for the platform's criteria service: removes redundant nesting from criteria, lifting the
// conditions of a nested expression with the same operator into its parent and replacing an expression
// of one condition by that condition.
package com.torneno.common.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

public class CriteriaService {
  public Criteria removeRedundantNesting(Criteria criteria,
      BiFunction<LogicalOperator, List<Criteria>, Criteria> logicalOperation) {
    if (!(criteria instanceof LogicalExpression<?> expression)) {
      return criteria;
    }
    List<Criteria> conditions = new ArrayList<>();
    for (Criteria condition : expression.getConditions()) {
      Criteria flattened = removeRedundantNesting(condition, logicalOperation);
      if (flattened instanceof LogicalExpression<?> nested && nested.getOperator() == expression.getOperator()) {
        conditions.addAll(nested.getConditions());
      } else {
        conditions.add(flattened);
      }
    }
    return conditions.size() == 1 ? conditions.get(0) : logicalOperation.apply(expression.getOperator(), conditions);
  }
}
