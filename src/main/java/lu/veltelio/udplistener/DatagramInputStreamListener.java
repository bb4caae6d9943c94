package lu.veltelio.udplistener;

import java.io.IOException;

/**
 * Hört nach eingehenden Datagrammen und meldet diese einem IDatagramServer.
 */
public class DatagramInputStreamListener implements Runnable {

	private DatagramInputStream _dis;
	private IDatagramServer _server;
	private IDatagramServer _optionServer;
	private volatile boolean _stop;
	private StringBuffer _buffer;

	public DatagramInputStreamListener(DatagramInputStream dis,IDatagramServer server) {
		_server = server;
		_dis = dis;
		_optionServer=null;
		_buffer=new StringBuffer();
	}
	
	/**
	 * Sendet eventuell auf einen optionellen DatagramServer
	 */
	public void setOptionnelServer(IDatagramServer optionalServer){
		_optionServer=optionalServer;
	} 

	public void setDatagramServer(IDatagramServer server) {
		_server = server;
	}

	public void stop() {
		_stop = true;
	}

	/**
	 * Polls the stream every 20 ms. Any read error ends the loop, and the stream is then closed
	 * and disposed.
	 */
	public void run() {
		_stop = false;
		do {
			try {
				Thread.sleep(20);
			} catch (InterruptedException ie) {
			}
			try {
				if (_dis.available() > 0) {
					// The array is sized from available at that moment. Only the rc bytes actually
					// read are passed on.
					byte[] buffer = new byte[_dis.available()];
					int rc = _dis.read(buffer);
					setMessage(buffer, rc);
				}
			} catch (Exception e) {
				e.printStackTrace();
				_stop = true;
			}

		} while (_stop == false);
		try {
			_dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		_dis.dispose();
	}

	private synchronized void notifyMessage(String msg) {
		// While the optional server is set and not disposed, it gets every message in place of the
		// main server, never both.
		if (_optionServer!=null && _optionServer.isDisposed()==false) {
			_optionServer.notifyMessage(msg, this);
		} else {
			if (_server != null && _server.isDisposed() == false) {
				_server.notifyMessage(msg, this);
			}
		}
	}
	
	/**
	 * CR or LF ends a line. The text is trimmed and empty lines are dropped, such as the gap
	 * inside CRLF. An unfinished line stays in _buffer across datagrams. Each byte, 0 to 255, is
	 * one char.
	 */
	private synchronized void setMessage(byte[] b, int len) {
		for (int i=0; i < len; i++) {
			if (b[i]==13 || b[i]==10) {
				String s = _buffer.toString().trim();
				if (s.length() > 0) {
					notifyMessage(s);
				}
				_buffer = new StringBuffer();
			} else {
				_buffer.append((char) (b[i] & 0xFF));
			}
		}
	}

}
