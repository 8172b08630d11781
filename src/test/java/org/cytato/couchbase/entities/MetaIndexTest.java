/*
 * Tests MetaIndex through a real CouchbaseClient on the mock. Each test starts with no stored
 * index, builds indexes from one-key ForwardIndexDocuments, and compares the five getter results
 * either with fixed sets or with a copy freshly loaded from the database.
 */
package org.cytato.couchbase.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.cytato.couchbase.CouchbaseMockTest;
import org.junit.Before;
import org.junit.Test;

/**
 * MetaIndex against a real CouchbaseClient on an in-process CouchbaseMock.
 */
public class MetaIndexTest extends CouchbaseMockTest {

	@Before
	public void clearStoredIndex() throws Exception {
		// Deleting the stored index before each test keeps an index saved by an earlier test out
		// of the union and load checks; waiting on get() makes the delete finish before the test
		// body runs.
		client.delete("METAINDEX").get();
	}

	/**
	 * One searchable key with two values and one presentable field in language "en" give the
	 * descriptors "colId:en:s:key" and "colId:en:p:field" seen in the expected field sets.
	 */
	private static ForwardIndexDocument doc(String colId, String searchable, String presentable) {
		Map<String, List<String>> keys = Collections.singletonMap(searchable, Arrays.asList("v1", "v2"));
		return new ForwardIndexDocument(colId, "en", keys, Collections.singletonMap(presentable, "value"));
	}

	private static MetaIndex metaOf(ForwardIndexDocument... docs) {
		MetaIndex meta = new MetaIndex();
		for (ForwardIndexDocument d : docs) {
			meta.updateFromDoc(d);
		}
		return meta;
	}

	private static MetaIndex stored() {
		MetaIndex meta = new MetaIndex();
		meta.loadFromDatabase(client);
		return meta;
	}

	/**
	 * Two indexes count as the same only when collections, fields, searchables, presentables and
	 * index keys all match.
	 */
	private static void assertSameIndex(MetaIndex expected, MetaIndex actual) {
		assertEquals(expected.getCollections(), actual.getCollections());
		assertEquals(expected.getFields(), actual.getFields());
		assertEquals(expected.getSearchables(), actual.getSearchables());
		assertEquals(expected.getPresentables(), actual.getPresentables());
		assertEquals(expected.getIndexKeys(), actual.getIndexKeys());
	}

	@Test
	public void updateFromDocAddsCollectionNamesAndDescriptors() {
		MetaIndex meta = metaOf(doc("c1", "title", "summary"));
		// The static updateMetaFromDoc adds to the same index as the instance method. "c1" and
		// "summary" occur once because the results are sets, while "year" joins "title".
		MetaIndex.updateMetaFromDoc(meta, doc("c1", "year", "summary"));

		assertEquals(new HashSet<String>(Arrays.asList("c1")), meta.getCollections());
		assertEquals(new HashSet<String>(Arrays.asList("title", "year")), meta.getSearchables());
		assertEquals(new HashSet<String>(Arrays.asList("summary")), meta.getPresentables());
		assertEquals(new HashSet<String>(Arrays.asList("c1:en:s:title", "c1:en:s:year", "c1:en:p:summary")), meta.getFields());
	}

	@Test
	public void saveToDatabaseWritesTheUnionWithTheStoredIndex() {
		assertTrue(metaOf(doc("c1", "title", "summary")).saveToDatabase(client));
		// The second save must keep the "c1" entries written by the first, so saving merges with
		// what is stored.
		assertTrue(metaOf(doc("c2", "year", "author")).saveToDatabase(client));

		assertSameIndex(metaOf(doc("c1", "title", "summary"), doc("c2", "year", "author")), stored());
	}

	@Test
	public void flushToDatabaseDropsWhatOnlyTheDatabaseHeld() {
		assertTrue(metaOf(doc("c1", "title", "summary")).saveToDatabase(client));
		MetaIndex meta = metaOf(doc("c2", "year", "author"));
		// Flush writes only this index, so the earlier save's "c1" is gone from the loaded copy.
		assertTrue(meta.flushToDatabase(client));

		assertSameIndex(meta, stored());
	}

	@Test
	public void loadFromDatabaseReadsTheStoredIndexOrStartsEmpty() {
		// With nothing stored, loading gives an index equal to a new empty one.
		assertSameIndex(new MetaIndex(), MetaIndex.loadMetaFromDatabase(client));

		MetaIndex meta = metaOf(doc("c1", "title", "summary"));
		// Set by hand so the round trip also covers getIndexKeys.
		meta.getIndexKeys().put("title", "string");
		assertTrue(MetaIndex.saveMetaIndexToDatabase(client, meta));
		assertSameIndex(meta, stored());
	}

	@Test
	public void unreadableStoredIndexLoadsEmptyAndIsReplacedOnlyByFlush() throws Exception {
		assertTrue(client.set("METAINDEX", 0, "not a meta index").get());
		assertSameIndex(new MetaIndex(), MetaIndex.loadMetaFromDatabase(client));

		MetaIndex meta = metaOf(doc("c1", "title", "summary"));
		// Save returns false and leaves the unreadable value in place, while flush overwrites it.
		assertFalse(meta.saveToDatabase(client));
		assertEquals("not a meta index", client.get("METAINDEX"));
		assertTrue(meta.flushToDatabase(client));
		assertSameIndex(meta, stored());
	}

	@Test
	public void removeCollectionKeepsTheOtherCollections() {
		MetaIndex meta = metaOf(doc("c1", "title", "summary"), doc("c10", "year", "author"));
		// "c10" starts with "c1", so removal must match whole collection ids. Searchables are not
		// per collection, so "title" stays.
		meta.removeCollection("c1");

		assertEquals(new HashSet<String>(Arrays.asList("c10")), meta.getCollections());
		assertEquals(new HashSet<String>(Arrays.asList("c10:en:s:year", "c10:en:p:author")), meta.getFields());
		assertEquals(new HashSet<String>(Arrays.asList("title", "year")), meta.getSearchables());
	}
}
