/*
 * Reads, writes and removes string values keyed by CLEF in the PARAMS table, over a connection the
 * caller supplies. writeParam replaces a value by deleting every row for the key and then
 * inserting one. readParam returns the first matching row's value, or null when no row matches or
 * any error occurs.
 */
package lu.veltelio.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Params {
	
	public static final String KEY_EHEALTH_DELEGUE  = "EHEALTH_DELEGUE";	
	public static final String KEY_EHEALTH_LOOPINDEX  = "EHEALTH_LOOPINDEX";
	public static final String KEY_EHEALTH_APB  = "EHEALTH_APEBE";	

	public static String readParam(String clef, Connection connexion) {
		try {
			String value = null;
			String sqltmp = "select VALEUR from PARAMS where CLEF = ? ";		//$NON-NLS-1$
			PreparedStatement ps = connexion.prepareStatement(sqltmp);
			ps.setString(1, clef);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				value = rs.getString("VALEUR");
			}
			rs.close();
			ps.close();
			return value;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Falls back to defaut when the read gives null, and with createIfNotExist also stores defaut.
	 * A stored null value or a failed read both count as missing, so either one triggers the
	 * default and the write.
	 */
	public static String readParam(String clef, Connection connexion, String defaut, boolean createIfNotExist) {
		String ret = null;
		try {
			ret = Params.readParam(clef, connexion);
			if (ret == null) {
				ret = defaut;
				if (createIfNotExist)
					Params.writeParam(clef, ret, connexion);
			}
		} catch (Exception e) {
			ret = defaut;
			e.printStackTrace();
		}
		return ret;
	}
	
	public static void removeParam(String clef, Connection connexion) {			
		String sqltmp = "delete from PARAMS where CLEF = ? ";		//$NON-NLS-1$
		try {
			// With autocommit the delete takes effect at once, without a commit from the caller.
			connexion.setAutoCommit(true);
			PreparedStatement ps = connexion.prepareStatement(sqltmp);
			ps.setString(1, clef);
			ps.execute();
			ps.close();
		} catch (Exception ex) {
		}
	}
	
	

	public static void writeParam(String clef, String value, Connection connexion) {
		try {
			// With autocommit each statement commits on its own, so the delete and the insert are
			// two separate transactions.
			connexion.setAutoCommit(true);
			PreparedStatement ps = connexion.prepareStatement("delete from PARAMS where CLEF = ?");
			ps.setString(1, clef);
			ps.execute();
			ps.close();

			ps = connexion.prepareStatement("insert into PARAMS (CLEF, VALEUR) values (?, ?) ");		//$NON-NLS-1$
			ps.setString(1, clef);
			ps.setString(2, value);
			ps.execute();
			ps.close();

		} catch (SQLException ex) {
		} catch (ArrayIndexOutOfBoundsException ai) {
		}


	}	
}
