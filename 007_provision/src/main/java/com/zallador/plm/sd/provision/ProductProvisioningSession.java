/*
 * Declares an empty interface that stands for a product provisioning session.
 */
package com.zallador.plm.sd.provision;

public interface ProductProvisioningSession {
}
