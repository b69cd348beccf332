/*
 * Tests the updater end to end without a real network. A local HTTP server built by serve returns
 * an in-memory zip made by zip, and Update is run against it synchronously. The tests check that
 * each file ends up where list.json places it, that no GamePlatform_ temp files are left behind,
 * and the final label and progress bar state. The server field is shared: serve sets it and
 * cleanUp stops it after each test. Other tests check ProgramPath, including inside a separate
 * JVM.
 */
package updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpdateTest {
	/**
	 * Each Path is relative to the program folder; the Java escape leaves one backslash between
	 * folder names in the JSON text.
	 */
	private static final String list = "{\"Game\":\"Geister.jar\",\"Version\":\"1.0\",\"Files\":["
			+ "{\"Name\":\"Geister.jar\",\"Path\":\"UpdateTest\"},"
			+ "{\"Name\":\"board.png\",\"Path\":\"UpdateTest\\\\Resource\\\\Geister\"}]}";
	private HttpServer server;

	/**
	 * Stops the server at once and deletes the UpdateTest folder, so no test sees files or a bound
	 * port left by another.
	 */
	@AfterEach
	void cleanUp() throws IOException {
		if (server != null)
			server.stop(0);
		Update.deleteTempFiles();
		FileUtils.deleteDirectory(new File(ProgramPath.getProgramPath(), "UpdateTest"));
	}

	@Test
	void updateCopiesEachFileToItsPath() throws Exception {
		// Snapshot of the temp files, compared after the run to prove none were added.
		String[] before = tempFiles();
		JLabel label = new JLabel();
		JProgressBar progressBar = new JProgressBar();
		new Update(serve(zip("list.json", list, "Geister.jar", "game", "board.png", "png")), label, progressBar)
				.run();

		String home = ProgramPath.getProgramPath();
		assertArrayEquals("game".getBytes(), Files.readAllBytes(Paths.get(home, "UpdateTest", "Geister.jar")));
		assertArrayEquals("png".getBytes(),
				Files.readAllBytes(Paths.get(home, "UpdateTest", "Resource", "Geister", "board.png")));
		assertArrayEquals(before, tempFiles());
		// An empty task run with invokeAndWait returns only after events queued earlier on the
		// event thread have run, so the label and bar are read in their final state.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertEquals("Copy the Files...", label.getText());
		assertEquals(progressBar.getMaximum(), progressBar.getValue());
	}

	@Test
	void updateFailsWithoutListOrServer() throws Exception {
		String[] before = tempFiles();
		// This archive has no list.json entry.
		String url = serve(zip("Geister.jar", "game"));
		assertThrows(IOException.class, () -> new Update(url, null, null).run());
		assertArrayEquals(before, tempFiles());

		// Once the server is stopped the URL is unreachable, so the second run must fail on the
		// connection instead.
		server.stop(0);
		assertThrows(IOException.class, () -> new Update(url, null, null).run());
	}

	@Test
	void changePathToAbsoluteResolvesDotPaths() {
		assertEquals(Paths.get(ProgramPath.getProgramPath(), "lib").toString(),
				Paths.get(ProgramPath.changePathToAbsolute("./lib")).normalize().toString());
		assertEquals("C:\\Game", ProgramPath.changePathToAbsolute("C:\\Game"));
	}

	@Test
	void programPathFromAJarIsTheWorkingFolder() throws Exception {
		File dir = Files.createTempDirectory("UpdateTest").toFile();
		ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(dir, "updater.jar")));
		// getResourceAsStream resolves these names in the updater package, and the nested class is
		// stored as UpdateTest$PrintProgramPath.class.
		for (String name : new String[] { "ProgramPath", "UpdateTest$PrintProgramPath" }) {
			jar.putNextEntry(new ZipEntry("updater/" + name + ".class"));
			IOUtils.copy(UpdateTest.class.getResourceAsStream(name + ".class"), jar);
		}
		jar.close();
		// Runs with dir as the working folder, so the expected program path differs from this
		// JVM's.
		Process java = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				"updater.jar", "updater.UpdateTest$PrintProgramPath").directory(dir).start();
		assertEquals(dir.getAbsolutePath(), IOUtils.toString(java.getInputStream(), "UTF-8"));
		FileUtils.deleteDirectory(dir);
	}

	public static class PrintProgramPath {
		public static void main(String[] args) {
			System.out.print(ProgramPath.getProgramPath());
		}
	}

	/**
	 * Port 0 lets the OS choose a free port. The "/" context matches every path, so the path in
	 * the returned URL is arbitrary.
	 */
	private String serve(final byte[] body) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
				boolean head = exchange.getRequestMethod().equals("HEAD");
				// For HEAD, -1 sends no body, while the Content-Length set above still reports the
				// size.
				exchange.sendResponseHeaders(200, head ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				if (!head)
					out.write(body);
				out.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/Data/Game/Geister.zip";
	}

	/**
	 * The arguments alternate entry name and content, e.g. ("a","x","b","y") gives two entries, so
	 * their count must be even.
	 */
	private static byte[] zip(String... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndContents.length; i += 2) {
			zip.putNextEntry(new ZipEntry(namesAndContents[i]));
			zip.write(namesAndContents[i + 1].getBytes());
		}
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * Sorting makes the snapshot comparison independent of directory listing order.
	 */
	private static String[] tempFiles() {
		return Arrays.stream(new File(System.getProperty("java.io.tmpdir")).list())
				.filter(n -> n.startsWith("GamePlatform_")).sorted().toArray(String[]::new);
	}
}
