package org.cytato.couchbase.helpers;

import com.couchbase.client.CouchbaseClient;
import com.couchbase.client.protocol.views.DesignDocument;
import com.couchbase.client.protocol.views.ViewDesign;

import java.util.Map;
import java.util.Map.Entry;

import org.cytato.couchbase.helpers.CouchBaseDataTypesHelper.DataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds Couchbase view designs with one view per indexed field, named bucket_field_type, plus a
 * set of per-type views that key documents by their id.
 */
public class ViewHelper {
	private static final Logger logger = LoggerFactory.getLogger(ViewHelper.class);
	

	// --- main design views -----------------
	public static void createAllIndexes(CouchbaseClient client, String bucketName, String designDocumentName, Map<String, DataType> keys) {
		// An empty or null key map returns before any design document is created, so nothing is
		// sent to the server.
		if (keys == null || keys.size() == 0) {
			logger.warn("No keys are given to build index");
			logger.warn("Skipping the index creation");
			return;
		}

		// All field views go into a single design document, so they are sent to the server
		// together in one createDesignDoc call.
		DesignDocument designDoc = new DesignDocument(designDocumentName);
		for (Entry<String, DataType> e : keys.entrySet()) {
			String fieldName = e.getKey();
			DataType datatype = e.getValue();
			// getView returns null for a data type it has no case for, and that null is added to
			// the design document unchanged.
			designDoc.getViews().add(getView(bucketName, fieldName, datatype));
		}
		client.createDesignDoc(designDoc);
	}

	public static void createAllIndexes(CouchbaseClient client, String designDocumentName, Map<String, DataType> keys){
		// With an empty bucket name the view names start with an underscore, e.g. "_title_"
		// followed by the type name.
		createAllIndexes(client, "",designDocumentName, keys);
	}

	/**
	 * These parameterless views select documents whose type property equals the type name and key
	 * them by their document id rather than by a field value.
	 */
	public static ViewDesign getIntegerView() {
		String viewName = DataType.INTEGER.toString();
		String mapFunction = "function (doc, meta) {\n" +
				"    if (doc.type && doc.type == \"" + DataType.INTEGER.toString() + "\") {\n" +
				"        emit(parseInt(meta.id, 10), 1);\n" +
				"    }\n" +
				"}";		
		String reduceFunction = "_count";

		logger.info("view result map : \n" + mapFunction);
		logger.info("view result reduce : \n" + reduceFunction);
		return new ViewDesign(viewName, mapFunction, reduceFunction);
	}

	public static ViewDesign getFloatView() {
		String viewName = DataType.FLOAT.toString();
		String mapFunction = "function (doc, meta) {\n" +
				"    if (doc.type && doc.type == \"" + DataType.FLOAT.toString() + "\") {\n" +
				"        emit(parseFloat(meta.id), 1);\n" +
				"    }\n" +
				"}";		
		String reduceFunction = "_count";

		logger.info("view result map : \n" + mapFunction);
		logger.info("view result reduce : \n" + reduceFunction);
		return new ViewDesign(viewName, mapFunction, reduceFunction);
	}

	public static ViewDesign getDateView() {
		String viewName = DataType.DATE.toString();
		//	function (doc, meta) {
		//	    if (doc.type && doc.type == "date") {
		//	        emit(parseInt(meta.id, 10), 1);
		//	    }
		//	}		
		String mapFunction = "function (doc, meta) {\n" +
				"    if (doc.type && doc.type == \"" + DataType.DATE.toString() + "\") {\n" +
				"        emit(parseInt(meta.id, 10), 1);\n" +
				"    }\n" +
				"}";	

		String reduceFunction = "_count";

		logger.info("view result map : \n" + mapFunction);
		logger.info("view result reduce : \n" + reduceFunction);
		return new ViewDesign(viewName, mapFunction, reduceFunction);
	}

	public static ViewDesign getStringView() {
		String viewName = DataType.STRING.toString();
		//		function (doc, meta) {
		//		    if (doc.type && doc.type == "string") {
		//		        emit(meta.id, 1);
		//		    }
		//		}		
		String mapFunction = "function (doc, meta) {\n" +
				"    if (doc.type && doc.type == \"" + DataType.STRING.toString() + "\") {\n" +
				"        emit(meta.id, 1);\n" +
				"    }\n" +
				"}";	

		String reduceFunction = "_count";

		logger.info("view result map : \n" + mapFunction);
		logger.info("view result reduce : \n" + reduceFunction);
		return new ViewDesign(viewName, mapFunction, reduceFunction);
	}

