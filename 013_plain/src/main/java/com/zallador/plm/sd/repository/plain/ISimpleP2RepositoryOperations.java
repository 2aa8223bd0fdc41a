/*
 * Declares a factory that returns an ISimpleP2Repository for a given location.
 */
package com.zallador.plm.sd.repository.plain;

import java.net.URI;

public interface ISimpleP2RepositoryOperations {
	
	ISimpleP2Repository getSimpleP2Repository( URI location);
}
