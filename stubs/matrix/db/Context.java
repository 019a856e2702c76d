// Stand-in for the host's connection. connect() reads the stand-in's data, one record a line, from
// the file named by the system property "mql.data" (see stubs/sample-data.txt).
package matrix.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

public class Context {
	private String user = "";
	private List<String[]> records;

	public Context(String host) {
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void connect() throws MatrixException {
		String path = System.getProperty("mql.data");
		if (path == null)
			throw new MatrixException("no data: set the system property mql.data");
		try {
			records = new ArrayList<>();
			for (String line : Files.readAllLines(Paths.get(path))) {
				if (!line.isBlank() && !line.startsWith("#"))
					records.add(line.trim().split("\\s+"));
			}
		} catch (IOException e) {
			throw new MatrixException("cannot read " + path + ": " + e);
		}
	}

	public void shutdown() {
		records = null;
	}

	/** The data's records, each split into words: tenant, vault, bus and connection. */
	public List<String[]> records() throws MatrixException {
		if (records == null)
			throw new MatrixException("not connected");
		return records;
	}
}
