package com.zallador.plm.sd.repository;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.repository.units.Product;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads the {@code sagMetadata.xml} of a repository (see {@link MetadataFileParse}) to give the
 * canonical names of the build modules of its products, as written in the history file of an
 * installation.
 */
public class MetadataPropConvert extends MetadataFileParse {

	public MetadataPropConvert(ProductRepository repository) throws ParserConfigurationException, SAXException, IOException {
		super(repository);
	}

	/**
	 * Lists the build modules of the product's children for the platform (children named
	 * {@code -<platform>-} or {@code -ALL-}) with their canonical names
	 * {@code e2ei/11/<_BMV>/<group>/<product>/<child>/<build module>}.
	 *
	 * @param product  the product
	 * @param platform the platform, e.g. LNXAMD64
	 * @return build module name to canonical name, sorted by build module name
	 * @throws RepositoryException when the metadata has no _BMV, group or children for the product
	 */
	public Map<String, String> getBmCanonicalReperesent(Product product, String platform) throws RepositoryException {
		String iu = product.getInternalId();
		// Unit properties are keyed "<id>_<version>", e.g. "a.prop.iu_1.0.0".
		Properties props = getIUProps().get(iu + "_" + product.getInternalVersion());
		String bmv = props == null ? null : props.getProperty(BMV_TAG);
		String group = props == null ? null : props.getProperty(GROUP_TAG);
		String children = props == null ? null : props.getProperty(CHILDREN_TAG);
		// A product missing any of the three tags is an error, not an empty result.
		if (bmv == null || group == null || children == null) {
			throw new RepositoryException("Cannot find mandatory tags for product: " + iu + "_" + product.getInternalVersion());
		}
		// The TreeMap sorts by build module name. A build module listed under two matching
		// children keeps the name built for the later child.
		Map<String, String> result = new TreeMap<>();
		// Children are one comma separated list. The platform match is a substring test on the
		// dashed form.
		for (String child : children.split(",")) {
			if (child.contains("-" + platform + "-") || child.contains("-ALL-")) {
				for (String bm : StringUtils.convertCSVtoSet(props.getProperty("comps/" + child + "/bms"))) {
					result.put(bm, SUITE_VER + bmv + "/" + group + "/" + removeIuSuffix(iu) + "/" + child + "/" + bm);
				}
			}
		}
		return result;
	}
}
