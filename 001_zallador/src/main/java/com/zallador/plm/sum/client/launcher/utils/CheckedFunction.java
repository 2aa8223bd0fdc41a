package com.zallador.plm.sum.client.launcher.utils;

/**
 * CheckedFunction is a functional interface (as
 * {@link java.util.function.Function}) that accepts two parameters and yields a
 * result. However, in contrary to {@link java.util.function.Function}, this
 * function can throw an exception of type E.
 *
 * @param <T>
 *            the type of the first argument to the function
 * @param <U>
 *            the type of the second argument to the function
 * @param <R>
 *            the type of the result of the function
 * @param <E>
 *            the type of the checked exception thrown by the function
 */
@FunctionalInterface
public interface CheckedFunction<T, U, R, E extends Exception> {
	/**
	 * Applies this function to the given arguments.
	 *
	 * @param t the function first argument
	 * @param u the function second argument
	 * @return the function result
	 */
	R apply(T t, U u) throws E;
}
