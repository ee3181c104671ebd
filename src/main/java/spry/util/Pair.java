package spry.util;

/**
 * Two values kept together; both are public fields.
 */
public class Pair<A, B> {
	/**
	 * The fields can change after construction. There is no equals or hashCode, so pairs compare
	 * by identity.
	 */
	public A first;
	public B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
