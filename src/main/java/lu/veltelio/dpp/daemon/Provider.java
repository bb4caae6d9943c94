/*
 * Opens and holds two Firebird JDBC connections, officine and tarif, and passes settings through
 * from the master. The constructor loads the account and host from properties, connects to
 * officine, then to tarif, then reads the pharmacy APB number, which needs officine to be open.
 * Each connection is first tried directly on the configured host. Only if that leaves the field
 * null are broadcast connector threads started across the local domain; they report back through
 * setBroadCastConnection, which shares the connection fields and the broadCasts counter with the
 * waiting loops. The getters reopen a missing or closed connection on demand.
 */
package lu.veltelio.dpp.daemon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import lu.veltelio.jdbc.BroadCastConnector;
import lu.veltelio.jdbc.IBroadCastSender;

public class Provider implements IProvider, IBroadCastSender {

    /**
     * Set by a direct connect or by the first broadcast report, and polled by the waiting loop
     * while connector threads write it.
     */
    private Connection officineConnection;
    private Connection tarifConnection;
    /**
     * Counts broadcast reports, with or without a connection, and is reset before each wait loop.
     */
    private int broadCasts;
    private IMaster master;
    private String dbMessage;
    private String dbIp;
    private String dbUser;
    private String dbPassword;
    private Integer apb;

    public Provider( IMaster master ) throws ClassNotFoundException, SQLException, FileNotFoundException, IOException {
	// Optional file loaded after the classpath resource, so any key it defines replaces the
	// earlier value.
	File properties = new File( "/veltelio/workspace/windows/org.veltelio.core.Kernel.properties" );
	Properties prop = new Properties();
	// The database account comes from database.properties; the properties file may name another.
	InputStream account = Provider.class.getResourceAsStream( "/database.properties" );
	prop.load( account );
	account.close();
	if ( properties.exists() ) {
	    InputStream in = new FileInputStream( properties );
	    prop.load( in );
	    in.close();
	}
	// DBIP may be absent, in which case the connect methods use 127.0.0.1.
	dbIp = prop.getProperty( "DBIP" );
	dbUser = prop.getProperty( "DBUSER" );
	dbPassword = prop.getProperty( "DBPASSWORD" );
	System.out.println( dbIp );
	officineConnection = null;
	tarifConnection = null;
	dbMessage = "No database connection";
	this.master = master;
	// The order matters: apb() queries officineConnection, so officine must be connected before it
	// runs.
	connectOfficine( dbIp );
	connectTarif( dbIp );
	apb();
    }

    private void apb() throws SQLException {
	Statement statement = officineConnection.createStatement();
	String query = "select NUMERO_APB from PHARMACIE where PHARMACIE_ID = 1";
	ResultSet resultSet = statement.executeQuery( query );
	// Expects a PHARMACIE row with id 1; its NUMERO_APB must parse as an integer, or new Integer
	// throws NumberFormatException.
	resultSet.next();
	apb = new Integer( resultSet.getString( "NUMERO_APB" ) );
	resultSet.close();
	statement.close();
    }

    private void connectOfficine( String dbip ) throws ClassNotFoundException, SQLException, UnknownHostException {
	connectOfficineLocalHost( dbip );
	// Broadcasting runs only when the direct attempt leaves the field null; an SQLException from
	// that attempt propagates to the caller instead.
	if ( officineConnection == null ) {
	    InetAddress localHost = InetAddress.getLocalHost();
	    Vector<String> ips = BroadCastConnector.domain( localHost );
	    Iterator<String> iterator = ips.iterator();
	    while ( iterator.hasNext() ) {
		String ip = iterator.next();
		// Each connector runs on its own thread and reports to setBroadCastConnection under the
		// database name officine.
		BroadCastConnector connector = new BroadCastConnector( ip, this, "officine", dbUser, dbPassword );
		Thread thread = new Thread( connector, "BroadCastConnector_" + ip );
		thread.start();
	    }
	    // The loop polls every 10 ms and ends only once a connection is set and at least 256
	    // reports have been counted, so it keeps waiting for as long as either condition is unmet.
	    broadCasts = 0;
	    // Wait for the broadcast connectors to report back
	    do {
		try {
		    Thread.sleep( 10 );
		} catch ( InterruptedException e ) {
		}
	    } while ( officineConnection == null || broadCasts < 256 );
	}
    }

