/*
 * Stand-in for the Oracle JDBC driver's data source, for the tests and runs here, where no Oracle
 * server can be had: it hands each connection on to PostgreSQL through pgjdbc, where
 * stubs/central-db.sql plays the pkg_read_param package. Not part of the library.
 */
package oracle.jdbc.pool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Types;

import org.postgresql.ds.PGSimpleDataSource;

public class OracleDataSource {

	private final PGSimpleDataSource postgres = new PGSimpleDataSource();

	public OracleDataSource() throws SQLException {
	}

	/**
	 * pgjdbc gets this URL, so it must be a PostgreSQL one, unlike the real driver's Oracle URL.
	 */
	public void setURL(String url) {
		postgres.setURL(url);
	}

	public void setUser(String user) {
		postgres.setUser(user);
	}

	public void setPassword(String password) {
		postgres.setPassword(password);
	}

	/**
	 * Auto-commit is off: a refcursor lives only inside a transaction, and the callers end each
	 * call with a rollback.
	 */
	public Connection getConnection() throws SQLException {
		final Connection connection = postgres.getConnection();
		connection.setAutoCommit(false);
		return proxy(Connection.class, (proxy, method, args) -> {
			Object result = invoke(connection, method, args);
			return result instanceof CallableStatement ? call((CallableStatement) result) : result;
		});
	}

	/**
	 * Oracle's driver runs a "{ ? = call ... }" through executeQuery, where pgjdbc's refuses a
	 * statement that returns no rows, so it runs as execute(). The callers were compiled against
	 * the real driver, whose cursor type code is not one of java.sql.Types: pgjdbc gets REF_CURSOR
	 * in its place.
	 */
	private static CallableStatement call(final CallableStatement statement) {
		return proxy(CallableStatement.class, (proxy, method, args) -> {
			if (method.getName().equals("executeQuery") && args == null) {
				statement.execute();
				return statement.getResultSet();
			}
			// Every code outside java.sql.Types becomes REF_CURSOR, not only the cursor code.
			if (method.getName().equals("registerOutParameter") && args.length == 2 && !isJdbcType((Integer) args[1])) {
				args[1] = Types.REF_CURSOR;
			}
			return invoke(statement, method, args);
		});
	}

	private static boolean isJdbcType(int type) {
		try {
			JDBCType.valueOf(type);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(OracleDataSource.class.getClassLoader(), new Class<?>[] { type }, handler);
	}
}
