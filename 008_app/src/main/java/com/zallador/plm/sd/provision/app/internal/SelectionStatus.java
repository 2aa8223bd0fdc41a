/*
 * An Eclipse Status that also carries a selection result of type T. It holds two values of type V,
 * one for missing products and one for installed products, which are set and read independently
 * after construction.
 */
package com.zallador.plm.sd.provision.app.internal;

import org.eclipse.core.runtime.Status;

public class SelectionStatus<T, V> extends Status
{
    private T data;
    /**
     * Backs setMissingProducts and getMissingProducts.
     */
    private V failedData;
    private V installed;

    public SelectionStatus(final int severity, final String pluginId, final String message) {
        super(severity, pluginId, message);
    }

    /**
     * The code is applied through setCode after the three-argument super constructor.
     */
    public SelectionStatus(final int severity, final String pluginId, final int code, final String message) {
        super(severity, pluginId, message);
        super.setCode(code);
    }

    public void setData(final T data)
    {
        this.data = data;
    }

    public void setMissingProducts(final V data)
    {
        this.failedData = data;
    }

    public T getData()
    {
        return data;
    }
    
    public V getMissingProducts()
    {
        return failedData;
    }

    public void setInstalledProducts(final V data)
    {
        this.installed = data;
    }
    
    public V getInstalledProducts()
    {
        return installed;
    }
}
