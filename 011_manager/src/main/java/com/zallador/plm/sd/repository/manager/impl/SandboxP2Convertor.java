/*
 * Command-line entry point that passes the raw arguments to ValidateParameters and runs a
 * RepositoryManager's sandbox conversion, then prints start, end and elapsed time. On any caught
 * failure it writes the stack trace to logs/repositoryErrors.log beside the sandbox directory and
 * exits with code 1. A short argument list stops earlier through printUsage.
 */
package com.zallador.plm.sd.repository.manager.impl;

import com.zallador.plm.sd.repository.manager.validation.ValidateParameters;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class SandboxP2Convertor {

	public static void main(String[] args) {
		Date dateStart = new Date();
		System.out.println("SandboxP2Convertor.main() BEGIN");

		/**
		 * Convert to P2 Check Args inputs and run convertion BEGIN
		 */
		boolean isFailed = false;
		RepositoryManager repoManager = new RepositoryManager();
		// Only fewer than three arguments reach printUsage, because any length below three is also
		// not six; for example, two arguments exit with -1, while four pass on to
		// ValidateParameters.
		if (args.length != 6 && args.length < 3) { // Check args inputs size
			printUsage();
		}
		try {
			repoManager.sandboxP2Convertion(new ValidateParameters(args));
		} catch (XPathExpressionException | NoSuchAlgorithmException | IOException | ParserConfigurationException
				| SAXException | IllegalStateException e) {
			// Write the stack trace to <sandbox parent>/logs/repositoryErrors.log
			File sandboxDataDir = Paths.get(repoManager.myStrSandboxDir).toFile();
			File repositoryErrorLogFile = new File(
					sandboxDataDir.getParentFile() + "/logs/repositoryErrors.log");
			try {
				// Removing an existing log means the file holds only this run's trace.
				if (repositoryErrorLogFile.exists()) {
					Files.delete(repositoryErrorLogFile.toPath());
				}
				repositoryErrorLogFile.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// The PrintStream constructor can throw FileNotFoundException, which this catch
			// handles as an IOException; try-with-resources closes the stream.
			try (PrintStream printStream = new PrintStream(repositoryErrorLogFile)) {
				e.printStackTrace(printStream);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			isFailed = true;

		}
		/**
		 * Convert to P2 Check Args inputs and run convertion END
		 */

		Date dateEnd = new Date();
		System.out.println("SandboxP2Convertor.main() WAS STARTED AT: " + dateStart);
		System.out.println("SandboxP2Convertor.main() FINISHED AT: " + dateEnd);
		long lTimeComputing = dateEnd.getTime() - dateStart.getTime();
		System.out.println("SandboxP2Convertor.main() PERFORMED FOR: " + lTimeComputing + " milisec");
		String formatTime = RepositoryManager.formatTime(lTimeComputing);
		System.out.println("SandboxP2Convertor.main() PERFORMED FOR: " + formatTime);
		if (isFailed) {
			System.out.println("SandboxP2Convertor.main() Error occured return exit code 1");
			// This is reached only after a caught failure; a successful run returns normally.
			System.exit(1);
		}
	}

	private static void printUsage() {
		System.out.println(
				"Usage 1: java SandboxP2Convertor <Sandbox Dir> <relative URL to sandbox> <ContentTargetDir> <strCompositeTargetDir> <strUnzipTargetDir> "
						+ "<Add/Remove properties file>");
		System.out.println(
				"Usage 2: java SandboxP2Convertor <Aqurius Server> <Sandbox> <Add/Remove properties file>");
		System.exit(-1);
	}
}
