package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.provision.common.IProvisioningCommon;
import com.zallador.plm.sd.repository.units.Feature;
import com.zallador.plm.sd.repository.units.Product;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

/**
 * The responsibility of this class is to extract the installable features of a product.
 */
public class ProductInstallableFeatureExtract {

  private static final String INSTALLABLE_FEATURES_CNT = "installableFeaturesCount"; //$NON-NLS-1$

  private static final String INSTALLABLE_FEATURES = "installableFeature"; //$NON-NLS-1$

  private static final int IDX_FEATURE_ID = 0;

  private static final int IDX_FEATURE_DATA = 1;

  private Product product;

  private IProvisioningCommon provCommon;

  private IMetadataRepository srcMetadataRepository;

  /**
   * Keeps the repository's provisioning helper and metadata repository for the unit lookups made
   * per feature line.
   */
  public ProductInstallableFeatureExtract(Product product, ProductRepositoryImpl srcRepository) {
    this.product = product;
    this.provCommon = srcRepository.getProvisioningCommon();
    this.srcMetadataRepository = srcRepository.getMetadataRepository();
  }

  /**
   * The method extracts all features defined at product properties
   *
   * @return returns set of {@link Feature}
   */
  public Set<Feature> getProductInstallableFeatures() {

    // Properties installableFeature1 up to installableFeatureN are read, N coming from
    // installableFeaturesCount; gaps are skipped, and a non-numeric count throws
    // NumberFormatException.
    Map<String, String> unitProps = product.getUnit().getProperties();
    Integer instFeaturesCnt =
        Integer.valueOf(unitProps.getOrDefault(INSTALLABLE_FEATURES_CNT, "0")); //$NON-NLS-1$

    return IntStream.rangeClosed(1, instFeaturesCnt)
        .mapToObj(num -> unitProps.get(INSTALLABLE_FEATURES + num)).filter(Objects::nonNull)
        .flatMap(createFeatureFromPropFile()).collect(Collectors.toSet());
  }

  /**
   * The method extracts all product features based on property line located at product main iu
   *
   * @return Stream of {@link Feature}
   */
  Function<String, Stream<Feature>> createFeatureFromPropFile() {
    // Each line must be exactly "featureId;targetProducts"; any other number of parts aborts the
    // whole extraction.
    return featureLine -> {
      String[] featureData = featureLine.split(";"); //$NON-NLS-1$
      if (featureData.length != 2) {
        throw new IllegalArgumentException(
            "Product has defined wrong installable features " + featureLine); //$NON-NLS-1$
      }
      String featureId = featureData[IDX_FEATURE_ID];
      String targetProducts = featureData[IDX_FEATURE_DATA];

      // Parent is addressed as internalId_internalVersion, e.g. "prod_10.5"; a feature can map to
      // several units, each becoming one feature.
      String parentProduct = product.getInternalId() + '_' + product.getInternalVersion();

      Set<IInstallableUnit> foundUnits =
          provCommon.queryUnitFromProduct(srcMetadataRepository, featureId, parentProduct).toSet();

      return foundUnits.stream().map(iu -> new FeatureImpl(iu, targetProducts));
    };
  }

}
