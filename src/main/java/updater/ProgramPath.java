/*
 * Resolves paths against the folder the system class loader returns for ".", falling back to the
 * working directory when that lookup gives nothing.
 */
package updater;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;

public class ProgramPath {

	public static String getProgramPath() {
		String folder = "";
		try {
			URL resource = ClassLoader.getSystemClassLoader().getResource(".");
			if (resource != null)
				folder = resource.toURI().getPath();
		} catch (URISyntaxException e) {
		}
		return new File(folder).getAbsolutePath();
	}

	public static String changePathToAbsolute(String path) {
		// Only dot-prefixed paths are joined, unnormalized: "./lib" becomes programPath/./lib.
		if (path.startsWith(".")) {
			return Paths.get(ProgramPath.getProgramPath(), path).toString();
		}
		return path;
	}

}
