/*
 * Drives each CouchBaseRestHelper admin call against a fresh in-memory cluster REST server and
 * checks the resulting buckets and nodes through the helper's own read calls. Error cases expect
 * an exception wherever the server answers with a non-success status.
 */
package org.cytato.couchbase.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cytato.couchbase.stubs.CouchbaseClusterStub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * CouchBaseRestHelper against the cluster REST stand-in, started on a free port for each test.
 */
public class CouchBaseRestHelperTest {

	private static final String HOST = "127.0.0.1";
	private static final String USER = "Administrator";
	private static final String PASSWORD = "password";
	/**
	 * The otpNode the server registers for itself on start, always first in node lists because
	 * nodes keep insertion order.
	 */
	private static final String SELF = "ns_1@" + HOST;

	private CouchbaseClusterStub stub;
	private String port;

	@Before
	public void startStub() throws Exception {
		// Port 0 picks a free port, and a new server per test means no bucket or node carries over
		// between tests.
		stub = new CouchbaseClusterStub(0);
		stub.start();
		port = String.valueOf(stub.getPort());
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	private boolean exists(String bucketName) {
		return CouchBaseRestHelper.checkIfBucketExists(HOST, port, USER, PASSWORD, bucketName);
	}

	private List<String> nodes() throws Exception {
		return CouchBaseRestHelper.getClusterNodes(HOST, port, USER, PASSWORD);
	}

	private String addNode(String ip) throws Exception {
		return CouchBaseRestHelper.addNode(HOST, port, USER, PASSWORD, ip, USER, PASSWORD);
	}

	@Test
	public void createBucketRefusesATakenName() throws Exception {
		CouchBaseRestHelper.createBucket(HOST, port, USER, PASSWORD, "b1", 1);
		// Both createBucket overloads must leave a bucket that checkIfBucketExists finds.
		CouchBaseRestHelper.createBucket(HOST, port, USER, PASSWORD, "b2", 100, 0, 11216);
		assertTrue(exists("b1"));
		assertTrue(exists("b2"));

		assertThrows(Exception.class, new ThrowingRunnable() {
			public void run() throws Exception {
				// The server answers 400 for a taken name, which the helper must turn into an
				// exception.
				CouchBaseRestHelper.createBucket(HOST, port, USER, PASSWORD, "b1", 1);
			}
		});
	}

	@Test
	public void statusBucketsRestfullyThrowsForAnUnknownBucket() throws Exception {
		CouchBaseRestHelper.createBucket(HOST, port, USER, PASSWORD, "b1", 1);
		// Status of an existing bucket must not throw, while an unknown one gets a 404 and throws.
		// checkIfBucketExists reports it as false instead of throwing.
		CouchBaseRestHelper.statusBucketsRestfully(HOST, port, USER, PASSWORD, "b1");
		assertThrows(Exception.class, new ThrowingRunnable() {
			public void run() throws Exception {
				CouchBaseRestHelper.statusBucketsRestfully(HOST, port, USER, PASSWORD, "nobucket");
			}
		});
		assertFalse(exists("nobucket"));
	}

	@Test
	public void deleteBucketRemovesItAndThrowsForAnUnknownOne() throws Exception {
		CouchBaseRestHelper.createBucket(HOST, port, USER, PASSWORD, "b1", 1);
		CouchBaseRestHelper.deleteBucket(HOST, port, USER, PASSWORD, "b1");
		assertFalse(exists("b1"));

		assertThrows(Exception.class, new ThrowingRunnable() {
			public void run() throws Exception {
				// The bucket is already gone, so the server answers 404 and the second delete
				// throws.
				CouchBaseRestHelper.deleteBucket(HOST, port, USER, PASSWORD, "b1");
			}
		});
	}

	@Test
	public void deleteBucketSDKRemovesIt() throws Exception {
		CouchBaseRestHelper.createBucket(HOST, port, USER, PASSWORD, "b1", 1);
		// The SDK variant must have the same effect as the REST delete, including throwing on a
		// second call.
		CouchBaseRestHelper.deleteBucketSDK(HOST, port, USER, PASSWORD, "b1");
		assertFalse(exists("b1"));
		assertThrows(Exception.class, new ThrowingRunnable() {
			public void run() throws Exception {
				CouchBaseRestHelper.deleteBucketSDK(HOST, port, USER, PASSWORD, "b1");
			}
		});
	}

	@Test
	public void addNodeReturnsTheNewNodesOtpNode() throws Exception {
		// The otpNode is "ns_1@" plus the added IP, and the new node is listed after SELF.
		assertEquals("ns_1@127.0.0.2", addNode("127.0.0.2"));
		assertEquals(Arrays.asList(SELF, "ns_1@127.0.0.2"), nodes());
	}

	@Test
	public void failedOverNodeIsDroppedByTheNextRebalance() throws Exception {
		String node = addNode("127.0.0.2");
		CouchBaseRestHelper.failOverNode(HOST, port, USER, PASSWORD, node);
		// A failed-over node stays listed until the next rebalance removes it. This also shows the
		// helper's short rebalanceCluster sends the current nodes as known nodes.
		assertEquals(Arrays.asList(SELF, node), nodes());

		CouchBaseRestHelper.rebalanceCluster(HOST, port, USER, PASSWORD);
		assertEquals(Arrays.asList(SELF), nodes());
		assertThrows(Exception.class, new ThrowingRunnable() {
			public void run() throws Exception {
				// Failing over an unknown node gets a 400 and throws.
				CouchBaseRestHelper.failOverNode(HOST, port, USER, PASSWORD, "ns_1@127.0.0.9");
			}
		});
	}

	@Test
	public void ejectNodeRemovesIt() throws Exception {
		String node = addNode("127.0.0.2");
		// Ejecting removes the node at once, without a rebalance, so a second eject of the same
		// node throws.
		CouchBaseRestHelper.ejectNode(HOST, port, USER, PASSWORD, node);
		assertEquals(Arrays.asList(SELF), nodes());
		assertThrows(Exception.class, new ThrowingRunnable() {
			public void run() throws Exception {
				CouchBaseRestHelper.ejectNode(HOST, port, USER, PASSWORD, "ns_1@127.0.0.2");
			}
		});
	}

	@Test
	public void rebalanceEjectsNodesAndRefusesAWrongNodeList() throws Exception {
		String n2 = addNode("127.0.0.2");
		String n3 = addNode("127.0.0.3");
		String n4 = addNode("127.0.0.4");
		String n5 = addNode("127.0.0.5");

		// Trace: the cluster holds SELF and n2 to n5. After both removeNode calls only SELF, n4
		// and n5 remain, or the next rebalance's known list would be refused. Ejecting n4 then
		// leaves SELF and n5, which the last call confirms unchanged.
		CouchBaseRestHelper.removeNode(HOST, port, USER, PASSWORD, n2);
		CouchBaseRestHelper.removeNode(HOST, port, USER, PASSWORD, Arrays.asList(SELF, n3, n4, n5), n3);
		CouchBaseRestHelper.rebalanceCluster(HOST, port, USER, PASSWORD, Arrays.asList(SELF, n4, n5), Arrays.asList(n4));
		CouchBaseRestHelper.rebalanceCluster(HOST, port, USER, PASSWORD, Arrays.asList(SELF, n5));
		assertEquals(Arrays.asList(SELF, n5), nodes());

		assertThrows(Exception.class, new ThrowingRunnable() {
			public void run() throws Exception {
				// A known-node list missing n5 is refused, and the cluster is left as it was.
				CouchBaseRestHelper.rebalanceCluster(HOST, port, USER, PASSWORD, Arrays.asList(SELF));
			}
		});
		assertEquals(Arrays.asList(SELF, n5), nodes());
	}

	@Test
	public void rebalanceProgressIsNoneWhenNothingRuns() throws Exception {
		// The server always reports status "none", which the helper maps to Status.NONE.
		assertEquals(CouchBaseRestHelper.Status.NONE, CouchBaseRestHelper.getRebalanceProgress(HOST, port, USER, PASSWORD));
	}

	@Test
	public void clusterNodesAddressesAndPortsListEveryNode() throws Exception {
		addNode("127.0.0.2");
		Map<String, String> expected = new HashMap<String, String>();
		// The port is read from each node's hostname: SELF's carries the server's port, and the
		// added node's defaults to 8091.
		expected.put(HOST, port);
		expected.put("127.0.0.2", "8091");
		assertEquals(expected, CouchBaseRestHelper.getClusterNodesAddressesAndPorts(HOST, port, USER, PASSWORD));
	}
}
