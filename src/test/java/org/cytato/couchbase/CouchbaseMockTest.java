package org.cytato.couchbase;

import com.couchbase.client.CouchbaseClient;
import com.couchbase.mock.CouchbaseMock;

import java.net.URI;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts an in-process CouchbaseMock on a free port, with a CouchbaseClient on its default bucket.
 */
public abstract class CouchbaseMockTest {

	private static CouchbaseMock mock;
	/**
	 * Shared by all tests of a class, so data one test stores is still there for the next unless
	 * removed.
	 */
	protected static CouchbaseClient client;

	@BeforeClass
	public static void startMock() throws Exception {
		// Port 0 lets the mock choose a free port, which getHttpPort returns below.
		mock = new CouchbaseMock("127.0.0.1", 0, 1, 64);
		mock.start();
		// The client connects to the mock's HTTP port at once, so the mock must be serving first.
		mock.waitForStartup();
		client = new CouchbaseClient(Arrays.asList(URI.create("http://127.0.0.1:" + mock.getHttpPort() + "/pools")), "default", "");
	}

	@AfterClass
	public static void stopMock() {
		client.shutdown();
		mock.stop();
	}
}
