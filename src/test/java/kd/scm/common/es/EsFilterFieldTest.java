/*
 * Checks how BaseEsStorage.buidQueryBuilder turns EsFilterField lists into Elasticsearch query
 * builders. A like pattern becomes a prefix, wildcard or match query, "not like" wraps its query
 * in a bool mustNot, and a filter given a path becomes a nested query. Chained or/and calls fold
 * into bool queries nested inside an outer must. An unknown operator or a wrong value count raises
 * KDBizException.
 */
package kd.scm.common.es;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.scm.common.es.storage.BaseEsStorage;
import kd.scm.common.es.storage.EsFilterField;

import org.elasticsearch.index.query.*;
import org.junit.jupiter.api.Test;

/** The filter DSL's rules: operators, like forms, nested path, and/or nests, errors. */
class EsFilterFieldTest {
    private final BaseEsStorage base = new BaseEsStorage();

    /** All-String keywords would bind to the deprecated (path, name, cp, keywords) constructor. */
    private static EsFilterField f(String name, String cp, Object... values) {
        return new EsFilterField(name, cp, values);
    }

    private QueryBuilder build(EsFilterField... filters) {
        // List.of rejects null elements, so a null filter fails here before reaching
        // buidQueryBuilder.
        return base.buidQueryBuilder(List.of(filters));
    }

    @Test
    void likeFormsAndNestedPath() {
        // Only a trailing % gives a prefix query, and the % is dropped from the value; the
        // upper-case "LIKE" shows the operator is matched without regard to case.
        assertEquals("abc", ((PrefixQueryBuilder) build(f("code", "LIKE", "abc%"))).value());
        // A % in the middle becomes a wildcard query with each % turned into *, so "a%c" becomes
        // "a*c".
        assertEquals("a*c", ((WildcardQueryBuilder) build(f("code", "like", "a%c"))).value());
        assertEquals("abc", ((MatchQueryBuilder) build(f("code", "ftlike", "abc"))).value());
        BoolQueryBuilder notLike = (BoolQueryBuilder) build(f("code", "not like", "abc%"));
        assertInstanceOf(PrefixQueryBuilder.class, notLike.mustNot().get(0));
        // The four-argument form takes the path "lines", the field "lines.qty", the values and
        // then the operator; ">" gives a range query whose lower bound 5 sits inside the nested
        // query.
        NestedQueryBuilder nested = (NestedQueryBuilder) build(new EsFilterField("lines", "lines.qty", new Object[]{5}, ">"));
        assertEquals(5, ((RangeQueryBuilder) nested.query()).from());
    }

    @Test
    void nestsFoldLeftWithAndOr() {
        // Folds left: (a or b) and c becomes a must holding a should of two clauses, followed by
        // an exists clause for c.
        EsFilterField f = new EsFilterField("a", "=", 1).or(new EsFilterField("b", "=", 2)).and(new EsFilterField("c", "is not null"));
        // Two top-level filters are joined under the outer must, and "!=" becomes its own bool
        // holding one mustNot clause.
        BoolQueryBuilder outer = (BoolQueryBuilder) build(f, new EsFilterField("d", "!=", 4));
        BoolQueryBuilder self = (BoolQueryBuilder) outer.must().get(0);
        assertEquals(2, ((BoolQueryBuilder) self.must().get(0)).should().size());
        assertInstanceOf(ExistsQueryBuilder.class, self.must().get(1));
        assertEquals(1, ((BoolQueryBuilder) outer.must().get(1)).mustNot().size());
        // A null list gives no query at all rather than a match-all.
        assertNull(base.buidQueryBuilder(null));
    }

    @Test
    void unsupportedOperatorOrValueCountFails() {
        KDBizException e = assertThrows(KDBizException.class, () -> build(new EsFilterField("a", "~", 1)));
        assertEquals("the operator (~) does not support.", e.getMessage());
        // "=" takes exactly one value, so two values are refused.
        assertThrows(KDBizException.class, () -> build(new EsFilterField("a", "=", 1, 2)));
    }
}
