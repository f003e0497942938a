package com.dorderix.platform.ot.logger.android.handler.impl.timber.common.utils;

/**
 *  Set of auxiliary methods for file path concatenation usage.
 */
public final class FileUtils {

	/**
	 * The Unix separator character.
	 */
	public static final String UNIX_SEPARATOR = "/";

	private FileUtils() {}

	/**
	 * Concatenates path components using UNIX path separator "/".<br/>
	 * Components can have excessive slashes on their ends, they can even be absent at all
	 * @param paths Path components to concatenate (files and dirs)
	 * @return Single path with concatenated component names using "/" separator
	 */
	public static String combinePath(String ... paths) {
		// Worked examples: ("a/", "/b", "c") gives "a/b/c", and ("a", "", "b") gives "a/b". A null
		// component throws NullPointerException on trim.
		StringBuilder finalPath = new StringBuilder();
		boolean endsWithSep = false;

		for (String path : paths)
		{
			path = path.trim();

			// Until something is appended, including after blank leading components, the component
			// is taken as-is, leading slash included.
			if (finalPath.length() == 0) {
				finalPath.append(path);
			} else {
				if (path.length() == 0) {
					// Blank components are skipped without updating endsWithSep.
					continue;
				}

				if (endsWithSep) {
					if (path.startsWith(UNIX_SEPARATOR)) {
						// A bare "/" after a trailing separator adds nothing but keeps endsWithSep
						// true.
						if (path.length() > 1) {
							finalPath.append(path.substring(1));
						}
					} else {
						finalPath.append(path);
					}
				} else {
					if (path.startsWith(UNIX_SEPARATOR)) {
						finalPath.append(path);
					} else {
						finalPath.append(UNIX_SEPARATOR).append(path);
					}
				}
			}
			endsWithSep = path.endsWith(UNIX_SEPARATOR);
		}
		return finalPath.toString();
	}

}
