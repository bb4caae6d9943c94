/*
 * Runs DppDaemonFrame's main in a child JVM with this test's classpath and waits until UDP port
 * 966 is held. It then checks that a line other than KILL leaves the child running, while KILL
 * ends it with exit code 0. The child's output goes to target/KillTest-child.log.
 */
package lu.veltelio.dpp.daemon;

import static lu.veltelio.dpp.daemon.Fixture.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The program, run as its own process, ends with 0 on the UDP line KILL to port 966.
 */
public class KillTest {

	static void send(String line) throws Exception {
		DatagramSocket socket = new DatagramSocket();
		byte[] b = line.getBytes();
		socket.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 966));
		socket.close();
	}

	/**
	 * Counts the port as held whenever binding it here throws, whatever the cause.
	 */
	static boolean portHeld() {
		try {
			new DatagramSocket(966).close();
			return false;
		} catch (Exception e) {
			return true;
		}
	}

	@Test
	public void killLineStopsTheProgram() throws Exception {
		reset(connect("officine"), connect("tarif"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				DppDaemonFrame.class.getName()).redirectErrorStream(true)
				.redirectOutput(new File("target/KillTest-child.log")).start();
		try {
			waitFor("the UDP listener of the child", 30000, () -> portHeld());
			send("HELLO\n");
			// HELLO must be ignored, so the child is still running after two seconds.
			assertFalse(p.waitFor(2, TimeUnit.SECONDS));
			send("KILL\n");
			assertTrue(p.waitFor(15, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally {
			// Kills the child if KILL did not end it, so a failed run does not leave a process
			// holding port 966.
			p.destroyForcibly();
		}
	}
}
