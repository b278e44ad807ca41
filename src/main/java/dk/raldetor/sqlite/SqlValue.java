/*
 * Pairs a cell's text value with a ValueType tag. toString prints both and shows "null" for any
 * field that was never set.
 */
package dk.raldetor.sqlite;

public class SqlValue {
	public enum ValueType {NULL, INTEGER, REAL, TEXT, BLOB, UNRESOLVED};
	private String value;
	private ValueType type;

	@Override
	public String toString() {
		return ("Type = " + type + " Data = " + value);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

}
