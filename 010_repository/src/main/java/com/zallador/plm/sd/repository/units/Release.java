/*
 * Declares an empty release type with no members, so implementing it adds no obligations.
 */
package com.zallador.plm.sd.repository.units;

public interface Release {
}
