/*
 * Routes every request through one handler that matches method and path, with nodes kept in
 * insertion order and buckets kept by name.
 */
package org.cytato.couchbase.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plain stand-in for Couchbase Server's cluster REST API, not the server itself: it keeps the
 * nodes and the buckets in memory and answers the admin calls that CouchBaseRestHelper makes, with
 * no authentication check. A rebalance finishes within its request.
 */
public class CouchbaseClusterStub implements HttpHandler {

	private static final Logger logger = LoggerFactory.getLogger(CouchbaseClusterStub.class);

	private static final String BUCKETS_URI = "/pools/default/buckets";

	private static Gson gson = new Gson();

	private final HttpServer server;

	// otpNode -> {otpNode, hostname, clusterMembership}
	private final Map<String, Map<String, String>> nodes = new LinkedHashMap<String, Map<String, String>>();

	// bucket name -> the parameters it was created with
	private final Map<String, Map<String, String>> buckets = new HashMap<String, Map<String, String>>();

	public CouchbaseClusterStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		addNode("127.0.0.1", "127.0.0.1:" + getPort(), "active");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private String addNode(String ip, String hostname, String membership) {
		Map<String, String> node = new HashMap<String, String>();
		node.put("otpNode", "ns_1@" + ip);
		node.put("hostname", hostname);
		node.put("clusterMembership", membership);
		nodes.put(node.get("otpNode"), node);
		return node.get("otpNode");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parseForm(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
		logger.info(method + " " + path);

		if (method.equals("POST") && path.equals(BUCKETS_URI)) {
			String name = form.get("name");
			// Only the name is checked, unlike Couchbase Server, which also validates the other
			// bucket parameters such as the RAM quota.
			if (name == null || name.length() == 0 || buckets.containsKey(name)) {
				reply(exchange, 400, "Bucket name is missing or taken.");
				return;
			}
			buckets.put(name, form);
			reply(exchange, 202, null);
		} else if (path.startsWith(BUCKETS_URI + "/")) {
			String name = path.substring(BUCKETS_URI.length() + 1);
			if (!buckets.containsKey(name)) {
				reply(exchange, 404, "Requested resource not found.");
			} else if (method.equals("GET")) {
				// Returns the form the bucket was created with, unlike the server, which returns a
				// full bucket description.
				reply(exchange, 200, buckets.get(name));
			} else if (method.equals("DELETE")) {
				buckets.remove(name);
				reply(exchange, 200, null);
			} else {
				reply(exchange, 405, null);
			}
		} else if (method.equals("GET") && path.equals("/pools/default")) {
			reply(exchange, 200, Collections.singletonMap("nodes", new ArrayList<Map<String, String>>(nodes.values())));
		} else if (method.equals("GET") && path.equals("/pools/default/rebalanceProgress")) {
			// Always "none" here, unlike the server, whose rebalance runs in the background and
			// reports "running" until it ends.
			reply(exchange, 200, Collections.singletonMap("status", "none"));
		} else if (method.equals("POST") && path.equals("/controller/addNode")) {
			String hostname = form.get("hostname");
			String ip = hostname.split(":")[0];
			if (nodes.containsKey("ns_1@" + ip)) {
				reply(exchange, 400, "Node is already part of the cluster.");
				return;
			}
			String otpNode = addNode(ip, hostname.contains(":") ? hostname : hostname + ":8091", "inactiveAdded");
			reply(exchange, 200, Collections.singletonMap("otpNode", otpNode));
		} else if (method.equals("POST") && path.equals("/controller/failOver")) {
			Map<String, String> node = nodes.get(form.get("otpNode"));
			if (node == null) {
				reply(exchange, 400, "Unknown node.");
				return;
			}
			node.put("clusterMembership", "inactiveFailed");
			reply(exchange, 200, null);
		} else if (method.equals("POST") && path.equals("/controller/ejectNode")) {
			if (nodes.remove(form.get("otpNode")) == null) {
				reply(exchange, 400, "Unknown node.");
				return;
			}
			reply(exchange, 200, null);
		} else if (method.equals("POST") && path.equals("/controller/rebalance")) {
			if (!new HashSet<String>(split(form.get("knownNodes"))).equals(nodes.keySet())) {
				reply(exchange, 400, "Known nodes are not the cluster's nodes.");
				return;
			}
			nodes.keySet().removeAll(split(form.get("ejectedNodes")));
			for (Iterator<Map<String, String>> it = nodes.values().iterator(); it.hasNext();) {
				Map<String, String> node = it.next();
				if (node.get("clusterMembership").equals("inactiveFailed")) {
					it.remove();
				} else {
					node.put("clusterMembership", "active");
				}
			}
			reply(exchange, 200, null);
		} else {
			reply(exchange, 404, "Requested resource not found.");
		}
	}

	private static List<String> split(String nodeList) {
		if (nodeList == null || nodeList.length() == 0) {
			return new ArrayList<String>();
		}
		return Arrays.asList(nodeList.split(","));
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int code, Object body) throws IOException {
		byte[] bytes = (body == null ? "" : gson.toJson(body)).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		CouchbaseClusterStub stub = new CouchbaseClusterStub(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		stub.start();
		logger.info("Couchbase cluster REST stand-in serving on 127.0.0.1:" + stub.getPort());
	}
}
