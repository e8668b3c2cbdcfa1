package bank;

import unnamed.NameList;
import unnamed.ProcessingException;

/**
 * Expands "{name}" placeholders in a template through one look-up, getValue, that each subclass
 * answers from its own source.
 */
public abstract class Resolver {

	/**
	 * The value of one name, or defaultValue when this resolver has none.
	 */
	public abstract String getValue(String name, boolean rawValue, String defaultValue);

	public void setValue(String name, String value) {
	}

	public NameList toRecord(String name) throws ProcessingException {
		return null;
	}

	/**
	 * Replaces each "{name}" by getValue(name); an unknown name becomes "". Text outside braces,
	 * and an unclosed brace, stay as they are.
	 */
	public final String expand(String template, boolean rawValue) {
		if (template == null) return null;
		StringBuffer result = new StringBuffer();
		int pos = 0, open;
		while ((open = template.indexOf('{', pos)) >= 0) {
			int close = template.indexOf('}', open);
			if (close < 0) break;
			result.append(template.substring(pos, open));
			String value = getValue(template.substring(open + 1, close), rawValue, "");
			if (value != null) result.append(value);
			pos = close + 1;
		}
		result.append(template.substring(pos));
		return result.toString();
	}
}
