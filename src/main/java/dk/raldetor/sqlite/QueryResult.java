/*
 * Plain holder for column names and a two-dimensional array of string rows. Only columns has a
 * setter.
 */
package dk.raldetor.sqlite;

public class QueryResult {
	public String[] columns;
	public String[][] rows;

	public String[] getColumns() {
		return columns;
	}

	public void setColumns(String[] columns) {
		this.columns = columns;
	}

	public String[][] getRows() {
		return rows;
	}

}
