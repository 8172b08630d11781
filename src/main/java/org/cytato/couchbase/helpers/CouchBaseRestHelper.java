/*
 * Wraps Couchbase administrative REST endpoints (buckets, failover, eject, add node, rebalance,
 * cluster node lists) behind static calls that each open one HttpURLConnection with HTTP Basic
 * credentials. POST calls write a form-encoded body through addParamsToWriter before reading the
 * response code, because asking for the code ends the request body. A status outside the accepted
 * codes becomes a plain Exception carrying the code and server message, and JSON responses are
 * read into untyped maps with the shared Gson instance. The rebalance and remove-node helpers can
 * first call getClusterNodes to build the known-node list that the rebalance endpoint expects.
 * deleteBucketSDK uses the client library's ClusterManager instead of raw HTTP.
 */
package org.cytato.couchbase.helpers;

import com.couchbase.client.ClusterManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless holder of static helpers; the only shared fields are the logger and the Gson instance,
 * so calls do not depend on each other's order except where one helper calls another.
 */
public class CouchBaseRestHelper {

	private static final Logger logger = LoggerFactory.getLogger(CouchBaseRestHelper.class);
	
	/**
	 * Shared by every JSON-reading method; each call parses into a fresh map, so no response data
	 * is kept between calls.
	 */
	private static Gson gson = new Gson();
	
	/**
	 * Bucket RAM quota in megabytes, sent as ramQuotaMB by the short createBucket overload.
	 */
	private static final Integer DEFAULT_RAM_QUOTA = 256;
	
	/**
	 * Proxy port sent with every bucket created through the short createBucket overload.
	 */
	private static final Integer DEFAULT_PROXY_PORT = 11215;
	
	private static final String BUCKETS_URI = "/pools/default/buckets";
	
	private static final String FAILOVER_URI = "/controller/failOver";
	
	private static final String EJECTNODE_URI = "/controller/ejectNode";
	
	private static final String ADDNODE_URI = "/controller/addNode";
	
	private static final String REBALANCE_URI = "/controller/rebalance";
	
	private static final String REBALANCE_PROGRESS_URI = "/pools/default/rebalanceProgress";
	
	private static final String CLUSTER_STATS_URI = "/pools/default";
	
	/**
	 * Joins node names for the knownNodes and ejectedNodes form fields, so ["a","b"] is sent as
	 * "a,b".
	 */
	private static final String NODE_LIST_DELIM = ",";
		
	/**
	 * Result of getRebalanceProgress; UNKNOWN covers any status text other than none or running.
	 */
	enum Status { 

		NONE, RUNNING, UNKNOWN
	}
	
	/**
	 * Delegates with the default quota of 256 and the default proxy port, so only the name and
	 * replica count vary.
	 */
	public static void createBucket(final String host, final String port, final String username, 
									final String password, final String bucketName, final Integer replicaNumber)
									throws Exception {
		
		// default quota of 256 MB
		createBucket(host, port, username, password, bucketName, DEFAULT_RAM_QUOTA, replicaNumber, DEFAULT_PROXY_PORT);		
	}
	
	/**
	 * Sends the bucket fields as a form POST and accepts 200 or 202 as success; authType is always
	 * sent as none.
	 */
	public static void createBucket(final String host, final String port, final String username, final String password, 
									final String bucketName, final Integer ramQuota, final Integer replicaNumber, final Integer proxyPort)
									throws Exception {
		
		logger.info("Creating a bucket with name : " + bucketName + " at " + host + ":" + port);
		
		String authType = "none";
		
		HttpURLConnection conn = createHttpConnection("http://"+ host + ":" + port + BUCKETS_URI, "POST", username, password);
		
		// Opening the output stream starts the request, so the body must be fully written and
		// closed before getResponseCode is called.
		Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", bucketName);
		params.put("ramQuotaMB",  String.valueOf(ramQuota));
		params.put("authType",  authType);
		params.put("replicaNumber", String.valueOf(replicaNumber));
		params.put("proxyPort", String.valueOf(proxyPort));

		addParamsToWriter(writer, params);
			
		writer.flush();
		writer.close();
		
		// Reading the code sends the request and waits for the server's reply.
		int responseCode = conn.getResponseCode();
		String responseMsg = conn.getResponseMessage();
		
		if (responseCode != 200 && responseCode != 202) {
			
			// On a failed POST the server's explanation is in the error stream, not the input
			// stream, so it is appended to the exception text; isToString yields null if reading
			// it fails.
			String errorString = isToString(conn.getErrorStream());
			conn.disconnect();
			throw new Exception("Error creating the bucket. Error code : " + responseCode + ". Error msg : " + responseMsg + ". " + errorString);
		}
		
		conn.disconnect();
	}

