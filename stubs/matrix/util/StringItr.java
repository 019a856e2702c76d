// Stand-in for the host's iterator over a StringList: next() steps and says whether there was an
// element, obj() gives that element.
package matrix.util;

import java.util.Iterator;

public class StringItr {
	private final Iterator<String> items;
	private String current;

	public StringItr(StringList list) {
		items = list.iterator();
	}

	public boolean next() {
		if (!items.hasNext())
			return false;
		current = items.next();
		return true;
	}

	public String obj() {
		return current;
	}
}
