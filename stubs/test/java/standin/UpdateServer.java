// Stand-in for the SDK update server (cannot be had here): plain HTTP on a loopback port, serving
// a version number and the zip of that version at the two addresses Settings makes.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class UpdateServer implements AutoCloseable {
	private final HttpServer server;
	/** How many times the zip was fetched. */
	public final AtomicInteger zipRequests = new AtomicInteger();

	public UpdateServer(String version, byte[] zip) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/sdk/version", exchange -> answer(exchange, version.getBytes("US-ASCII")));
		server.createContext("/sdk/sdk.zip", exchange -> {
			zipRequests.incrementAndGet();
			answer(exchange, zip);
		});
		server.start();
	}

	private static void answer(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The port a reader is given: the update server listens on the next one. */
	public int readerPort() {
		return server.getAddress().getPort() - 1;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