	public static void deleteBucket(final String host, final String port, final String username, 
									final String password, final String bucketName)
									throws Exception {
		
		logger.info("Delete a bucket with name : " + bucketName + " at " + host + ":" + port);
		
		// The bucket name is appended to the path as is, without URL encoding.
		HttpURLConnection conn = createHttpConnection("http://"+ host + ":" + port + BUCKETS_URI + "/" + bucketName, "DELETE", username, password);
		
		int responseCode = conn.getResponseCode();
		String responseMsg = conn.getResponseMessage();
		
		// The connection is released before the status is checked, so the failure path needs no
		// separate disconnect.
		conn.disconnect();
		
		if (responseCode != 200)
			throw new Exception("Error deleting the bucket. Error code : " + responseCode + ". Error msg : " + responseMsg);
	}
	
	public static void deleteBucketSDK(final String host, final String port, final String username, 
			final String password, final String bucketName)
			throws Exception {

		logger.info("Delete a bucket with name : " + bucketName + " at " + host + ":" + port);

		// Kept outside the try so the finally block can shut it down whether or not deleteBucket
		// succeeded.
		ClusterManager manager = null;
		try {
			List<URI> uris = new LinkedList<URI>();
			// The SDK takes a list of bootstrap URIs; only the one node given is used, pointing at
			// its /pools endpoint.
			uris.add(URI.create("http://" + host + ":" + port + "/pools"));
			manager = new ClusterManager(uris, username, password);
		    manager.deleteBucket(bucketName);
			
		}catch (Exception e){
			logger.error("Error deleting the bucket.", e);
			// The exception is logged here and rethrown unchanged, so callers still see the
			// original failure.
			throw e;
		}finally {
			if (manager != null) manager.shutdown();
		}
	}
	
	
	/**
	 * Fails over the node named by its otp address (such as the ns_1@host form returned by
	 * addNode); only 200 counts as success.
	 */
	public static void failOverNode(final String host, final String port, final String username, 
									final String password, final String nodeNamespacedAddress)
									throws Exception {
		
		HttpURLConnection conn = createHttpConnection("http://"+ host + ":" + port + FAILOVER_URI, "POST", username, password);
		
		Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("otpNode", nodeNamespacedAddress);
		addParamsToWriter(writer, params);
			
		writer.flush();
		writer.close();
		
		int responseCode = conn.getResponseCode();
		String responseMsg = conn.getResponseMessage();
		
		conn.disconnect();
		
		if (responseCode != 200)
			throw new Exception("Error on failover the node : " + nodeNamespacedAddress +  ". Error code : " + responseCode + ". Error msg : " + responseMsg);
	}
	
	/**
	 * Same request shape as failOverNode but sent to the eject endpoint; only the otpNode field is
	 * posted.
	 */
	public static void ejectNode(final String host, final String port, final String username, 
									final String password, final String nodeNamespacedAddress)
									throws Exception {
		
		HttpURLConnection conn = createHttpConnection("http://"+ host + ":" + port + EJECTNODE_URI, "POST", username, password);
		
		Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("otpNode", nodeNamespacedAddress);
		addParamsToWriter(writer, params);
			
		writer.flush();
		writer.close();
		
		int responseCode = conn.getResponseCode();
		String responseMsg = conn.getResponseMessage();
		
		conn.disconnect();
		
		if (responseCode != 200)
			throw new Exception("Error on failover the node : " + nodeNamespacedAddress +  ". Error code : " + responseCode + ". Error msg : " + responseMsg);
	}
	
