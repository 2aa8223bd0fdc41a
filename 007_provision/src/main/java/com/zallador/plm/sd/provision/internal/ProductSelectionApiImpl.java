/*
 * Pairs a product with two flags: whether it is local and whether it is selected. Only the
 * selected flag can change after construction, and the product is checked with Utils.notNull.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.provision.api.ProductSelection;
import com.zallador.plm.sd.repository.units.Product;

public class ProductSelectionApiImpl implements ProductSelection {
	
	 protected Product m_product;
     private boolean m_isSelected;
     private boolean m_isLocal;
     
	 public ProductSelectionApiImpl(Product product, boolean isLocal, boolean isSelected) {
		 Utils.notNull (product, "Product can't be null");
		 m_product = product;
	     m_isLocal= isLocal;
	     m_isSelected = isSelected;
	   }

	 @Override
	 public Product getProduct() {
		 return m_product;
	 }

	 @Override
	 public boolean isLocal() {
		 return m_isLocal;
	 }

	 @Override
	 public boolean isSelected() {
	     return m_isSelected;
	 }

	 public void setSelected(boolean isSelected) {
	     m_isSelected = isSelected;
	 }

	 @Override
	 public String toString() {
	     return "[product=" + m_product.toString() + ", isLocal=" + this.isLocal() + ", isSelected=" + this.isSelected() + "]";
	 }

	@Override
	public int compareTo(ProductSelection product) {
		// Ordering comes only from the products, so two selections of equal products compare as
		// equal whatever their flags.
		return this.getProduct().compareTo(product.getProduct());
	}
	 
}
