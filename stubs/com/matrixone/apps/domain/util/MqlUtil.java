// Stand-in for the host's query server: a small working replacement that computes every answer from
// the data that the Context read when it connected. It runs the command forms that
// VPLMJProductStatistics_mxJPO sends, and throws MatrixException for any other.
package com.matrixone.apps.domain.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MqlUtil {
	// The command's words, joined by tabs once each $i stands replaced by its argument
	private static final Pattern LIST_TENANT = Pattern.compile("list\ttenant\t([^\t]+)\tselect((?:\t[^\t]+)+)\ttcl");
	private static final Pattern COUNT_BUS = Pattern.compile(
			"evaluate\texpression\tcount true\ton\ttemp\tquery\tbus\t([^\t]+)\t([^\t]+)\t([^\t]+)(?:\twhere\t([^\t]+))?\tvault\t([^\t]+)");
	private static final Pattern COUNT_CONNECTION = Pattern.compile(
			"evaluate\texpression\tcount true\ton\tquery\tconnection\ttype\t([^\t]+)\twhere\t([^\t]+)\tvault\t([^\t]+)");

	public static String mqlCommand(Context context, String command) throws MatrixException {
		return mqlCommand(context, command, new String[0]);
	}

	public static String mqlCommand(Context context, String command, String[] args) throws MatrixException {
		StringJoiner words = new StringJoiner("\t");
		for (String word : command.split(" ")) {
			if (word.matches("\\$\\d+"))
				words.add(args[Integer.parseInt(word.substring(1)) - 1]);
			else if (!word.isEmpty())
				words.add(word);
		}
		String line = words.toString();
		List<String[]> records = context.records();
		Matcher m;
		if (line.equals("list\tvault"))
			return listVaults(context.getUser(), records);
		if ((m = LIST_TENANT.matcher(line)).matches())
			return listTenants(m.group(1), m.group(2).substring(1).split("\t"), records);
		if ((m = COUNT_BUS.matcher(line)).matches()) {
			Set<String> vaults = new HashSet<>(Arrays.asList(m.group(5).split(",")));
			Predicate<String[]> where = m.group(4) == null ? r -> true : new Where(m.group(4), records, false).parse();
			String type = m.group(1), name = m.group(2), revision = m.group(3);
			return String.valueOf(records.stream().filter(r -> r[0].equals("bus") && matches(type, r[1])
					&& matches(name, r[2]) && matches(revision, r[3]) && vaults.contains(r[4]) && where.test(r)).count());
		}
		if ((m = COUNT_CONNECTION.matcher(line)).matches()) {
			Set<String> vaults = new HashSet<>(Arrays.asList(m.group(3).split(",")));
			Predicate<String[]> where = new Where(m.group(2), records, true).parse();
			String type = m.group(1);
			// A connection lies in the vault of its from object
			return String.valueOf(records.stream().filter(r -> r[0].equals("connection") && r[1].equals(type)
					&& vaults.contains(bus(records, r[2], 4)) && where.test(r)).count());
		}
		throw new MatrixException("unsupported command: " + command + " " + Arrays.toString(args));
	}

	/** A user written name@@TENANT sees only that tenant's vaults; any other user sees them all. */
	private static String listVaults(String user, List<String[]> records) {
		int at = user.indexOf("@@");
		StringJoiner result = new StringJoiner("\n");
		for (String[] r : records) {
			if (r[0].equals("vault") && (at < 0 || (r.length > 2 && r[2].equals(user.substring(at + 2)))))
				result.add(r[1]);
		}
		return result.toString();
	}

	/** One line a tenant, of Tcl words: each field's name, then its value in braces. */
	private static String listTenants(String pattern, String[] fields, List<String[]> records) throws MatrixException {
		StringJoiner result = new StringJoiner("\n");
		for (String[] r : records) {
			if (!r[0].equals("tenant") || !matches(pattern, r[1]))
				continue;
			StringJoiner tenant = new StringJoiner(" ");
			for (String field : fields) {
				if (field.equals("name"))
					tenant.add("name {" + r[1] + "}");
				else if (field.equals("active"))
					tenant.add("active {" + r[2] + "}");
				else
					throw new MatrixException("unsupported tenant field: " + field);
			}
			result.add(tenant.toString());
		}
		return result.toString();
	}

	private static boolean matches(String pattern, String value) {
		return value.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
	}

	/** A word of the named object's record (1 for its type, 4 for its vault), or null when there is none. */
	private static String bus(List<String[]> records, String name, int word) {
		for (String[] r : records) {
			if (r[0].equals("bus") && r[2].equals(name))
				return r[word];
		}
		return null;
	}

	/** Whether a connection of this type has the named object at its end: 2 for from, 3 for to. */
	private static boolean connected(List<String[]> records, String type, int end, String name) {
		return records.stream().anyMatch(r -> r[0].equals("connection") && r[1].equals(type) && r[end].equals(name));
	}

	/** A where clause: NOT(...), &&, parentheses, from[T] and to[T] on objects, from.type==T on connections. */
	private static final class Where {
		private final String text;
		private final List<String[]> records;
		private final boolean onConnection;
		private int at;

		Where(String text, List<String[]> records, boolean onConnection) {
			this.text = text;
			this.records = records;
			this.onConnection = onConnection;
		}

		Predicate<String[]> parse() throws MatrixException {
			Predicate<String[]> condition = and();
			eat(""); // steps over trailing whitespace
			if (at < text.length())
				throw unexpected();
			return condition;
		}

		private Predicate<String[]> and() throws MatrixException {
			Predicate<String[]> condition = term();
			while (eat("&&"))
				condition = condition.and(term());
			return condition;
		}

		private Predicate<String[]> term() throws MatrixException {
			if (eat("NOT("))
				return group().negate();
			if (eat("("))
				return group();
			if (onConnection && eat("from.type==")) {
				String type = name();
				return r -> type.equals(bus(records, r[2], 1));
			}
			int end = !onConnection && eat("from[") ? 2 : !onConnection && eat("to[") ? 3 : 0;
			if (end == 0)
				throw unexpected();
			String type = name();
			if (!eat("]"))
				throw unexpected();
			return r -> connected(records, type, end, r[2]);
		}

		private Predicate<String[]> group() throws MatrixException {
			Predicate<String[]> condition = and();
			if (!eat(")"))
				throw unexpected();
			return condition;
		}

		private boolean eat(String word) {
			while (at < text.length() && Character.isWhitespace(text.charAt(at)))
				at++;
			if (!text.startsWith(word, at))
				return false;
			at += word.length();
			return true;
		}

		private String name() throws MatrixException {
			int start = at;
			while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || text.charAt(at) == '_'))
				at++;
			if (at == start)
				throw unexpected();
			return text.substring(start, at);
		}

		private MatrixException unexpected() {
			return new MatrixException("unsupported expression at " + at + ": " + text);
		}
	}
}
