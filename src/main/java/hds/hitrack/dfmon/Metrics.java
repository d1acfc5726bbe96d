/*
 * Plain mutable pair of row and column numbers.
 */
package hds.hitrack.dfmon;

final class Metrics {
	public int row;
	public int col;

	Metrics(int row, int col) {
		this.row = row;
		this.col = col;
	}

}