	/**
	 * Registers a new server with the cluster and returns the otp name the cluster assigned to it,
	 * which later failover, eject or rebalance calls can use.
	 */
	public static String addNode(final String host, final String port, final String username, 
									final String password, final String nodeIP, final String nodeUsername, final String nodePassword)
									throws Exception {
		
		HttpURLConnection conn = createHttpConnection("http://"+ host + ":" + port + ADDNODE_URI, "POST", username, password);
		
		Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("hostname", nodeIP);
		params.put("user", nodeUsername);
		params.put("password", nodePassword);
		addParamsToWriter(writer, params);
		writer.flush();
		writer.close();
		
		int responseCode = conn.getResponseCode();
		String responseMsg = conn.getResponseMessage();
		
		logger.info("Response : " + responseCode + " . " + responseMsg);
		
		if (responseCode != 200) {
			conn.disconnect();
			throw new Exception("Error on adding the node : " + nodeIP +  ". Error code : " + responseCode + ". Error msg : " + responseMsg);
		}
		
		// The body is only read on success; a missing Content-Encoding header falls back to UTF-8
		// for decoding.
		InputStream in = conn.getInputStream();
		String encoding = conn.getContentEncoding();
		encoding = encoding == null ? "UTF-8" : encoding;
		String body = IOUtils.toString(in, encoding);
		conn.disconnect();
		in.close();
			
		// {"otpNode":"ns_1@192.168.0.2"}				
		Map<String, String> response = gson.fromJson(body, Map.class);
		
		// Returns null when the response has no otpNode field.
		String nodeAddress = response.get("otpNode");
		logger.info("NodeAddress : " + nodeAddress);
		
		return nodeAddress;
	}
	
	/**
	 * Fetches the current node list first, then rebalances with the given node as the only ejected
	 * one; the ejected node stays in knownNodes because getClusterNodes lists every node.
	 */
	public static void removeNode(final String host, final String port, final String username, 
			final String password, String nodeNamespacedAddress) throws Exception{
		List<String> nodes = getClusterNodes(host, port, username, password);
		//remove node from cluster by rebalancing
		rebalanceCluster(host, port, username, password, nodes, Arrays.asList(new String[]{nodeNamespacedAddress}));
	}
	
	/**
	 * Variant for callers that already hold the known-node list, saving the extra GET.
	 */
	public static void removeNode(final String host, final String port, final String username, 
			final String password, List<String> nodes, String nodeNamespacedAddress) throws Exception{
		rebalanceCluster(host, port, username, password, nodes, Arrays.asList(new String[]{nodeNamespacedAddress}));
	}
	
	/**
	 * Rebalances every current node with nothing ejected; ejectedNodes is then sent as an empty
	 * value.
	 */
	public static void rebalanceCluster(final String host, final String port, final String username, 
			final String password) throws Exception {
		
		List<String> nodes = getClusterNodes(host, port, username, password);
		rebalanceCluster(host, port, username, password, nodes, null);
	}
	
	public static void rebalanceCluster(final String host, final String port, final String username, 
			final String password, List<String> nodes) throws Exception {
		rebalanceCluster(host, port, username, password, nodes, null);
	}
	
	/**
	 * Posts knownNodes and ejectedNodes as comma-joined otp names; for nodes [a,b,c] and ejected
	 * [c] the body carries knownNodes=a,b,c and ejectedNodes=c.
	 */
	public static void rebalanceCluster(final String host, final String port, final String username, 
			final String password, List<String> nodes, List<String> ejectedNodes) throws Exception{
		
		logger.info("rebalancing the nodes : " + nodes + " . ejected are : " + ejectedNodes);
		
		HttpURLConnection conn = createHttpConnection("http://"+ host + ":" + port + REBALANCE_URI, "POST", username, password);
		
		Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
		
		Map<String, String> params = new HashMap<String, String>();
		
		String nodesParam = StringUtils.join(nodes, NODE_LIST_DELIM);
		// A null ejected list becomes an empty string, so the form field is still sent.
		String ejectedNodesParam = ejectedNodes != null ? StringUtils.join(ejectedNodes, NODE_LIST_DELIM) : "";
		
		params.put("ejectedNodes", ejectedNodesParam);
		params.put("knownNodes", nodesParam);
		addParamsToWriter(writer, params);
			
		writer.flush();
		writer.close();
		
		int responseCode = conn.getResponseCode();
		String responseMsg = conn.getResponseMessage();
				
		conn.disconnect();
		
		logger.info("Response : " + responseCode + " . " + responseMsg);
		
		if (responseCode != 200)
			throw new Exception("Error on rebalancing the known nodes : " + nodesParam +  " , ejected : " + ejectedNodesParam +  ". Error code : " + responseCode + ". Error msg : " + responseMsg);
	}
	
