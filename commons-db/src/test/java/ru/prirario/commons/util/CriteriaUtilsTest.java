/*
 * Checks how CriteriaUtils builds Hibernate date-range criteria and how it splits long IN lists
 * into several IN parts joined by OR. The split is checked both as Hibernate criteria and as a raw
 * SQL condition run on the database.
 */
package ru.prirario.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.InExpression;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class CriteriaUtilsTest {

    @Test
    public void dateCriterionCases() {
        Date from = new Date(0);
        Date to = new Date(1000);
        // Both bounds give a between, one bound gives >= or <=, and neither gives the always-true
        // 1=1.
        assertEquals("created between " + from + " and " + to, CriteriaUtils.createDateCriterion("created", from, to).toString());
        assertEquals("created>=" + from, CriteriaUtils.createDateCriterion("created", from, null).toString());
        assertEquals("created<=" + to, CriteriaUtils.createDateCriterion("created", null, to).toString());
        assertEquals("1=1", CriteriaUtils.createDateCriterion("created", null, null).toString());
    }

    @Test
    public void splitsInPastThousandValues() {
        List<Long> values = LongStream.rangeClosed(1, 2500).boxed().collect(Collectors.toList());
        Criterion split = CriteriaUtils.buildSplitIn("id", values);
        assertTrue(split instanceof Disjunction);
        int parts = 0;
        for (Criterion part : ((Disjunction) split).conditions()) {
            assertTrue(part instanceof InExpression);
            parts++;
        }
        // 2500 values split into three IN parts while 1000 stay in one IN expression, so splitting
        // begins only above 1000 values.
        assertEquals(3, parts);
        assertTrue(CriteriaUtils.buildSplitIn("id", values.subList(0, 1000)) instanceof InExpression);
    }

    @Test
    public void sqlSplitInRunsOnDatabase() {
        // Even numbers from 2 to 5000, so matches can be counted exactly.
        List<Long> values = LongStream.rangeClosed(1, 2500).map(i -> i * 2).boxed().collect(Collectors.toList());
        String condition = CriteriaUtils.buildSqlSplitIn("g", values);
        // The SQL form splits the same way, into three parts joined by " or ".
        assertEquals(3, condition.split(" or ").length);

        JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource(System.getProperty("db.url"),
                System.getProperty("db.user"), System.getProperty("db.password")));
        // generate_series covers 1 to 10000, so a count of 2500 shows the condition matches every
        // listed value and nothing else.
        assertEquals(Integer.valueOf(2500), jdbc.queryForObject(
                "SELECT count(*) FROM generate_series(1, 10000) g WHERE " + condition, Integer.class));
        // An empty list is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CriteriaUtils.buildSqlSplitIn("g", Collections.<Long>emptyList()));
    }
}
