package com.zallador.plm.sd.repository.internal;

import com.zallador.plm.sd.common.StringUtils;
import com.zallador.plm.sd.common.Utils;
import com.zallador.plm.sd.repository.ProductRepository;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Downloads the jars declared with 'resourceJars' property from the given product units from a
 * repository to a directory.
 */
public abstract class ProductJarsDownloader
{
	/**
	 * Checked on every build(); only the exact string "false" (case-insensitive) disables bulk
	 * download, any other value leaves it enabled.
	 */
	private static final String IS_BULK_DOWNLOAD_ENABLED = "com.zallador.plm.sd.repository.jars.download.bulk";
	public static final int BULK_DOWNLOADER = 1;
	public static final int LEGACY_DOWNLOADER = 2;

	/**
	 * Filled by the concrete downloader; keys are paths relative to the destination directory,
	 * values the downloaded files.
	 */
	protected Map<String, File> downloadedJars = new HashMap<>();

	/**
	 * Downloads the product units resource jars in a directory specified by {@link Builder#toDirectory(Path)}.
	 * @return {@link IStatus} of download operation
	 */
	public abstract IStatus downloadResourceJars();


	/**
	 * Returns a map of downloaded jars, with the key as the relative path to {@link Builder#toDirectory(Path)}, and the
	 * value is the actual file downloaded.
	 *
	 * @return map of downloaded jars
	 */
	public Map<String, File> getDownloadedJars()
	{
		// Returns the live map, not a copy, so callers see and can change the downloader's state.
		return downloadedJars;
	}

	/**
	 * Returns the resource jars associated with the specified installable unit.
	 * @param unit IU to use
	 * @return a list of jars, empty if not defined
	 */
	public List<String> getResourceJars(final IInstallableUnit unit)
	{
		// Units without a "resourceJars" property yield an empty list, per the method contract.
		return StringUtils.convertCSVtoList(unit.getProperty("resourceJars"));
	}

	/**
	 * @return process step to add the {@link ProductRepository}
	 */
	public static FromStep builder()
	{
		return new Builder();
	}

	/**
	 * Builder step to add the {@link ProductRepository}.
	 */
	public interface FromStep
	{
		/**
		 * Sets the repository source.
		 * @param repository the repository
		 * @return next step
		 */
		ToDirectory fromRepository(final ProductRepository repository);
	}

	/**
	 * Builder step to set the destination directory.
	 */
	public interface ToDirectory
	{
		/**
		 * Sets the directory destination step
		 * @param dstDirectory entry directory
		 * @return {@link WithUnits}
		 */
		WithUnits toDirectory(final Path dstDirectory);
	}

	/**
	 * Builder final step.
	 */
	public interface WithUnits
	{
		/**
		 * Sets the units list.
		 *
		 * @param units list of installable units
		 * @return builder
		 */
		Builder withUnits(final List<IInstallableUnit> units);
	}

	/**
	 * One object implements all three steps, so the step interfaces only fix the call order:
	 * repository, then directory, then units.
	 */
	public static class Builder implements FromStep, ToDirectory, WithUnits
	{
		protected ProductRepository repository;
		protected Path dstDirectory;
		protected List<IInstallableUnit> units;
		/**
		 * Bulk is the default; build() may still fall back to legacy whatever type() set.
		 */
		private int downloadType = BULK_DOWNLOADER;

		/**
		 * {@inheritDoc}
		 *
		 * @see ToDirectory#toDirectory(Path)
		 */
		@Override
		public WithUnits toDirectory(final Path dstDirectory)
		{
			this.dstDirectory = dstDirectory;

			return this;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see FromStep#fromRepository(ProductRepository)
		 */
		@Override
		public ToDirectory fromRepository(final ProductRepository repository)
		{
			this.repository = repository;

			return this;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see WithUnits#withUnits(List)
		 */
		@Override
		public Builder withUnits(final List<IInstallableUnit> units)
		{
			this.units = units;

			return this;
		}

		/**
		 * Sets download type to use
		 *
		 * @param type specifies the download type: Use {@link ProductJarsDownloader#BULK_DOWNLOADER}
		 * (default) or {@link ProductJarsDownloader#LEGACY_DOWNLOADER}
		 * @return builder
		 */
		public Builder type(final int type)
		{
			this.downloadType = type;

			return this;
		}

		/**
		 * Builds a new {@link ProductJarsDownloader} instance.
		 * Bulk downloading is active by default, if applicable, unless property
		 * {@code com.zallador.plm.sd.repository.jars.download.bulk} is defined as {@code "false"}.
		 *
		 * @return new instance of {@link ProductJarsDownloader}
		 */
		public ProductJarsDownloader build()
		{
			// Availability overrides an explicit type(BULK_DOWNLOADER), so a repository that
			// cannot bulk-download never gets the bulk downloader.
			if (!isBulkDownloadAvailable())
			{
				downloadType = LEGACY_DOWNLOADER;
			}

			switch (downloadType)
			{
				case BULK_DOWNLOADER:
					return new BulkProductJarsDownloader(this);

				case LEGACY_DOWNLOADER:
					return new LegacyProductJarsDownloader(this);

				default:
					// Reached only when type() was given a value other than the two constants and
					// bulk is available.
					throw new IllegalStateException("Unknown download method " + downloadType);
			}
		}

		/*
		 * Check if bulk download is available for the given repository.
		 * Bulk download is not available in the following cases:
		 *  - system property com.zallador.plm.sd.repository.jars.download.bulk is defined as "false",
		 *  - target repo is local or published,
		 *  - target repo release is missing or malformed,
		 *  - target repo is prior 10.1.0
		 *
		 *  @return true if bulk download is available
		 */
		private boolean isBulkDownloadAvailable()
		{
			// Every check below can only clear the flag, so one failing condition is enough to
			// force legacy download.
			boolean isBulkEnabled = true;

			// check system property
			isBulkEnabled = Boolean.parseBoolean(System.getProperty(IS_BULK_DOWNLOAD_ENABLED,  "true"));

			// check if the target repository is local or published
			if (repository.isLocal() || repository.isPublished())
			{
				isBulkEnabled = false;
			}

			// check if version is supported
			String release = repository.getRelease();

			// pad a two-part release to three parts
			if(release != null && release.split("\\.").length < 3) {
				// Turns "10.1" into "10.1.0" so it can be compared with "10.1.0"; a one-part
				// release such as "10" becomes "10.0", which still has fewer than three parts and
				// is rejected below.
				release = release + ".0";
			}

			// A null release skips the padding above and fails the null check here; an empty
			// release becomes ".0" and fails the part count.
			if (StringUtils.isNullOrEmpty(release) || release.split("\\.").length < 3
					|| Utils.compareVersions(release, "10.1.0") < 0) {
				isBulkEnabled = false;
			}

			return isBulkEnabled;
		}
	}
}
