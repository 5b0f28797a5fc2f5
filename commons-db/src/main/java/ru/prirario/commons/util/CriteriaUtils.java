/*
 * Builds Hibernate Criteria restrictions and SQL text for date ranges and for IN lists that may
 * exceed IN_CLAUSE_MAX_ELEMENT. Long lists are split into chunks of at most that size and joined
 * with OR, so the combined condition matches any value in any chunk.
 */
package ru.prirario.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.springframework.util.Assert;

public final class CriteriaUtils {
    /**
     * Public and non-final, so any caller can change the chunk size for all later calls.
     */
    public static int IN_CLAUSE_MAX_ELEMENT = 1000;
    private CriteriaUtils() {}

    public static Criterion createDateCriterion(String datePropertyName,
                                                Date fromDate,
                                                Date toDate) {
        if (fromDate != null && toDate != null) {
            // between includes both bounds.
            return Restrictions.between(datePropertyName, fromDate, toDate);
        } else if (fromDate != null) {
            return Restrictions.ge(datePropertyName, fromDate);
        } else if (toDate != null) {
            return Restrictions.le(datePropertyName, toDate);
        } else {
            // With neither bound given, an always-true SQL restriction is returned, so the caller
            // can still add it unconditionally.
            return Restrictions.sqlRestriction("1=1");
        }
    }

    public static Criterion buildSplitIn(String propertyName, Collection values) {
        int valuesSize = values.size();
        if (values.size() <= IN_CLAUSE_MAX_ELEMENT) {
            // Exactly IN_CLAUSE_MAX_ELEMENT values still form a single IN clause.
            return Restrictions.in(propertyName, values);
        } else {
            Disjunction disjunction = Restrictions.disjunction();
            List valuesToSplit = new ArrayList();
            // The values are copied into a List so that subList can slice them.
            valuesToSplit.addAll(values);
            for (int i = 0; i < valuesSize; i += IN_CLAUSE_MAX_ELEMENT) {
                // With 2500 values and a limit of 1000, the slices are [0,1000), [1000,2000) and
                // [2000,2500).
                disjunction.add(Restrictions.in(propertyName, valuesToSplit.subList(i, (i + IN_CLAUSE_MAX_ELEMENT) < valuesSize ?
                        i + IN_CLAUSE_MAX_ELEMENT : valuesSize)));
            }
            return disjunction;
        }
    }

    public static String buildSqlSplitIn(String propertyName, Collection<? extends Number> values) {
        // Empty or null values fail this assertion, which throws IllegalArgumentException.
        Assert.isTrue(CollectionUtils.isNotEmpty(values));
        // The values are rendered with toString, and every chunk is wrapped. For 1500 ids and
        // property p the result is "(p in (…1000 ids…) or p in (…500 ids…))".
        return ListUtils.partition(new ArrayList<>(values), IN_CLAUSE_MAX_ELEMENT).stream()
                .map(part -> propertyName + " in " +
                        part.stream().map(Object::toString).collect(Collectors.joining(",", "(", ")")))
                .collect(Collectors.joining(" or ", "(", ")"));
    }
}
