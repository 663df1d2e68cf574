/*
 * Runs EsStorage, obtained from EsStorageFactory, against an Elasticsearch node started in the
 * same JVM once for the class. Each test rebuilds its own index through index(), so tests do not
 * depend on one another's documents. Every write is followed by refreshDataBase before counting or
 * querying, because a search sees writes only after a refresh. The tests cover index
 * administration, document writes, paged and search-after queries, aggregations, alias moves,
 * completion suggestions and error messages.
 */
package kd.scm.common.es;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.*;

import kd.bos.exception.KDException;
import kd.bos.fulltext.server.LocalEsNode;
import kd.scm.common.es.storage.*;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs C1-C6 through EsStorageFactory and EsStorage against a real in-JVM node. */
class EsStorageTest {
    /**
     * Shared by all tests; assigned only after the node has started.
     */
    private static EsStorage es;

    @BeforeAll
    static void startNode() {
        LocalEsNode.start();
        // getStorage needs the node running, so it comes after start().
        es = EsStorageFactory.getStorage("scm");
    }

    private static EsFilterField f(String name, String cp, Object... values) {
        return new EsFilterField(name, cp, values);
    }

    /**
     * The id goes into the EsBatchValue; tests that call saveStorage pass their own id and use
     * only getValues(), so this id is then ignored.
     */
    private static EsBatchValue doc(Object id, String code, String status, int qty) {
        return new EsBatchValue(id, new EsPropertyValue[]{new EsPropertyValue("code", EsDataType.KEYWORD, code),
                new EsPropertyValue("status", EsDataType.KEYWORD, status), new EsPropertyValue("qty", EsDataType.INTEGER, qty)});
    }

    /** A fresh index with keyword code/status, integer qty and nested lines. */
    private static void index(String name) {
        // Deletes first so a rerun starts from an empty index; deleting an absent index returns
        // false rather than failing (see c2).
        es.deleteIndex(name);
        Map<String, Object> props = new HashMap<>();
        props.put("code", Map.of("type", "keyword"));
        props.put("status", Map.of("type", "keyword"));
        props.put("qty", Map.of("type", "integer"));
        props.put("lines", Map.of("type", "nested"));
        // The mapping holds only properties, yet c2 reads back shard and analyzer settings, so
        // createIndex adds those itself.
        es.createIndex(name, "t_data", Map.of("properties", props));
    }

    @Test
    void c1_storageForRegion() {
        assertNotNull(es);
        assertFalse(es.isAliasExists("es_c1_none"));
        // With any other storage type set, the factory returns null, which shows it reads the
        // property on each call; the finally block clears it so the later tests get a storage
        // again.
        System.setProperty("es.storagetype", "other");
        try {
            assertNull(EsStorageFactory.getStorage("scm"));
        } finally {
            System.clearProperty("es.storagetype");
        }
    }

    @Test
    void c2_indexAdministration() {
        index("es_c2");
        EsMappingProperty nested = new EsMappingProperty("lines", EsDataType.NESTED);
        nested.addNest(new EsMappingProperty("sku", EsDataType.KEYWORD));
        // The boolean constructor maps "name" as text, and the IKSMART tokenizer sets the analyzer
        // ik_smart on "title".
        es.addMappingIndex("es_c2", "t_data", new EsMappingProperty("name", false),
                new EsMappingProperty("title", EsDataType.TEXT, EsTokenizerType.IKSMART), nested);
        // The mapping comes back keyed by index name, then "properties".
        Map<String, Object> props = (Map<String, Object>) ((Map<String, Object>) es.getIndexMapping("es_c2").get("es_c2")).get("properties");
        assertEquals("keyword", ((Map<?, ?>) props.get("code")).get("type"));
        assertEquals("text", ((Map<?, ?>) props.get("name")).get("type"));
        assertEquals("ik_smart", ((Map<?, ?>) props.get("title")).get("analyzer"));
        assertEquals("nested", ((Map<?, ?>) props.get("lines")).get("type"));

        es.updateIndexSetting("es_c2", "t_data", Map.of("index.max_result_window", 5000));
        Map<?, ?> settings = (Map<?, ?>) es.getIndexSettings(new String[]{"es_c2"}).get("es_c2");
        // Settings read back as strings, so 5000 is compared as "5000".
        assertEquals("5000", settings.get("index.max_result_window"));
        assertEquals("5", settings.get("index.number_of_shards"));
        assertEquals("ik_smart", settings.get("index.analysis.analyzer.company_analyzer.tokenizer"));

        es.saveStorage("es_c2", 1, new EsPropertyValue[]{new EsPropertyValue("name", "x", false)});
        es.refreshDataBase("es_c2");
        // After the mapping field is removed and the index refreshed, the one saved document
        // matches "name is null", so it no longer holds a name value.
        es.delMappingIndex("es_c2", "t_data", new EsMappingProperty("name", false));
        es.refreshDataBase("es_c2");
        assertEquals(1, es.getCount("es_c2", "t_data", List.of(f("name", "is null"))));
        // Returns true when an index was removed and false on the second call, when nothing is
        // left.
        assertTrue(es.deleteIndex("es_c2"));
        assertFalse(es.deleteIndex("es_c2"));
    }

