/*
 * Posts install-product statistics to a statistic URL and logs the reply. A caller first sets the
 * InstallProductStatistic, then calls sendProductStatistic. That method copies the statistic's
 * parameters into a DownloadTool and derives the URL from the statistic's location through
 * PlainRepositoryHelper. It then sends a POST and reads the response into memory.
 */
package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.DownloadTool;
import com.zallador.plm.sd.common.PlainRepositoryHelper;
import com.zallador.plm.sd.common.logger.Logger;
import com.zallador.plm.sd.common.logger.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class ProvisioningStatisticSender {
  private static Logger logger = LoggerFactory.getLogger(ProvisioningStatisticSender.class);
  /**
   * Must be set through the setter before sending; if it is null, the resulting
   * NullPointerException is caught below and logged as a warning.
   */
  private InstallProductStatistic installProductStatistic;

  /**
   * setInstallProductStatistic.
   *
   * @param installProductStatistic the installProductStatistic to set
   */
  public void setInstallProductStatistic(InstallProductStatistic installProductStatistic) {
    this.installProductStatistic = installProductStatistic;
  }

  public void sendProductStatistic() {
    try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
      DownloadTool downloadTool = new DownloadTool();
      for (Map.Entry<String, String> entryParameters : installProductStatistic.getParameters()
          .entrySet()) {
        downloadTool.addParameter(entryParameters.getKey(), entryParameters.getValue());
      }
      PlainRepositoryHelper prh = new PlainRepositoryHelper(installProductStatistic.getLocation());
      downloadTool.setUrl(prh.getStatisticUrl());
      downloadTool.setMethod("POST");
      downloadTool.download(byteArrayOutputStream);
      // The whole response is buffered, then decoded with the platform default charset only for
      // logging.
      byte dataWrittenInTheOutputStream[] = byteArrayOutputStream.toByteArray();
      String response = new String(dataWrittenInTheOutputStream);
      logger.info("Result from response message is " + response);
    } catch (Exception e) {
      logger.warn("Cannot send provisioning products statistic because: ", e);
    }
  }
}
