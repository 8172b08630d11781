/*
 * Checks the view names ViewHelper builds and what its views emit once the mock runs their map
 * functions. A single ForwardIndexDocument stored for the whole class feeds the field views, and a
 * separate design document tests the type views on small typed documents.
 */
package org.cytato.couchbase.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.couchbase.client.protocol.views.DesignDocument;
import com.couchbase.client.protocol.views.InvalidViewException;
import com.couchbase.client.protocol.views.Query;
import com.couchbase.client.protocol.views.Stale;
import com.couchbase.client.protocol.views.ViewDesign;
import com.couchbase.client.protocol.views.ViewRow;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cytato.couchbase.CouchbaseMockTest;
import org.cytato.couchbase.entities.ForwardIndexDocument;
import org.cytato.couchbase.helpers.CouchBaseDataTypesHelper.DataType;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * ViewHelper's views, created and queried on an in-process CouchbaseMock, which runs their map
 * functions; numbers are written so that only their parsing gives the keys expected.
 */
public class ViewHelperTest extends CouchbaseMockTest {

	@BeforeClass
	public static void storeDocument() throws Exception {
		// Title values are stored unsorted so the view's key order shows. Trailing text and the
		// zero in "2.50" must disappear in the emitted keys, as in "2.50 EUR" becoming "2.5".
		Map<String, List<String>> keys = new HashMap<String, List<String>>();
		keys.put("title", Arrays.asList("b", "a"));
		keys.put("year", Arrays.asList("1999 AD"));
		keys.put("price", Arrays.asList("2.50 EUR"));
		keys.put("start", Arrays.asList("20200131 UTC"));
		ForwardIndexDocument doc = new ForwardIndexDocument("c1", "en", keys, new HashMap<String, String>());
		assertTrue(client.set("doc1", 0, new Gson().toJson(doc)).get());
	}

	private static List<String> emittedKeys(String designDocumentName, String viewName) {
		List<String> keys = new ArrayList<String>();
		// Stale.FALSE makes the view index catch up before the read, so documents just stored
		// appear. Turning reduce off returns one row per emitted key instead of the _count total.
		for (ViewRow row : client.query(client.getView(designDocumentName, viewName), new Query().setStale(Stale.FALSE).setReduce(false))) {
			keys.add(row.getKey());
		}
		return keys;
	}

	private static void assertNoDesignDocument(final String designDocumentName) {
		// The mock reports a design document that does not exist by throwing InvalidViewException.
		assertThrows(InvalidViewException.class, new ThrowingRunnable() {
			public void run() {
				client.getDesignDoc(designDocumentName);
			}
		});
	}

	@Test
	public void fieldViewsAreNamedBucketFieldTypeAndCount() {
		Map<String, DataType> keys = Collections.singletonMap("title", DataType.STRING);
		// A view name is bucket, field and lower-case type joined by underscores. The map overload
		// takes the type from the entry for the field.
		assertEquals("books_title_string", ViewHelper.constructViewName("books", "title", keys));
		assertEquals("books_title_string", ViewHelper.constructViewName("books", "title", DataType.STRING));

		// Listed in DataType order so that type.ordinal() picks the matching view. Without a
		// bucket the name starts with "_", and every view reduces with _count.
		List<ViewDesign> oneArgViews = Arrays.asList(ViewHelper.getIntegerView("year"), ViewHelper.getFloatView("year"),
				ViewHelper.getDateView("year"), ViewHelper.getStringView("year"));
		for (DataType type : DataType.values()) {
			ViewDesign view = ViewHelper.getView("books", "year", type);
			assertEquals("books_year_" + type, view.getName());
			assertEquals("_count", view.getReduce());
			assertEquals("_year_" + type, ViewHelper.getView("year", type).getName());
			assertEquals("_year_" + type, oneArgViews.get(type.ordinal()).getName());
		}
	}

	@Test
	public void typeViewsKeyDocumentsOfTheirTypeById() throws Exception {
		// Ids that look numeric, such as "042", come back as "42", so the type views parse the id
		// of each document whose type property matches and emit it as the key. The string view
		// emits the id unchanged.
		assertTrue(client.set("042", 0, "{\"type\":\"integer\"}").get());
		assertTrue(client.set("2.50", 0, "{\"type\":\"float\"}").get());
		assertTrue(client.set("020200131", 0, "{\"type\":\"date\"}").get());
		assertTrue(client.set("abc", 0, "{\"type\":\"string\"}").get());
		DesignDocument types = new DesignDocument("types");
		types.getViews().addAll(Arrays.asList(ViewHelper.getIntegerView(), ViewHelper.getFloatView(),
				ViewHelper.getDateView(), ViewHelper.getStringView()));
		assertTrue(client.createDesignDoc(types));

		// The stored ForwardIndexDocument has no type property, so each type view emits exactly
		// one row.
		assertEquals(Arrays.asList("42"), emittedKeys("types", "integer"));
		assertEquals(Arrays.asList("2.5"), emittedKeys("types", "float"));
		assertEquals(Arrays.asList("20200131"), emittedKeys("types", "date"));
		assertEquals(Arrays.asList("abc"), emittedKeys("types", "string"));
	}

	@Test
	public void createAllIndexesCreatesOneViewPerKey() {
		Map<String, DataType> keys = new HashMap<String, DataType>();
		keys.put("title", DataType.STRING);
		keys.put("year", DataType.INTEGER);
		keys.put("price", DataType.FLOAT);
		keys.put("start", DataType.DATE);
		// One view per entry goes into the named design document, four here, each named
		// books_field_type.
		ViewHelper.createAllIndexes(client, "books", "fields", keys);

		assertEquals(4, client.getDesignDoc("fields").getViews().size());
		assertEquals(Arrays.asList("a", "b"), emittedKeys("fields", "books_title_string"));
		assertEquals(Arrays.asList("1999"), emittedKeys("fields", "books_year_integer"));
		assertEquals(Arrays.asList("2.5"), emittedKeys("fields", "books_price_float"));
		assertEquals(Arrays.asList("20200131"), emittedKeys("fields", "books_start_date"));

		// The three-argument form uses its second argument as the design document name and names
		// views without a bucket, giving "_title_string".
		ViewHelper.createAllIndexes(client, "nobucket", Collections.singletonMap("title", DataType.STRING));
		assertEquals(Arrays.asList("a", "b"), emittedKeys("nobucket", "_title_string"));

		ViewHelper.createAllIndexes(client, "books", "empty", new HashMap<String, DataType>());
		// An empty map and a null map both create no design document at all.
		ViewHelper.createAllIndexes(client, "none", null);
		assertNoDesignDocument("empty");
		assertNoDesignDocument("none");
	}
}