    @Test
    void c3_documentsWritten() {
        index("es_c3");
        es.saveStorage("es_c3", "s1", doc(0, "S1", "A", 1).getValues());
        EsPropertyValue when = new EsPropertyValue("created", EsDataType.DATE, Timestamp.valueOf("2024-03-05 14:07:09.123"));
        // A nested value starts as null; each added list is one nested object, here two lines with
        // sku K1 and K2.
        EsPropertyValue lines = new EsPropertyValue("lines", EsDataType.NESTED, null);
        lines.nests.add(List.of(new EsPropertyValue("sku", "K1")));
        lines.nests.add(List.of(new EsPropertyValue("sku", "K2")));
        es.batchSave("es_c3", "t_data", doc("b1", "B1", "A", 2), doc("b2", "B2", "B", 3),
                new EsBatchValue("b3", new EsPropertyValue[]{when, lines}));
        es.refreshDataBase("es_c3");
        // Four documents: s1 plus the three batch documents.
        assertEquals(4, es.getCount("es_c3", "t_data", null));
        // The sku field, written without a type, is matched through its ".keyword" subfield inside
        // the "lines" nested path.
        assertTrue(es.exist("es_c3", "t_data", List.of(new EsFilterField("lines", "lines.sku.keyword", new Object[]{"K2"}, "="))));
        // The Timestamp is searchable as an ISO string with a T and milliseconds; ">=" on the
        // exact same instant matches.
        assertTrue(es.exist("es_c3", "t_data", List.of(f("created", ">=", "2024-03-05T14:07:09.123"))));

        // Only qty changes on b1; its other fields are kept.
        es.batchUpdate("es_c3", "t_data", new EsBatchValue("b1", new EsPropertyValue[]{new EsPropertyValue("qty", 20)}));
        // Sets status C on every document that had status B, which here is only b2.
        es.updateByQuery("es_c3", "t_data", List.of(f("status", "=", "B")), new EsPropertyValue[]{new EsPropertyValue("status", "C")});
        es.refreshDataBase("es_c3");
        assertEquals(1, es.getCount("es_c3", "t_data", List.of(f("qty", "=", 20))));
        assertEquals(1, es.getCount("es_c3", "t_data", List.of(f("status", "=", "C"))));

        // Three delete routes: s1 by id, b2 through its new status C, b3 by bulk id list, which
        // leaves only b1.
        es.delete("es_c3", "t_data", "s1");
        es.deleteByQuery("es_c3", "t_data", List.of(f("status", "=", "C")));
        es.bulkDelete("es_c3", "t_data", List.of("b3"));
        es.refreshDataBase("es_c3");
        // Null fields, filters and sort return every document, and each row carries its id under
        // "_id".
        assertEquals(List.of("b1"), codes(es.query("es_c3", "t_data", null, null, null, 0, 10), "_id"));
    }

    /**
     * Picks one field from each result row, keeping row order so tests can compare sorted output.
     */
    private static List<Object> codes(EsResultVo vo, String field) {
        List<Object> list = new ArrayList<>();
        vo.getResultData().forEach(row -> list.add(row.get(field)));
        return list;
    }

