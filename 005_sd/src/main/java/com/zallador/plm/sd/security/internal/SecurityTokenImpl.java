package com.zallador.plm.sd.security.internal;

import com.zallador.plm.sd.security.SecurityToken;

/**
 * Internal implementation of a SecurityToken.
 */
public class SecurityTokenImpl implements SecurityToken {

  /**
   * Serial version id.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Set by updateAuthStore to the size of the thread map; -1 means not yet recorded.
   */
  public int _dbg_index = -1;

}
