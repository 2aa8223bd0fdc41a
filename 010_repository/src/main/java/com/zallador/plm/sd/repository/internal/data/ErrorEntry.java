/*
 * Message paired with a severity, ERROR (0) or WARN (1), and an optional Throwable, ordered so
 * that sorted lists put errors before warnings.
 */
package com.zallador.plm.sd.repository.internal.data;

/**
 * ErrorEntry.
 */
public class ErrorEntry implements Comparable<ErrorEntry> {
  public static final int ERROR = 0;
  public static final int WARN = 1;
  private String m_strError;
  private int m_iType;
  private Throwable m_throwable = null;

  public Throwable getThrowable() {
    return m_throwable;
  }

  public void setThrowable(Throwable throwable) {
    this.m_throwable = throwable;
  }

  public int getType() {
    return m_iType;
  }

  /**
   * setType.
   * @param iType iType
   */
  public void setType(int iType) {
    this.m_iType = iType;
  }

  public String getError() {
    return m_strError;
  }

  /**
   * setError.
   * @param strError strError
   */
  public void setError(String strError) {
    this.m_strError = strError;
  }

  /**
   * ErrorEntry.
   * @param strError strError
   * @param iType type
   */
  public ErrorEntry(String strError, int iType) {
    this.m_strError = strError;
    this.m_iType = iType;
  }

  /**
   * ErrorEntry.
   * @param strError error string
   * @param iType type
   * @param e throwable
   */
  public ErrorEntry(String strError, int iType, Throwable e) {
    this.m_strError = strError;
    this.m_iType = iType;
    this.m_throwable = e;
  }

  /**
   * Entries with a null message sort after all others. Otherwise the lower type comes first, and
   * equal types fall back to alphabetical message order. For example ("b", ERROR) precedes ("a",
   * WARN) because 0 < 1, while ("a", WARN) precedes ("b", WARN). The throwable is ignored, and
   * equals is not overridden, so a result of 0 does not make two entries equal.
   */
  @Override
  public int compareTo(ErrorEntry o) {
    if (this.m_strError == null && o.getError() == null) {
      return 0;
    }
    if (this.m_strError == null) {
      return 1;
    }
    if (o.getError() == null) {
      return -1;
    } else if (o.getType() == this.m_iType) {
      return this.m_strError.compareTo(o.getError());
    } else if (this.m_iType - o.getType() != 0) {
      return Integer.compare(this.m_iType, o.getType());
    }
    return this.m_iType - o.getType();
  }

  @Override
  public String toString() {
    return m_iType + " " + m_strError;
  }
}