    @Test
    void c4_search() {
        index("es_c4");
        es.batchSave("es_c4", "t_data", doc(1, "P1", "A", 5), doc(2, "P2", "A", 3), doc(3, "P3", "B", 4),
                doc(4, "P4", "A", 1), doc(5, "P5", "B", 2));
        es.refreshDataBase("es_c4");
        // "in" matches any listed value; X is absent, so the three A documents match.
        List<EsFilterField> statusA = List.of(f("status", "in", "A", "X"));
        // false sorts qty descending: the A documents come out as P1 (5), P2 (3), P4 (1).
        EsSortField[] byQty = {new EsSortField("qty", false)};
        // Only "code" is fetched, so qty reads null in the rows, while total hits counts all three
        // matches, not just the page of two.
        EsResultVo page0 = es.query("es_c4", "t_data", new String[]{"code"}, statusA, byQty, 0, 2);
        assertEquals(3, page0.getTotalHits());
        assertEquals(List.of("P1", "P2"), codes(page0, "code"));
        assertNull(page0.getResultData().get(0).get("qty"));
        // The fifth argument is a page number: page 1 of size 2 skips two rows and yields P4.
        assertEquals(List.of("P4"), codes(es.query("es_c4", "t_data", null, statusA, byQty, 1, 2), "code"));

        // Continues after page0's last sort value, qty 3, across all documents: descending below 3
        // leaves P5 (2) and P4 (1), so asking for three returns two.
        EsResultVo after = es.searchAfter("es_c4", "t_data", null, null, byQty, 0, 3, page0.getObjSortValues());
        assertEquals(List.of("P5", "P4"), codes(after, "code"));
        // Two filters are combined with and: qty in (1, 3] keeps P2 (3) and P5 (2).
        assertEquals(2, es.getCount("es_c4", "t_data", List.of(f("qty", ">", 1), f("qty", "<=", 3))));
        // a like keyword with a space and an open bracket is searched as plain text
        assertEquals(0, es.getCount("es_c4", "t_data", List.of(f("code", "like", "P1 (box"))));

        // Page size 0 returns no rows but still runs the terms aggregation over all five
        // documents: A has 3 and B has 2.
        SearchResponse agg = es.queryWithAggs("es_c4", "t_data", null, null, null,
                List.of(AggregationBuilders.terms("by_status").field("status")), 0, 0);
        Terms terms = agg.getAggregations().get("by_status");
        assertEquals(3, terms.getBucketByKey("A").getDocCount());
        assertEquals(2, terms.getBucketByKey("B").getDocCount());
    }

    @Test
    void c5_aliasSwap() {
        index("es_c5_v1");
        index("es_c5_v2");
        for (int i = 0; i < 10; i++) {
            // Ids 0 to 9 go into v1 only; v2 stays empty.
            es.saveStorage("es_c5_v1", i, doc(i, "C" + i, "A", i).getValues());
        }
        es.refreshDataBase("es_c5_v1");
        // Arguments are index, alias, type; counts through the alias then reach v1's ten
        // documents.
        assertTrue(es.addAliases("es_c5_v1", "es_c5", "t_data"));
        assertTrue(es.isAliasExists("es_c5"));
        assertEquals(10, es.getCount("es_c5", "t_data", null));

        // Moves the alias so that it points at v2 alone, so the count through it falls to 0.
        assertTrue(es.removeAndAddAliases("es_c5", "es_c5_v2"));
        assertEquals(Set.of("es_c5_v2"), es.getAliasIndex("es_c5").keySet());
        assertEquals(0, es.getCount("es_c5", "t_data", null));
    }

    @Test
    void c6_suggestions() {
        es.deleteIndex("es_c6");
        // The completion mapping is passed directly, since suggest needs a completion-typed field.
        es.createIndex("es_c6", "t_data", Map.of("properties", Map.of("title", Map.of("type", "completion"))));
        for (String t : new String[]{"apple", "applause", "banana"}) {
            es.saveStorage("es_c6", t, new EsPropertyValue[]{new EsPropertyValue("title", EsDataType.COMPLETION, t)});
        }
        es.refreshDataBase("es_c6");
        // The prefix "app" matches apple and applause but not banana; order is not checked, so the
        // result is compared as a set.
        List<String> found = es.suggest("es_c6", "t_data", new EsSuggestParam("title", "app"));
        assertEquals(Set.of("apple", "applause"), new HashSet<>(found));
    }

    @Test
    void missingIndexAndMissingDocumentFail() {
        // A missing index surfaces as KDException whose message carries the index_not_found
        // reason.
        KDException e = assertThrows(KDException.class, () -> es.query("es_none", "t_data", null, null, null, 0, 10));
        assertTrue(e.getMessage().contains("index_not_found"), e.getMessage());
        index("es_fail");
        // An update of an id that does not exist fails the whole call, and the message reports the
        // bulk counts, here 0 successes and 1 failure.
        e = assertThrows(KDException.class, () -> es.batchUpdate("es_fail", "t_data", doc("nope", "N", "A", 1)));
        assertTrue(e.getMessage().startsWith("es bulk opt error,success:0,failure:1"), e.getMessage());
    }
}
