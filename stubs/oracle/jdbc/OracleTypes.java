/*
 * Stand-in for the Oracle JDBC driver's type codes, for the tests and runs here, where the
 * database is the PostgreSQL stand-in (see OracleDataSource beside it). Not part of the library.
 */
package oracle.jdbc;

import java.sql.Types;

/**
 * CURSOR here differs from the real driver's cursor code.
 */
public class OracleTypes {

	/** A cursor out parameter, which pgjdbc hands back from getObject as a ResultSet */
	public static final int CURSOR = Types.REF_CURSOR;
}
