/**
 * Holds one static helper that reports whether a string is blank by the rule noted inside it.
 */
public final class Validator {
	
	
	protected static final boolean isBlank(final String string) {
		
		boolean blank = false;
		// Null, the literal "null" and whitespace-only strings count as blank
		if (string == null || "null".equalsIgnoreCase(string) || string.trim().length() == 0)
		blank = true;

		return blank;
	}

}
