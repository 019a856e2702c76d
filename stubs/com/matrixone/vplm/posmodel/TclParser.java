// Stand-in for the host's reader of Tcl output: each line is a list of Tcl words, field name then
// value, a value with spaces standing in braces.
package com.matrixone.vplm.posmodel;

import java.util.HashMap;
import java.util.Map;

import com.matrixone.apps.domain.util.MapList;

import matrix.util.MatrixException;

public class TclParser {
	public static MapList parse(String text) throws MatrixException {
		MapList result = new MapList();
		for (String line : text.split("\r?\n")) {
			Map<String, String> fields = new HashMap<>();
			String field = null;
			int at = 0;
			while (at < line.length()) {
				if (Character.isWhitespace(line.charAt(at))) {
					at++;
					continue;
				}
				int end;
				String word;
				if (line.charAt(at) == '{') {
					end = line.indexOf('}', at);
					if (end < 0)
						throw new MatrixException("unclosed brace in: " + line);
					word = line.substring(at + 1, end++);
				} else {
					end = at;
					while (end < line.length() && !Character.isWhitespace(line.charAt(end)))
						end++;
					word = line.substring(at, end);
				}
				at = end;
				if (field == null) {
					field = word;
				} else {
					fields.put(field, word);
					field = null;
				}
			}
			if (field != null)
				throw new MatrixException("field without a value in: " + line);
			if (!fields.isEmpty())
				result.add(fields);
		}
		return result;
	}
}
