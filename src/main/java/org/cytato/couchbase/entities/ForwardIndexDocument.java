package org.cytato.couchbase.entities;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A stored document of a collection: its searchable keys, each with a list of values that the
 * field views emit, and its presentable fields.
 */
public class ForwardIndexDocument implements Serializable {

	/**
	 * Gson writes the field names below as the JSON properties of a stored document.
	 */
	private static final long serialVersionUID = 1L;

	private String colId;
	private String docLang;
	private Map<String, List<String>> keys;
	private Map<String, String> fields;

	public ForwardIndexDocument(String colId, String docLang,
			Map<String, List<String>> keys, Map<String, String> fields) {
		this.colId = colId;
		this.docLang = docLang;
		// The maps are kept as passed, not copied, so the caller's later changes show through the
		// getters.
		this.keys = keys;
		this.fields = fields;
	}

	public String getColId() {
		return colId;
	}

	public String getDocLang() {
		return docLang;
	}

	public Map<String, List<String>> getKeys() {
		return keys;
	}

	public Map<String, String> getFields() {
		return fields;
	}
}