	// ---- view designs for all fields

	/**
	 * Constuct view name for a given field name
	 * 
	 * @param bucketName
	 * @param fieldName
	 * @param keys
	 * @return
	 */
	public static String constructViewName(String bucketName, String fieldName, Map<String, DataType> keys) {

		if(!keys.containsKey(fieldName))
			logger.error("fieldname : " + fieldName + " not in keys : " + keys);

		// When fieldName is absent the error is only logged; keys.get then returns null and
		// toString throws a NullPointerException, so the log line is the only hint before the
		// failure.
		return bucketName + "_" + fieldName + "_" + keys.get(fieldName).toString();
	}

	/**
	 * Constuct view name for a given field name
	 * 
	 * @param bucketName
	 * @param fieldName
	 * @param datatype
	 * @return
	 */
	public static String constructViewName(String bucketName, String fieldName, DataType datatype) {

		// Both overloads must build names the same way, or views created with one cannot be found
		// by name with the other.
		return bucketName + "_" + fieldName + "_" + datatype.toString();
	}

	/**
	 * Gets a view for the given field that its value is integer
	 * 
	 * @param fieldName
	 * @return
	 */
	public static ViewDesign getIntegerView(String fieldName) {
		return getIntegerView("", fieldName);
	}

	/**
	 * Gets a view for the given field that its value is integer
	 * 
	 * @param bucketName
	 * @param fieldName
	 * @return
	 */
	public static ViewDesign getIntegerView(String bucketName, String fieldName) {

		//		function (doc, meta) {
		//		    if (doc.keys && doc.keys.myint) {
		//		        for (i = 0 ; i < doc.keys.myint.length ; i++) {
		//		            emit(parseInt(doc.keys.myint[i], 10), 1);
		//		        }
		//		    }
		//		}
		//		function (doc, meta) {
		//		    if (doc.keys && doc.keys.fieldName) {
		//		        for (i = 0 ; i < doc.keys.fieldName.length ; i++) {
		//		            emit(parseInt(doc.keys.fieldName[i], 10), 1);
		//		        }
		//		    }
		//		}

		String viewName = constructViewName(bucketName, fieldName, DataType.INTEGER);
		// The field name is pasted verbatim into JavaScript as a property access, so it must be a
		// valid JavaScript identifier; a name such as "start-date" would produce a map function
		// that reads doc.keys.start minus date.
		String mapFunction = "function (doc, meta) {\n" +
				"    if (doc.keys && doc.keys." + fieldName + ") {\n" +
				"        for (i = 0 ; i < doc.keys." + fieldName + ".length ; i++) {\n" +
				"            emit(parseInt(doc.keys." + fieldName + "[i], 10), 1);\n" +
				"        }\n" +
				"    }\n" +
				"}";		
		// The built-in _count reduce returns the number of emitted rows per key, which is why
		// every map emits 1 as its value.
		String reduceFunction = "_count";

		logger.info("view result map : \n" + mapFunction);
		logger.info("view result reduce : \n" + reduceFunction);
		return new ViewDesign(viewName, mapFunction, reduceFunction);
	}

	/**
	 * Gets a view for the given field that its value is float
	 * 
	 * @param fieldName
	 * @return
	 */
	public static ViewDesign getFloatView(String fieldName) {
		return getFloatView("", fieldName);
	}

	/**
	 * Gets a view for the given field that its value is float
	 * 
	 * @param bucketName
	 * @param fieldName
	 * @return
	 */
	public static ViewDesign getFloatView(String bucketName, String fieldName) {

		//		function (doc, meta) {
		//		    if (doc.keys && doc.keys.myfloat) {
		//		        for (i = 0 ; i < doc.keys.myfloat.length ; i++) {
		//		            emit(parseFloat(doc.keys.myfloat[i]), 1);
		//		        }
		//		    }
		//		}
		//		function (doc, meta) {
		//		    if (doc.keys && doc.keys.fieldName) {
		//		        for (i = 0 ; i < doc.keys.fieldName.length ; i++) {
		//		            emit(parseFloat(doc.keys.fieldName[i]), 1);
		//		        }
		//		    }
		//		}

		String viewName = constructViewName(bucketName, fieldName, DataType.FLOAT);
		String mapFunction = "function (doc, meta) {\n" +
				"    if (doc.keys && doc.keys." + fieldName + ") {\n" +
				"        for (i = 0 ; i < doc.keys." + fieldName + ".length ; i++) {\n" +
				"            emit(parseFloat(doc.keys." + fieldName + "[i]), 1);\n" +
				"        }\n" +
				"    }\n" +
				"}";		
		String reduceFunction = "_count";

		logger.info("view result map : \n" + mapFunction);
		logger.info("view result reduce : \n" + reduceFunction);
		return new ViewDesign(viewName, mapFunction, reduceFunction);
	}

