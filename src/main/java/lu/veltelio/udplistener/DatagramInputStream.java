package lu.veltelio.udplistener;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Turns datagrams arriving on a port into one byte stream. A background thread queues each
 * received byte and reads take them in arrival order. Datagram boundaries are lost.
 */
public class DatagramInputStream extends InputStream implements Runnable {

	private DatagramSocket _ds;
	private Queue<Byte> _queue = new ConcurrentLinkedQueue<Byte>();
	private Thread _dsThread;
	private boolean _disposed = false;
	private int _port;

	public DatagramInputStream(int port) throws SocketException {
		_ds = new DatagramSocket(port);
		_port = port;
		// Receiving starts in the constructor, so bytes queue up before any reader attaches.
		_dsThread = new Thread(this, getClass().getName() + " on Port " + _port);
		_dsThread.start();
	}

	private synchronized void _push(byte b) {
		_queue.offer(new Byte(b));
	}

	@Override
	public void run() {
		// receive cuts off datagrams longer than 1024 bytes.
		byte[] buffer = new byte[1024]; 
		// Receive errors are printed and the loop goes on. It only stops once _disposed is set and
		// the current receive has returned.
		do {
			DatagramPacket datagram;
			try {
				datagram = new DatagramPacket(buffer, buffer.length);
				_ds.receive(datagram);
				// Only the first getLength bytes of the reused buffer belong to this datagram.
				byte[] b = datagram.getData();
				int len = datagram.getLength();
				for (int i = 0; i < len; i++) {
					_push(b[i]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while (_disposed == false);
		try {
			_queue.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			_ds.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		_ds = null;
		_queue = null;
	}

	private synchronized int _available() throws IOException {
		return _queue.size();
	}

	@Override
	public int available() throws IOException {
		return _available();
	}

	private synchronized void _close() throws IOException {
		try {
			// Der Socket wird nur getrennt, nicht geschlossen.
			_queue.clear();
			_ds.disconnect();
			_ds = null;
		} catch (Exception ex) {
			throw new IOException(ex.getClass().getName() + " : " + ex.getMessage());
		}
	}

	@Override
	public void close() throws IOException {
		_close();
	}

	/*
	 * Im DatagramInputStream wird kein Markieren und Zurückspulen auf eine
	 * Markierung unterstützt.
	 */
	@Override
	public boolean markSupported() {
		return false;
	}

	private synchronized Byte _read() {
		return _queue.poll();
	}

	@Override
	public int read() throws IOException {
		return _read().intValue();
	}

	public synchronized int _read(byte[] b, int offset, int length) throws IOException {
		try {
			int count = 0;
			while (_available() > 0 && offset > 0) {
				offset--;
				_queue.poll();
			}

			// Never blocks. It returns the number of bytes copied, at most length, and 0 when the
			// queue is empty.
			while (_available() > 0 && length > 0) {
				length--;
				b[count++] = _queue.poll().byteValue();
			}
			return count;
		} catch (Exception e) {
			throw new IOException(e.getClass().getName() + " : " + e.getMessage());
		}
	}

	@Override
	public int read(byte[] b, int offset, int length) throws IOException {
		return _read(b, offset, length);
	}

	@Override
	public int read(byte[] b) throws IOException {
		int offset = 0;
		int length = b.length;
		return read(b, offset, length);
	}

	/*
	 * Ohne Markierung gibt es nichts zurückzusetzen.
	 */
	@Override
	public void reset() throws IOException {
	}

	@Override
	public long skip(long n) throws IOException {
		throw new IOException("not implemented");
	}

	/**
	 * The receive thread sees the flag only after its pending receive returns.
	 */
	public void dispose() {
		_disposed = true;
		_ds.disconnect();
		_ds = null;
	}

	public Integer getPort() {
		return new Integer(_port);
	}
}
