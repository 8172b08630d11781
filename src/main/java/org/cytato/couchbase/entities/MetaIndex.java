/*
 * Keeps a merged record of collections, field descriptors, searchable and presentable names and
 * index keys, stored in Couchbase as one JSON string under a fixed key. Documents fold into the
 * record through updateFromDoc. Saving reads the stored record, adds the in-memory values to it
 * and writes it back, unless override is set, in which case the in-memory values replace it.
 * Loading retries failed reads and falls back to an empty record when nothing is stored or reading
 * fails.
 */
package org.cytato.couchbase.entities;

import com.couchbase.client.CouchbaseClient;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.spy.memcached.internal.OperationFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaIndex implements Serializable{

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory
			.getLogger(MetaIndex.class);
	private static Gson gson = new Gson();
	/**
	 * Every load and save reads or writes the whole record under this one key.
	 */
	private static String META_INDEX_KEY = "METAINDEX";

	public Set<String> getSearchables() {
		return searchables;
	}

	public Set<String> getPresentables() {
		return presentables;
	}

	public Set<String> getCollections() {
		return collections;
	}

	public Set<String> getFields() {
		return fields;
	}

	public Map<String, String> getIndexKeys() {
		return indexKeys;
	}

	private Set<String> collections = new HashSet<String>();
	private Set<String> fields = new HashSet<String>();
	private Set<String> searchables = new HashSet<String>();
	private Set<String> presentables = new HashSet<String>();
	private Map<String, String> indexKeys = new HashMap<String, String>();

	public MetaIndex() {
	}

	@Override
	public String toString() {
		return "MetaIndex [collections=" + collections + ", fields=" + fields
				+ ", searchables=" + searchables + ", presentables="
				+ presentables + ", indexKeys=" + indexKeys + "]";
	}

	/**
	 * Stored values are only ever added to, so anything removed in memory, as by removeCollection,
	 * is still in the database after this call; flushToDatabase replaces the stored record
	 * instead.
	 */
	public Boolean saveToDatabase(CouchbaseClient client) {
		return saveMetaIndexToDatabase(client, this);
	}

	public Boolean flushToDatabase(CouchbaseClient client) {
		return saveMetaIndexToDatabase(client, this, true);
	}

	public void updateFromDoc(ForwardIndexDocument doc) {
		MetaIndex.updateMetaFromDoc(this, doc);
	}

	/**
	 * Each set and the map are copied into new collections, so this instance shares no state with
	 * the loaded one; if nothing is stored, all of them become empty.
	 */
	public void loadFromDatabase(CouchbaseClient client) {
		MetaIndex meta = loadMetaFromDatabase(client);
		this.collections = new HashSet<String>(meta.collections);
		this.searchables = new HashSet<String>(meta.searchables);
		this.presentables = new HashSet<String>(meta.presentables);
		this.fields = new HashSet<String>(meta.fields);
		this.indexKeys = new HashMap<String, String>(meta.indexKeys);
	}

	/**
	 * Only the collection id and fields starting with the id plus a colon are dropped;
	 * searchables, presentables and indexKeys stay. Removing "c1" drops "c1:en:s:title" but keeps
	 * "c10:en:s:title", because the colon is part of the prefix.
	 */
	public void removeCollection(String collectionID) {

		this.collections.remove(collectionID);

		Set<String> deleteFields = new HashSet<String>();
		for (String field : this.fields) {
			if (field.startsWith(collectionID + ":")) {
				deleteFields.add(field);
			}
		}

		this.fields.removeAll(deleteFields);
		logger.info("MetaIndex deleted collection : " + collectionID);
		logger.info("MetaIndex deleted fields     : " + deleteFields);
	}

	public static Boolean saveMetaIndexToDatabase(CouchbaseClient client,
			MetaIndex meta, Boolean override) {
		return saveMetaIndexToDatabase(client, meta.collections, meta.fields,
				meta.searchables, meta.presentables, meta.indexKeys, override);
	}

	public static Boolean saveMetaIndexToDatabase(CouchbaseClient client,
			MetaIndex meta) {
		return saveMetaIndexToDatabase(client, meta.collections, meta.fields,
				meta.searchables, meta.presentables, meta.indexKeys, false);
	}

	@SuppressWarnings("unchecked")
	private static Boolean saveMetaIndexToDatabase(CouchbaseClient client,
			Set<String> collections, Set<String> fields,
			Set<String> searchables, Set<String> presentables,
			Map<String, String> indexKeys, Boolean override) {

		logger.info("The following will be added : ");
		logger.info("collections  : " + collections);
		logger.info("fields       : " + fields);
		logger.info("searchables  : " + searchables);
		logger.info("presentables : " + presentables);
		logger.info("index keys   : " + indexKeys);
		logger.info("override     : " + override);

		Object metaIndexValueObj = null;
		MetaIndex meta = null;

		// Starting from an empty record discards whatever is stored, so the passed values become
		// the whole record.
		if (override) {
			meta = new MetaIndex();
		} else {
			try {
				metaIndexValueObj = client.get(META_INDEX_KEY);
				if (metaIndexValueObj != null) {
					String json = (String) metaIndexValueObj;
					meta = gson.fromJson(json, MetaIndex.class);
				} else {
					meta = new MetaIndex();
				}

			} catch (Exception e) {
				// A failed read or parse leaves the stored document as it is; only override replaces it.
				logger.error("Error while reading the meta index: ", e);
				return false;
			}
		}

		// Sets collapse duplicates, while putAll overwrites any stored index key that has the same
		// name.
		meta.collections.addAll(collections);
		meta.fields.addAll(fields);
		meta.searchables.addAll(searchables);
		meta.presentables.addAll(presentables);
		meta.indexKeys.putAll(indexKeys);

		String updatedValue = gson.toJson(meta);

		OperationFuture<Boolean> res = null;
		// Up to 12 attempts with a 3 second sleep after each failure, about 36 seconds in all.
		// Only an exception from the future is retried; a false result from the server is returned
		// at once.
		int tries = 12;
		Exception ex = null;
		while (tries > 0) {
			logger.info("meta index to be stored    : " + updatedValue);
			res = client.set(META_INDEX_KEY, 0, updatedValue);

			try {
				Boolean result = res.get();
				if (result) {
					logger.info("Meta Index successfully updated");
				} else {
					logger.info("Meta Index NOT successfully updated");
				}
				return result;
			} catch (Exception e) {
				ex = e;
				tries--;
				logger.info("Waiting a bit (3 sec)");
				logger.info("tries left : " + tries);
				try {
					// An interrupt is logged, kept on the thread, and ends the attempts.
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					logger.error("Error while sleeping: ", e1);
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		// tries reaches zero only when every attempt threw; after an interrupt it is still
		// positive, so nothing is logged here and false is returned.
		if (tries == 0) {
			logger.error("Error while updating the meta index: ", ex);
		}

		return false;

	}

	public static MetaIndex loadMetaFromDatabase(CouchbaseClient client) {
		Object metaIndexValueObj = null;
		MetaIndex meta = null;
		try {
			int tries = 5;

			// The post-decrement gives five attempts. If all five throw, the value stays null and
			// an empty record is returned, the same as when nothing is stored.
			while (tries-- >0) {
				try {
					metaIndexValueObj = client.get(META_INDEX_KEY);
				} catch (Exception e) {
					logger.warn("Could not load metaIndex. Retrying in 2 secs");
					Thread.sleep(2000);
					continue;
				}
				break;
			}

			// A stored value that is not a String, or JSON that fails to parse, lands in the outer
			// catch, as does an interrupt during the sleep, and yields an empty record.
			if (metaIndexValueObj != null) {
				String json = (String) metaIndexValueObj;
				meta = gson.fromJson(json, MetaIndex.class);
				logger.info("Meta index loaded");
				logger.info(meta.toString());
			} else {
				meta = new MetaIndex();
				logger.info("New Meta index created");
			}

		} catch (Exception e) {
			logger.info("Meta index could not be loaded. Creating new");
			meta = new MetaIndex();
			logger.info("New Meta index created");
		}
		return meta;
	}

	/**
	 * With colId "c1", language "en", key "title" and field "body", this adds "title" to
	 * searchables, "body" to presentables, and "c1:en:s:title" and "c1:en:p:body" to fields.
	 */
	public static void updateMetaFromDoc(MetaIndex meta, ForwardIndexDocument doc) {
		String colId = doc.getColId();

		meta.collections.add(colId);

		meta.searchables.addAll(doc.getKeys().keySet());
		meta.presentables.addAll(doc.getFields().keySet());

		String fieldPrefix = colId + ":" + doc.getDocLang();

		for (String searchable : doc.getKeys().keySet()) {
			meta.fields.add(fieldPrefix + ":" +
					"s" + ":" +
					searchable);
		}

		for (String presentable : doc.getFields().keySet()) {
			meta.fields.add(fieldPrefix + ":" +
					"p" + ":" +
					presentable);
		}
	}
}
