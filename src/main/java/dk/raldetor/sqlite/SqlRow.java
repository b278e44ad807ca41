/*
 * Holds one row as an array of typed SqlValue cells.
 */
package dk.raldetor.sqlite;

public class SqlRow {
	private SqlValue[] cells;

	public void setCells(SqlValue[] cells) {
		this.cells = cells;
	}

	public SqlValue[] getCells() {
		return cells;
	}

}
