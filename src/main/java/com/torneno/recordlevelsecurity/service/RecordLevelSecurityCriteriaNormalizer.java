package com.torneno.recordlevelsecurity.service;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.CriteriaService;
import com.torneno.common.query.Filter;
import com.torneno.common.query.GenericQuery;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.core.expr.portable.string.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * Stateless object to normalize a list of {@link Criteria}.
 * It ensures that given a list of criteria that can be broken down into subsets based on their relationship data,
 * such that every {@link Criteria} within a group references the same relationship data, these groups are converted to
 * instances of {@link LogicalExpression} whose operator is the given {@code logicalExpressionOperator}.
 *
 * As an example, given a list of criteria [ a/b=1, a/c=2, a/d=3, e/f=4, e/g=5], normalization generates
 * [ a/(b=1 AND c=2 AND d=3), e/(f=4 AND g=5)].
 * Note, in this example AND is the logical operator and a, e are relationships.
 *
 * This normalization process is implemented recursively as follows:
 * 1. At the current scope determine if the filters reference only one field
 *    a. If they do, then the distinct filters are added to the resulting list of criteria.
 *    b. If they do not, then we break down the filters into groups by the part of the field path
 *       one hop deeper than the current scope.
 * 2. For each group, the scope is updated, and the process is then repeated (See {@link #normalizeInternal}).
 *    Groups that result in more than one criteria are combined with the operator.
 * 3. Nested logical expressions are normalized on their own, and every resulting criteria goes through
 *    {@link CriteriaService#removeRedundantNesting}.
 *
 * The {@link BiFunction} used to combine criteria with a {@link LogicalOperator} is supplied by the caller.
 */
public class RecordLevelSecurityCriteriaNormalizer
    implements CriteriaNormalizer {

  private final CriteriaService criteriaService;
  private final BiFunction<LogicalOperator, List<Criteria>, Criteria> criteriaFunction;

  private static final String BASE_PATH = "";

  /**
   * Constructs a {@link RecordLevelSecurityCriteriaNormalizer}
   *
   * @param criteriaService Service used to remove redundant nesting from criteria
   * @param criteriaFunction Function to use when combining criteria together. Second argument should contain
   *                         instances of {@link LogicalExpression} or {@link Filter}
   */
  public RecordLevelSecurityCriteriaNormalizer(
      final CriteriaService criteriaService, final BiFunction<LogicalOperator, List<Criteria>,
      Criteria> criteriaFunction) {
    this.criteriaService = criteriaService;
    this.criteriaFunction = criteriaFunction;
  }

  /**
   * Helper method. See {@link #normalizeInternal}
   * @param criteria criteria list to normalize
   * @param logicalExpressionOperator operator to combine subsets of criteria by
   * @return List of criteria where each group has consecutive criteria that reference the same relationship data
   */
  public List<Criteria> normalize(final List<Criteria> criteria, final LogicalOperator logicalExpressionOperator) {
    return normalizeInternal(criteria, BASE_PATH, logicalExpressionOperator).stream().map(
        s -> criteriaService.removeRedundantNesting(s, criteriaFunction)).collect(Collectors.toList());
  }

  /**
   * Recursive step of the normalization flow. See class javadoc for more details
   * @param criteria criteria list to normalize
   * @param  previousScope scope at the previous scope. Empty at the top level
   * @return List of criteria where each group has consecutive criteria that reference the same relationship data
   */
  private List<Criteria> normalizeInternal(final List<Criteria> criteria,
      final String previousScope,
      final LogicalOperator logicalExpressionOperator) {

    if (CollectionUtils.isEmpty(criteria)) {
      return Collections.emptyList();
    }

    // Nested logical expressions are normalized on their own and placed before the grouped
    // filters, whatever their original position was.
    List<Criteria> normalizedCriteria = new ArrayList<>(getLogicalExpressions(criteria));
    List<Filter> filters = getFilters(criteria);

    //  Start grouping filters if they reference more than one field/related record
    if(filtersReferenceOnlyOneField(filters)) {
      // LinkedHashSet removes duplicate filters and keeps their first-seen order. This depends on
      // how Filter implements equals.
      normalizedCriteria.addAll(new LinkedHashSet<>(filters));
    } else {

      // Group one hop deeper than the previous scope
      int totalHops = getTotalHops(previousScope);

      // Group filters by the part of relationship data path referenced
      Map<String, List<Filter>> orderedMap = filters.stream()
          .collect(
              Collectors.groupingBy(f -> getGroupingString(f, totalHops),
                                    LinkedHashMap::new,
                                    Collectors.toList()));


      // LinkedHashMap keeps the groups in the order of each path's first appearance.
      orderedMap.forEach((key, value) -> {

        // Normalize each sub group
        List<Criteria> newCriteriaList =
            value.stream().map(Criteria.class::cast).collect(Collectors.toList());

        // Each group's key becomes the next scope, so recursion goes one segment deeper. A field
        // shorter than the hop count keeps its full path as the key, and its group then holds only
        // that one field, which ends the recursion.
        List<Criteria> nestedCriteria =
            normalizeInternal(newCriteriaList, key, logicalExpressionOperator);

        // A group always contains at least one filter, so get(0) below cannot fail on an empty
        // list.
        if (nestedCriteria.size() > 1) {
          normalizedCriteria.add(GenericQuery.GenericBuilder.LogicalOp.operation(logicalExpressionOperator,
              nestedCriteria));
        } else {
          normalizedCriteria.add(nestedCriteria.get(0));
        }
      });
    }

    return normalizedCriteria;
  }

  private boolean filtersReferenceOnlyOneField(List<Filter> filters) {
    return filters.stream().map(Filter::getField).collect(Collectors.toSet()).size() == 1;
  }

  private List<Filter> getFilters(List<Criteria> criteria) {
    return criteria.stream()
        .filter(Filter.class::isInstance)
        .map(Filter.class::cast)
        .collect(Collectors.toList());
  }

  private List<LogicalExpression> getLogicalExpressions(List<Criteria> criteria) {
    return criteria.stream()
        .filter(LogicalExpression.class::isInstance)
        .map(LogicalExpression.class::cast)
        .map(this::normalizeNestedLogicalExpressions)
        .collect(Collectors.toList());
  }

  private LogicalExpression<Object> normalizeNestedLogicalExpressions(LogicalExpression le) {

    // This calls the public normalize, so nested results also have redundant nesting removed and
    // start again at the base scope.
    List<Criteria> nestedCriteria = normalize(le.getConditions(), le.getOperator());
    return GenericQuery.GenericBuilder.LogicalOp.operation(le.getOperator(), nestedCriteria);
  }

  /**
   * Splits the field of the given {@code filter} on '/'
   * and returns the first `totalHops` values joined by '/'.
   * @param filter the filter whose field is used
   * @param totalHops the number of hops that should remain
   * @return The substring of filter#field that corresponds to where the filter is in relation to its base table
   */
  private String getGroupingString(final Filter filter, final int totalHops) {
    List<String> split = Arrays.asList(filter.getField().split("/"));
    // The hop count is capped at the path length. For example, "a/b" with 3 hops gives "a/b".
    int sublistIndex = Math.min(totalHops, split.size());
    return String.join("/", split.subList(0,sublistIndex));
  }

  /**
   * Helper method to determine the number of hops from the base table
   * @param previousScope the path of the previous scope, empty at the top level
   * @return one more than the number of hops in the previous scope
   */
  private int getTotalHops(String previousScope) {
    // Each '/' segment counts as one hop. "a/b" has 2 segments and gives 3.
    return Strings.isNullOrEmpty(previousScope) ? 1 : previousScope.split("/").length + 1;
  }
}
