/*
 * Declares one download of a URL into a named file in a folder, with credentials, expected hash,
 * headers and a Mapper.
 */
package com.zallador.plm.sum.client.launcher.utils;

import java.io.IOException;
import java.util.Map;

public interface IComponentDownloaderService {
	void downloadFile(final String url, final String userName, final String pass, final String fileHash, final String destinationFolder, final String fileName, final Map<String, String> headers, final Mapper interceptor, boolean isTempFile) throws IOException;
}