	/**
	 * Reads the rebalance status once; callers wanting to wait for completion must poll until NONE
	 * is returned.
	 */
	public static Status getRebalanceProgress(final String host, final String port, final String username, 
									final String password)
									throws Exception {
		logger.info("rebalance progress");
		HttpURLConnection conn = createHttpConnection("http://"+ host + ":" + port + REBALANCE_PROGRESS_URI, "GET", username, password);
		
		int responseCode = conn.getResponseCode();
		String responseMsg = conn.getResponseMessage();
				
		logger.info("Response : " + responseCode + " . " + responseMsg);

		if (responseCode != 200) {
			conn.disconnect();
			throw new Exception("Error getting the rebalance progress. Error code : " + responseCode + ". Error msg : " + responseMsg);
		}
		
		InputStream in = conn.getInputStream();
		String encoding = conn.getContentEncoding();
		encoding = encoding == null ? "UTF-8" : encoding;
		String body = IOUtils.toString(in, encoding);
		conn.disconnect();
		in.close();
		
		//{ "status":"none"}				
		Map<String, String> response = gson.fromJson(body, Map.class);
		
		String status = response.get("status");
		
		// Matching ignores case, so "None" and "NONE" both map to Status.NONE.
		if (status.equalsIgnoreCase("none")) return Status.NONE;
		
		else if (status.equalsIgnoreCase("running")) return Status.RUNNING;
		
		else return Status.UNKNOWN;
	}
	
	/**
	 * Returns the otpNode value of each entry in the nodes array of /pools/default, in the order
	 * the server lists them.
	 */
	public static List<String> getClusterNodes(final String host, final String port, final String username, 
			final String password)
			throws Exception {
		
		logger.info("rebalance progress");
		HttpURLConnection conn = createHttpConnection("http://"+ host + ":" + port + CLUSTER_STATS_URI, "GET", username, password);
		
		int responseCode = conn.getResponseCode();
		String responseMsg = conn.getResponseMessage();
		
		logger.info("Response : " + responseCode + " . " + responseMsg);
		
		if (responseCode != 200) {
			conn.disconnect();
			throw new Exception("Error getting the rebalance progress. Error code : " + responseCode + ". Error msg : " + responseMsg);
		}
		
		InputStream in = conn.getInputStream();
		String encoding = conn.getContentEncoding();
		encoding = encoding == null ? "UTF-8" : encoding;
		String body = IOUtils.toString(in, encoding);
		conn.disconnect();
		in.close();
		
		List<String> nodeAddresses = new ArrayList<String>();
		
		// Gson builds the untyped map from the JSON, so nodes arrives as a list of maps; only the
		// otpNode key is read from each.
		Map<String, List<Map<String, String>>> response = gson.fromJson(body, HashMap.class);
		
		List<Map<String, String>> nodes = response.get("nodes");
		
		for (Map<String, String> node : nodes) {
			
			String nodeAddr = node.get("otpNode");
			logger.info("found node with addr : " + nodeAddr);
			nodeAddresses.add(nodeAddr);
		}
		
		return nodeAddresses;
	}
	
	/**
	 * Reads the same /pools/default document as getClusterNodes but keeps each node's hostname
	 * field, split into host and port.
	 */
	public static Map<String, String> getClusterNodesAddressesAndPorts(final String host, final String port, final String username, 
			final String password)
			throws Exception {
		
		logger.info("get cluster nodes  addresses + ports progress");
		HttpURLConnection conn = createHttpConnection("http://"+ host + ":" + port + CLUSTER_STATS_URI, "GET", username, password);
		
		int responseCode = conn.getResponseCode();
		String responseMsg = conn.getResponseMessage();
		
		logger.info("Response : " + responseCode + " . " + responseMsg);
		
		if (responseCode != 200) {
			conn.disconnect();
			throw new Exception("Error getting the rebalance progress. Error code : " + responseCode + ". Error msg : " + responseMsg);
		}
		
		InputStream in = conn.getInputStream();
		String encoding = conn.getContentEncoding();
		encoding = encoding == null ? "UTF-8" : encoding;
		String body = IOUtils.toString(in, encoding);
		conn.disconnect();
		in.close();
		
		// Addr Port
		Map<String, String> nodeAddresses = new HashMap<String, String>();
		
		Map<String, List<Map<String, String>>> response = gson.fromJson(body, HashMap.class);
		
		List<Map<String, String>> nodes = response.get("nodes");
		
		for (Map<String, String> node : nodes) {
			
			String nodeAddr = node.get("hostname");
			logger.info("found node with addr : " + nodeAddr);
			
			// For a hostname "nodeA:8091" the key is "nodeA" and the value "8091"; a hostname
			// without a colon makes terms[1] throw ArrayIndexOutOfBoundsException.
			String[] terms = nodeAddr.split(":");
			// Two nodes on the same host keep only the last port seen, because the host is the map
			// key.
			nodeAddresses.put(terms[0], terms[1]);
		}
		
		return nodeAddresses;
	}
	