	/**
	 * Gets a view for the given field that its value is date
	 * 
	 * @param fieldName
	 * @return
	 */
	public static ViewDesign getDateView(String fieldName) {
		return getDateView("", fieldName);
	} 

	/**
	 * Gets a view for the given field that its value is date
	 * 
	 * @param bucketName
	 * @param fieldName
	 * @return
	 */
	public static ViewDesign getDateView(String bucketName, String fieldName) {
		//		function (doc, meta) {
		//		    if (doc.keys && doc.keys.startdate) {
		//		        for (i = 0 ; i < doc.keys.startdate.length ; i++) {
		//		            emit(parseInt(doc.keys.startdate[i], 10), 1);
		//		        }
		//		    }
		//		}

		String viewName = constructViewName(bucketName, fieldName, DataType.DATE);
		String mapFunction = "function (doc, meta) {\n" +
				"    if (doc.keys && doc.keys." + fieldName + ") {\n" +
				"        for (i = 0 ; i < doc.keys." + fieldName + ".length ; i++) {\n" +
				"            emit(parseInt(doc.keys." + fieldName + "[i], 10), 1);\n" +
				"        }\n" +
				"    }\n" +
				"}";		
		String reduceFunction = "_count";

		logger.info("view result map : \n" + mapFunction);
		logger.info("view result reduce : \n" + reduceFunction);
		return new ViewDesign(viewName, mapFunction, reduceFunction);
	}

	/**
	 * Gets a view for the given field that its value is string
	 * 
	 * @param fieldName
	 * @return
	 */
	public static ViewDesign getStringView(String fieldName) {
		return getStringView("", fieldName);
	} 

	/**
	 * Gets a view for the given field that its value is string
	 * 
	 * @param bucketName
	 * @param fieldName
	 * @return
	 */
	public static ViewDesign getStringView(String bucketName, String fieldName) {

		//function (doc, meta) {
		//    if (doc.keys && doc.keys.title) {
		//        for (i = 0 ; i < doc.keys.title.length ; i++) {
		//            emit(doc.keys.title[i], 1);
		//        }
		//    }
		//}

		String viewName = constructViewName(bucketName, fieldName, DataType.STRING);
		String mapFunction = "function (doc, meta) {\n" +
				"    if (doc.keys && doc.keys." + fieldName + ") {\n" +
				"        for (i = 0 ; i < doc.keys." + fieldName + ".length ; i++) {\n" +
				"            emit(doc.keys." + fieldName + "[i], 1);\n" +
				"        }\n" +
				"    }\n" +
				"}";		
		String reduceFunction = "_count";

		logger.info("view result map : \n" + mapFunction);
		logger.info("view result reduce : \n" + reduceFunction);
		return new ViewDesign(viewName, mapFunction, reduceFunction);
	} 

	/**
	 * Gets the view
	 * 
	 * @param fieldName
	 * @param datatype
	 * @return
	 */
	public static ViewDesign getView(String fieldName, DataType datatype) {
		return getView("", fieldName, datatype);
	}


	/**
	 * Gets the view
	 * 
	 * @param bucketName
	 * @param fieldName
	 * @param datatype
	 * @return
	 */
	public static ViewDesign getView(String bucketName, String fieldName, DataType datatype) {
		ViewDesign vd = null;
		// A null datatype makes the switch throw a NullPointerException instead of returning null.
		switch(datatype) {
		case INTEGER:
			vd = getIntegerView(bucketName, fieldName);
			break ;
		case FLOAT:
			vd = getFloatView(bucketName, fieldName);
			break ;
		case DATE:
			vd = getDateView(bucketName, fieldName);
			break ;
		case STRING:
			vd = getStringView(bucketName, fieldName);
			break ;
		default:
			break;
		}
		return vd ;
	}

	public static void main(String[] args) {

		getDateView("startDate");
		ViewHelper.getStringView("title");
		ViewHelper.getIntegerView("myint");
		ViewHelper.getFloatView("myfloat");

	}

}
