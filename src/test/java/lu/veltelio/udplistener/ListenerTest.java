/*
 * Runs a DatagramInputStreamListener on its own thread over a DatagramInputStream bound to a free
 * local port, sends it UDP datagrams and checks which IDatagramServer receives each line. Text
 * without a line end waits for later datagrams, blank lines are dropped and lines are trimmed. The
 * second test reads the stream directly through its InputStream methods. Both tests end by waiting
 * for the receive thread to end and binding the port again.
 */
package lu.veltelio.udplistener;

import static lu.veltelio.dpp.daemon.Fixture.threadAlive;
import static lu.veltelio.dpp.daemon.Fixture.waitFor;
import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * Datagrams become trimmed lines, whatever their cut, for the main server or the optional one; the
 * stream reads its bytes as InputStream says, and stopping frees the port.
 */
public class ListenerTest {

	/**
	 * Records each line it is sent. lines is a Vector because the listener thread adds to it while
	 * the test thread polls its size. disposed lets the test switch this server off.
	 */
	static class Server implements IDatagramServer {
		final List<String> lines = new Vector<String>();
		boolean disposed;

		public void notifyMessage(String msg, DatagramInputStreamListener streamlistener) {
			lines.add(msg);
		}

		public boolean isDisposed() {
			return disposed;
		}
	}

	static void send(DatagramSocket socket, int port, String s) throws Exception {
		socket.send(new DatagramPacket(s.getBytes(), s.length(), InetAddress.getByName("127.0.0.1"), port));
	}

	/**
	 * Binds port 0 to get a free UDP port from the system, then closes it so the stream under test
	 * can bind that number.
	 */
	static int freePort() throws Exception {
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}

	/** The receive thread has ended and the port can be bound again. */
	static void released(int port) throws Exception {
		// Polls for up to 5000 ms until no thread named after the stream class and port is alive;
		// the rebind then throws if the socket is still bound.
		waitFor("the receive thread's end", 5000,
				() -> !threadAlive(DatagramInputStream.class.getName() + " on Port " + port));
		new DatagramSocket(port).close();
	}

	@Test
	public void datagramsAreSplitIntoLines() throws Exception {
		int port = freePort();
		final Server server = new Server(), optional = new Server();
		DatagramInputStreamListener listener = new DatagramInputStreamListener(new DatagramInputStream(port), server);
		final Throwable[] uncaught = new Throwable[1];
		Thread thread = new Thread(listener);
		// Keeps any exception that ends the listener thread, so the test can assert after stop
		// that none occurred.
		thread.setUncaughtExceptionHandler((t, e) -> uncaught[0] = e);
		thread.start();
		DatagramSocket socket = new DatagramSocket();

		// "KI" has no line end, so it is joined to "LL" to give KILL. Then the empty line is
		// dropped, "  HÉLLO " is trimmed, the whitespace-only line is dropped, and "REST" stays
		// pending.
		send(socket, port, "KI");
		send(socket, port, "LL\r\n\r\n  HÉLLO \n   \nREST");
		waitFor("two lines", 5000, () -> server.lines.size() == 2);
		assertEquals("KILL", server.lines.get(0));
		assertEquals("HÉLLO", server.lines.get(1));

		listener.setOptionnelServer(optional);
		// The lone "\r" ends the pending REST, which now goes to the optional server instead of
		// the main one.
		send(socket, port, "\r");
		waitFor("the optional server's line", 5000, () -> optional.lines.size() == 1);
		assertEquals("REST", optional.lines.get(0));

		// A disposed optional server is passed over, so BACK reaches the main server again.
		optional.disposed = true;
		send(socket, port, "BACK\n");
		waitFor("the main server's line", 5000, () -> server.lines.size() == 3);
		assertEquals("BACK", server.lines.get(2));
		listener.stop();
		thread.join(5000);
		assertNull(uncaught[0]);
		released(port);
	}

	@Test
	public void streamReadsBytesAndCloses() throws Exception {
		int port = freePort();
		DatagramInputStream in = new DatagramInputStream(port);
		// With nothing received yet, read returns -1 at once instead of blocking.
		assertEquals(-1, in.read());
		DatagramSocket socket = new DatagramSocket();
		send(socket, port, "éAB");
		waitFor("three bytes", 5000, () -> in.available() == 3);
		// read gives the byte as an unsigned value, 0xE9 rather than -23.
		assertEquals(0xE9, in.read());
		byte[] b = new byte[4];
		// Only the two bytes left are copied, into b[1] and b[2]. The offset leaves b[0] at zero,
		// and b[3] also stays zero because no third byte remains.
		assertEquals(2, in.read(b, 1, 3));
		assertArrayEquals(new byte[] { 0, 'A', 'B', 0 }, b);
		// Closing ends the receive thread and frees the port, which released then checks.
		in.close();
		released(port);
	}
}
