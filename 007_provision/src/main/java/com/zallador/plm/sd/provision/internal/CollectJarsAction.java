/*
 * Gathers the distinct jar names declared by the units of one product repository and assigns them
 * as the action's result. The repository's product units are read once, each unit's "jars"
 * property is split on commas, and names not yet present are appended in the order first seen.
 */
package com.zallador.plm.sd.provision.internal;

import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.provision.ProvisioningActionBase;
import com.zallador.plm.sd.repository.ProductRepository;
import com.wm.distman.install.ProvisioningException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;

public class CollectJarsAction extends ProvisioningActionBase {

  Collection<String> collector;
  ProductRepository repo;
  
  public CollectJarsAction(ProductRepository repo) {
    this(repo, null);
  }

  /**
   * When no collector is passed, a new ArrayList is used. A caller-supplied collection is filled
   * in place and is itself handed to assignResult, so names it already held stay in the result.
   */
  public CollectJarsAction(ProductRepository repo, Collection<String> collector) {
    Utils.notNull(repo, "repo");
    
    if (collector == null) {
      collector = new ArrayList<> ();
    }
    this.repo = repo;
    this.collector = collector;
  }

  @Override
  protected void doRun() throws ProvisioningException {
    IQueryResult<IInstallableUnit> qr = repo.listProducts();
    IInstallableUnit [] arr = qr.toArray(IInstallableUnit.class);
    for (IInstallableUnit unit: arr) {
      Map<String, String> props = unit.getProperties();
      // Each unit is expected to carry a comma separated "jars" property; a unit without it is
      // skipped.
      String jarNamesList = props.get("jars");
      if (jarNamesList == null) {
        continue;
      }
      String [] jarNames = jarNamesList.split(",");
      for (String jarName: jarNames) {
        if (!collector.contains(jarName)) {
          collector.add(jarName);
        }
      }
    }
    
    assignResult(collector);
  }
}