	/**
	 * Turns any failure of the status GET into false, so a wrong password or unreachable host also
	 * reports the bucket as absent.
	 */
	public static boolean checkIfBucketExists(String host, String port,
			String username, String password, String bucketName) {
		try {
			statusBucketsRestfully(host, port, username, password, bucketName);
			return true;
		} catch (Exception e) {
			logger.error("bucket not found", e);
			return false;
		}
	}
	
	/**
	 * Succeeds only when the GET on the bucket's path returns 200; the response body is not read.
	 */
	public static void statusBucketsRestfully(final String host, final String port, final String username, 
			final String password, final String bucketName)
			throws Exception {

		logger.info("Status a bucket with name : " + bucketName + " at " + host + ":" + port);

		HttpURLConnection conn = createHttpConnection("http://"
				+ host + ":" + port + BUCKETS_URI + "/" + bucketName, "GET",
				username, password);

		int responseCode = conn.getResponseCode();
		String responseMsg = conn.getResponseMessage();

		conn.disconnect();

		if (responseCode != 200)
			throw new Exception("Error deleting the bucket. Error code : "
					+ responseCode + ". Error msg : " + responseMsg);

		logger.info("responseMsg : " + responseMsg);
	}
	
	/**
	 * Drains the stream fully into a string in the platform default charset and returns null if
	 * the copy throws IOException.
	 */
	private static String isToString(InputStream is) {
		StringWriter writer = new StringWriter();
		try {
			IOUtils.copy(is, writer);
		} catch (IOException e) {
			logger.error("error in getting the error string", e);
			return null;
		}
		return writer.toString();
	}
	
	/**
	 * Builds the Basic scheme header from "username:password" in Base64, the same value for every
	 * request made with these credentials.
	 */
	private static void addBasicHttpAuth(HttpURLConnection conn, String username, String password) {
		
		//Get the userpass
		//Make it Base64 encoded
		//Add the Authorization property to the connection
	    String userpassword = username + ":" + password;
	    String encodedAuthorization = Base64.encodeBase64String(userpassword.getBytes());
	    conn.setRequestProperty("Authorization", "Basic " + encodedAuthorization);
	}
	
	/**
	 * Writes each entry as key=value& with the value URL-encoded as UTF-8 and the key written as
	 * is, leaving a trailing ampersand; order follows HashMap iteration, not insertion.
	 */
	private static void addParamsToWriter(Writer writer, Map<String, String> params) throws UnsupportedEncodingException, IOException {
		
		// only the names are logged, values may hold credentials
		logger.info("request will have the following params : " + params.keySet());
		
		for (Map.Entry<String, String> param : params.entrySet()) {
			
			writer.write(param.getKey());
			writer.write("=");
			writer.write(URLEncoder.encode(param.getValue(), "UTF-8"));
			writer.write("&");
		}
	}
	
	/**
	 * Configures a connection without credentials; every request here is sent as form-encoded
	 * content, GET and DELETE included.
	 */
	private static HttpURLConnection createHttpConnection(String urlString, String method) throws IOException {
		
		logger.info("creating connection at  : " + urlString);
		
		URL url = new URL (urlString);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod(method);
		// Output must be enabled before getOutputStream can be called by the POST helpers.
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setAllowUserInteraction( false );
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		return conn;
	}
	
	/**
	 * Every public helper goes through this overload, so all requests carry the Authorization
	 * header.
	 */
	private static HttpURLConnection createHttpConnection(String urlString, String method, String username, String password) throws IOException {
		
		HttpURLConnection conn = createHttpConnection(urlString, method);
		addBasicHttpAuth(conn, username, password);
		return conn;
	}
	/**
	 * Reads host and port from the couchbase.host and couchbase.port system properties, falling
	 * back to the defaults shown, and creates one bucket with one replica using the default quota
	 * and proxy port.
	 */
	public static void main(String[] args) throws Exception {

		
		String host = System.getProperty("couchbase.host", "203.0.113.8");
		String port = System.getProperty("couchbase.port", "8091");
		String username = "Administrator";
		String password = "<password>";
		
		String bucketName = "mybucket";
		Integer replicaNumber = 1;
		
		createBucket(host, port, username, password, bucketName, replicaNumber);
	}

}
