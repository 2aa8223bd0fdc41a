package com.zallador.plm.sd.common.api;

/**
 * A function which is capable of throwing checked exceptions to callers.
 */
@FunctionalInterface
public interface FunctionThrow<T, R, E extends Exception> {

  /**
   * Applies the function; checked exceptions are passed to the caller.
   * @param t - the input
   * @return the result
   * @throws E
   */
  R apply(T t) throws E;

}