    private void connectTarif( String dbip ) throws ClassNotFoundException, SQLException, UnknownHostException {
	connectTarifLocalHost( dbip );
	if ( tarifConnection == null ) {
	    InetAddress localHost = InetAddress.getLocalHost();
	    Vector<String> ips = BroadCastConnector.domain( localHost );
	    Iterator<String> iterator = ips.iterator();
	    while ( iterator.hasNext() ) {
		String ip = iterator.next();
		BroadCastConnector connector = new BroadCastConnector( ip, this, "tarif", dbUser, dbPassword );
		Thread thread = new Thread( connector, "BroadCastConnector_" + ip );
		thread.start();
	    }
	    // Same wait as for officine, but it checks tarifConnection; the shared counter is reset
	    // here too.
	    broadCasts = 0;
	    // Wait for the broadcast connectors to report back
	    do {
		try {
		    Thread.sleep( 10 );
		} catch ( InterruptedException e ) {
		}
	    } while ( tarifConnection == null || broadCasts < 256 );
	}
    }

    public Connection getOfficineConnexion() {
	// A null connection triggers a fresh connect attempt, and any failure is written to the
	// master's log stream instead of being thrown.
	if ( officineConnection == null )
	    try {
		connectOfficine( dbIp );
	    } catch ( Exception e1 ) {
		e1.printStackTrace( this.getLogParent().getLogStream() );
	    }
	try {
	    // A closed connection is reopened the same way. If the field is still null here, isClosed
	    // throws and the outer catch logs it, so callers can receive null.
	    if ( officineConnection.isClosed() )
		try {
		    connectOfficine( dbIp );
		} catch ( Exception e1 ) {
		    e1.printStackTrace( this.getLogParent().getLogStream() );
		}
	} catch ( Exception e ) {
	    e.printStackTrace( this.getLogParent().getLogStream() );
	}
	return officineConnection;
    }

    public Connection getTarifConnexion() {
	if ( tarifConnection == null )
	    try {
		connectTarif( dbIp );
	    } catch ( Exception e1 ) {
		e1.printStackTrace( this.getLogParent().getLogStream() );
	    }
	try {
	    if ( tarifConnection.isClosed() )
		try {
		    connectTarif( dbIp );
		} catch ( Exception e1 ) {
		    e1.printStackTrace( this.getLogParent().getLogStream() );
		}
	} catch ( Exception e ) {
	    e.printStackTrace( this.getLogParent().getLogStream() );
	}
	return tarifConnection;
    }

    /**
     * The delay comes from the master's loop setting.
     */
    public long getSleepInMillis() {
	return master.getLoopDelay();
    }

    private Connection connectOfficineLocalHost( String dbip ) throws ClassNotFoundException, SQLException {
	Class.forName( "org.firebirdsql.jdbc.FBDriver" );
	// With no configured host, the database is looked for on the local machine.
	if ( dbip == null )
	    dbip = "127.0.0.1";
	officineConnection = DriverManager.getConnection( "jdbc:firebirdsql://" + dbip + "/officine", dbUser,
		dbPassword );
	dbMessage = "Database found on localhost";
	return officineConnection;
    }

    private Connection connectTarifLocalHost( String dbip ) throws ClassNotFoundException, SQLException {
	Class.forName( "org.firebirdsql.jdbc.FBDriver" );
	if ( dbip == null )
	    dbip = "127.0.0.1";
	tarifConnection = DriverManager.getConnection( "jdbc:firebirdsql://" + dbip + "/tarif", dbUser, dbPassword );
	dbMessage = "Database found on localhost";
	return tarifConnection;
    }

    public void setBroadCastConnection( Connection connection, String ip, String db ) {
	// Every report counts toward the wait loop's total, including ones with no connection, which
	// stop here.
	broadCasts++;
	if ( connection == null )
	    return;
	if ( db.equals( "officine" ) ) {
	    // Only the first connection per database is kept; later ones for the same name are closed,
	    // and errors from closing them are ignored.
	    if ( officineConnection != null ) {
		try {
		    connection.close();
		} catch ( SQLException exception ) {
		}
		return;
	    }
	    dbMessage = "Database officine found by broadcasting on " + ip;
	    officineConnection = connection;
	}
	// A database name other than officine or tarif is counted but otherwise ignored.
	if ( db.equals( "tarif" ) ) {
	    if ( tarifConnection != null ) {
		try {
		    connection.close();
		} catch ( SQLException exception ) {
		}
		return;
	    }
	    dbMessage = "Database tarif found by broadcasting on " + ip;
	    tarifConnection = connection;
	}
    }

    public String getDbMessage() {
	return dbMessage;
    }

    public String getPharmacyId() {
	return master.getPharmacyId();
    }

    public String getDomain() {
	return master.getDomain();
    }

    public ICherche getLogParent() {
	return master.getLogParent();
    }

    /**
     * Returns the APB number read once in the constructor.
     */
    public Integer getVeritableNumeroApb() {
	return apb;
    }
}
