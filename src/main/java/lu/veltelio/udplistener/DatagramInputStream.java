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
	private volatile boolean _disposed = false;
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
		// Receive errors are printed and the loop goes on. It stops once _disposed is set and the
		// current receive has returned; closing the socket ends a pending receive.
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
				if (_disposed == false)
					e.printStackTrace();
			}
		} while (_disposed == false);
		try {
			_queue.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			_ds.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 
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
			// Closing the socket frees the port and ends the receive thread.
			_disposed = true;
			_queue.clear();
			_ds.close();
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
		// Never blocks either: -1 when the queue is empty, else the byte as 0 to 255.
		Byte b = _read();
		return b == null ? -1 : b.byteValue() & 0xFF;
	}

	public synchronized int _read(byte[] b, int offset, int length) throws IOException {
		try {
			int count = 0;
			// Never blocks. It returns the number of bytes copied to b from offset on, at most
			// length, and 0 when the queue is empty.
			while (_available() > 0 && length > 0) {
				length--;
				b[offset + count++] = _queue.poll().byteValue();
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
		return read(b, 0, b.length);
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
	 * Closing the socket ends the receive thread's pending receive; a second close does nothing.
	 */
	public void dispose() {
		_disposed = true;
		_ds.close();
	}

	public Integer getPort() {
		return new Integer(_port);
	}
}
