/*
 * Downloads a zip from a URL into a temp file, extracts it into a temp folder, then copies the
 * files listed in its list.json into folders under the program path. run performs the three steps
 * in order, and each step reports its stage to an optional label and progress bar through the
 * Swing event thread. The temp file and folder are kept in static fields so deleteTempFiles can
 * remove them after success or on failure.
 */
package updater;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Update {
	private JLabel infoLabel;
	private JProgressBar progressBar;
	private String url;
	/**
	 * Progress bounds, replaced by the bar's own minimum and maximum when a bar is given.
	 */
	private int progressMaxValue = 100;
	private int progressMinValue = 0;

	private static final String tmpFileName = "GamePlatform_update";
	private static final String tmpFolderName = "GamePlatform_temp";
	/**
	 * Static, so the static deleteTempFiles can reach the paths created by the last run.
	 */
	private static Path tmpFolder;
	private static File tmpFile;

	Update(String url, JLabel infoLabel, JProgressBar progressBar) {
		this.infoLabel = infoLabel;
		this.progressBar = progressBar;
		this.url = url;
		if (progressBar != null) {
			progressMaxValue = progressBar.getMaximum();
			progressMinValue = progressBar.getMinimum();
		}
	}

	/**
	 * Any step's exception triggers temp cleanup and is then rethrown, so the caller sees the
	 * original failure unless the cleanup itself throws.
	 */
	void run() throws Exception {
		try {
			tmpFolder = Files.createTempDirectory(tmpFolderName);

			tmpFile = File.createTempFile(tmpFileName, ".zip");

			download(url, tmpFile);

			unZip(tmpFile, tmpFolder);

			copyFiles(tmpFolder);
		} catch (Exception e) {
			deleteTempFiles();
			throw e;
		}
	}

	private void unZip(File source, Path destination) throws IOException {
		try {
			updateLabel("Unzip Files...");
			updateProgress(progressMinValue);
			new ZipFile(source).extractAll(destination.toString());

			// The walk includes the destination folder itself, and every extracted entry is made
			// executable, readable and writable.
			Files.walk(destination).forEach(new Consumer<Path>() {

				@Override
				public void accept(Path p) {
					File f = p.toFile();
					f.setExecutable(true);
					f.setReadable(true);
					f.setWritable(true);
				}

			});
		} catch (IOException e) {
			deleteTempFiles();
			throw e;
		}
		// The zip is deleted only after a successful extraction; on failure deleteTempFiles
		// removes it instead.
		source.delete();
		updateProgress(progressMaxValue);
	}

	private void download(String url, File destination) throws IOException {
		BufferedInputStream in = null;
		FileOutputStream fout = null;
		try {

			updateLabel("Download Files...");
			updateProgress(progressMinValue);

			in = new BufferedInputStream(new URL(url).openStream());
			fout = new FileOutputStream(destination);
			// The size comes from a second connection, which sends HEAD for HTTP URLs.
			long fileSize = getFileSize(new URL(url));

			final byte data[] = new byte[1024];
			int count;
			int accumulate = 0;

			while ((count = in.read(data, 0, data.length)) != -1) {
				fout.write(data, 0, count);
				accumulate += count;
				// Multiplies as long before dividing: 512 of 2048 bytes with a maximum of 100
				// gives 25; the result is clamped if more bytes arrive than reported.
				int percentage = (int) (accumulate * (long) progressMaxValue / fileSize);
				updateProgress(percentage > progressMaxValue ? progressMaxValue : percentage);
			}

			destination.setExecutable(true);
			destination.setReadable(true);
			destination.setWritable(true);

		} catch (IOException e) {
			// Removes the partial download before rethrowing.
			destination.delete();

			throw e;
		} finally {
			// Close errors are ignored so they don't replace a download error.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void copyFiles(Path path) throws IOException {
		try {
			updateLabel("Copy the Files...");
			updateProgress(progressMinValue);
			/* Read json */
			String json = new String(Files.readAllBytes(Paths.get(path.toString(), "list.json")));
			JSONObject obj = new JSONObject(json);
			String gameName = obj.getString("Game");
			// Read only so a missing Version throws a JSONException, which run catches and
			// rethrows after cleanup.
			obj.getString("Version");
			JSONArray files = obj.getJSONArray("Files");

			/* Move the game library entry to the end */
			JSONObject[] files_array = new JSONObject[files.length()];
			// Defaults to the last index, so when no entry's Name equals Game the swap below
			// leaves the order unchanged.
			int gameLibrary_idx = files.length() - 1;
			for (int i = 0; i < files.length(); i++) {
				files_array[i] = files.getJSONObject(i);
				if (files_array[i].getString("Name").equals(gameName))
					gameLibrary_idx = i;
			}
			// Puts the Game entry last so it is copied after every other file: [A, Game, B]
			// becomes [A, B, Game].
			JSONObject _swap = files_array[files.length() - 1];
			files_array[files.length() - 1] = files_array[gameLibrary_idx];
			files_array[gameLibrary_idx] = _swap;

			/* Copy each file to its target folder */
			int copied = 0;
			for (JSONObject j : files_array) {
				String fileName = j.getString("Name");
				// Backslashes in Path are turned into the platform separator, so "lib\x" becomes
				// lib/x on Unix, resolved under the program path.
				Path filePathDir = Paths.get(ProgramPath.getProgramPath(),
						j.getString("Path").replace("\\", File.separator));
				Path filePath = Paths.get(filePathDir.toString(), fileName);
				// The source is looked up by Name directly under the extraction folder, whatever
				// its Path says.
				Path source = Paths.get(path.toString(), fileName);
				if (!filePathDir.toFile().exists())
					filePathDir.toFile().mkdirs();
				Files.copy(source, filePath, StandardCopyOption.REPLACE_EXISTING);
				// Pre-increment makes the last file reach the maximum: with 4 files and a maximum
				// of 100, progress goes 25, 50, 75, 100.
				updateProgress(progressMaxValue * ++copied / files.length());
			}
		} catch (IOException e) {
			deleteTempFiles();
			throw e;
		}
		deleteTempFiles();
		updateProgress(progressMaxValue);
	}

	/**
	 * Each path is checked for null and existence first, so calling this more than once is
	 * harmless.
	 */
	static void deleteTempFiles() throws IOException {
		if (tmpFolder != null && tmpFolder.toFile().exists()) {
			FileUtils.cleanDirectory(tmpFolder.toFile());
			FileUtils.deleteDirectory(tmpFolder.toFile());
		}
		if (tmpFile != null && tmpFile.exists())
			tmpFile.delete();
	}

	/**
	 * getContentLength returns -1 when the server reports no length.
	 */
	private int getFileSize(URL url) throws IOException {
		URLConnection conn = null;
		try {
			conn = url.openConnection();
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).setRequestMethod("HEAD");
			}
			// Opening the input stream sends the request, and getContentLength then reads the
			// response header.
			conn.getInputStream();
			return conn.getContentLength();
		} finally {
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).disconnect();
			}
		}
	}

	/**
	 * update.run executes on the worker thread, so bar changes are posted to the event thread;
	 * without a bar nothing happens.
	 */
	private void updateProgress(final int value) {
		if (progressBar != null)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					progressBar.setValue(value);
				}
			});
	}

	private void updateLabel(final String s) {
		if (infoLabel != null)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					infoLabel.setText(s);
				}
			});
	}
}
