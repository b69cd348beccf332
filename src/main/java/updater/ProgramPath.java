package updater;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Paths;

public class ProgramPath {

	public static String getProgramPath() {
		String folder = "";
		try {
			folder = ClassLoader.getSystemClassLoader().getResource(".").toURI().getPath();
		} catch (URISyntaxException e) {
		}
		return new File(folder).getAbsolutePath();
	}

	public static String changePathToAbsolute(String path) {
		if (path.startsWith(".")) {
			return Paths.get(ProgramPath.getProgramPath(), path).toString();
		}
		return path;
	}

}
