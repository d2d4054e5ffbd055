/*
 * Stand-in for the JDBC-ODBC bridge older Java runtimes shipped: it hands each
 * jdbc:odbc:<rest> connection on to the driver that serves jdbc:<rest>
 * (jdbc:odbc:h2:mem:x goes to H2).
 */
package sun.jdbc.odbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver
{
	private static final String kPrefix = "jdbc:odbc:";

	static
	{
		try
		{
			DriverManager.registerDriver(new JdbcOdbcDriver());
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e.toString());
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(kPrefix);
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		// Unlike the real bridge, which opened ODBC data sources natively, this throws
		// SQLException unless some registered driver accepts the rewritten URL.
		return DriverManager.getConnection("jdbc:" + url.substring(kPrefix.length()), info);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
