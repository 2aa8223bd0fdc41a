/*
 * Marker type with no members, requiring only Java serializability.
 */
package com.zallador.plm.sd.security;

import java.io.Serializable;

public interface SecurityToken extends Serializable {
}
