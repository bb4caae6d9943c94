/*
 * Callback that receives found addresses, plus the log stream that probes write failures to.
 */
package lu.veltelio.dpp.daemon;

import java.io.PrintStream;

public interface ICherche {

	public void etIlTrouve(String ipPharmacie);

	public PrintStream getLogStream();

	public void setErrorLevel(int newLevel);

}
