package lu.veltelio.udplistener;

/**
 * Stellt eine Schnittstelle bereit, bei der eingehende Datagrammen gemeldet
 * werden
 * 
 */
public interface IDatagramServer {

	/**
	 * Wird gerufen, wenn eine Nachrichtenzeile empfangen wurde.
	 * 
	 * @param msg
	 *            enthält die empfangene Nachricht
	 * @param streamlistener
	 *            enthält die Referenz auf den Listener, der diesen
	 *            Nachrichten-Eingang bearbeitet
	 */
	public void notifyMessage(String msg, DatagramInputStreamListener streamlistener);

	/**
	 * Checked before every notification. A disposed server receives no further messages.
	 */
	public boolean isDisposed();
}
