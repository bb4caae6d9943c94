package lu.veltelio.udplistener;

import static lu.veltelio.dpp.daemon.Fixture.waitFor;
import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * Datagrams become trimmed lines, whatever their cut, for the main server or the optional one.
 */
public class ListenerTest {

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

	@Test
	public void datagramsAreSplitIntoLines() throws Exception {
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		final Server server = new Server(), optional = new Server();
		DatagramInputStreamListener listener = new DatagramInputStreamListener(new DatagramInputStream(port), server);
		new Thread(listener).start();
		DatagramSocket socket = new DatagramSocket();

		send(socket, port, "KI");
		send(socket, port, "LL\r\n\r\n  HELLO \n   \nREST");
		waitFor("two lines", 5000, () -> server.lines.size() == 2);
		assertEquals("KILL", server.lines.get(0));
		assertEquals("HELLO", server.lines.get(1));

		listener.setOptionnelServer(optional);
		send(socket, port, "\r");
		waitFor("the optional server's line", 5000, () -> optional.lines.size() == 1);
		assertEquals("REST", optional.lines.get(0));

		optional.disposed = true;
		send(socket, port, "BACK\n");
		waitFor("the main server's line", 5000, () -> server.lines.size() == 3);
		assertEquals("BACK", server.lines.get(2));
		listener.stop();
	}
}
