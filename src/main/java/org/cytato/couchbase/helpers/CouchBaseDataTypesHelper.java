package org.cytato.couchbase.helpers;

/**
 * Data types of the indexed fields; each one's string form is the lower-case name used in view
 * names and in a document's type property.
 */
public class CouchBaseDataTypesHelper {

	public enum DataType {

		INTEGER, FLOAT, DATE, STRING;

		@Override
		public String toString() {
			// Example: DATE gives "date", as in view name books_start_date.
			return name().toLowerCase();
		}
	}
}
