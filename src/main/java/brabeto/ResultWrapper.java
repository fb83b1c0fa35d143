/*
 * Pairs a query result with a long; RestructurePane's paging loops pass each wrapper back into the
 * next query.
 */
package brabeto;

public class ResultWrapper<T> {
	public final long last;
	public final T obj;

	public ResultWrapper(long last, T obj) {
		this.last = last; this.obj = obj;
	}
}
