/**
 * Class for storing key value in combobox items.
 */
public final class ComboItem {
	private String label;
	String key;

	protected ComboItem(String label, String key) {
		this.label = label;
		this.key = key;
	}

	@Override
	public final String toString() {
		return label;
	}

	@Override
	public final boolean equals(Object item) {
		// Equality looks only at key, so two items with different labels but the same key are
		// equal; hashCode below also uses only key.
		if (item instanceof ComboItem) {
			ComboItem newItem = (ComboItem) item;
			return newItem.key.equals(this.key);
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		int hash = 7;
		hash = 97 * hash + (this.key != null ? this.key.hashCode() : 0);
		return hash;
	}
}
