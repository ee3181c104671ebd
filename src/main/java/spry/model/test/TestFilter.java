package spry.model.test;

/**
 * Chooses the tests a load keeps: true keeps the test with this number and name.
 */
@FunctionalInterface
public interface TestFilter {
	/**
	 * Returning false leaves the test out of the load.
	 */
	boolean accept(long num, String name);
}
