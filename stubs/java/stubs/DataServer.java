/*
 * Stand-in for the data server that DownloadDatFileTask fetches
 * https://downloads.example/download/dat_files/smartfiszki_<lang>.dat from: an HTTPS file server
 * on 127.0.0.1:443 that answers that path from a folder with the file and its Content-Length (or
 * none, chunked, when sendLength is off), and 404 for anything else. The name is pointed at it by -Djdk.net.hosts.file, and its key is the
 * JVM's trust store, made by keytool in the build (pom.xml). packSample makes the sample archive
 * it serves from stubs/content.
 */
package stubs;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DataServer {
	public static final String PATH = "/download/dat_files/";

	private final HttpsServer server;
	public boolean sendLength = true;

	public DataServer(File folder) throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
			if (path.equals(PATH + file.getName()) && file.isFile()) {
				exchange.sendResponseHeaders(200, sendLength ? file.length() : 0);
				Files.copy(file.toPath(), exchange.getResponseBody());
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Writes smartfiszki_en_fce.dat into the folder: fiche.db made from stubs/content/phrases.sql,
	 * then the pictures and recordings of stubs/content.
	 */
	public static void packSample(File folder) throws IOException {
		File content = new File("stubs/content");
		File db = new File(folder, "fiche.db");
		db.delete();
		SQLiteDatabase sql = SQLiteDatabase.openOrCreateDatabase(db, null);
		String script = new String(Files.readAllBytes(new File(content, "phrases.sql").toPath()), StandardCharsets.UTF_8);
		for (String statement : script.split(";\n")) {
			if (!statement.isBlank()) {
				sql.execSQL(statement);
			}
		}
		sql.close();

		Map<String, byte[]> files = new TreeMap<>();
		files.put("fiche.db", Files.readAllBytes(db.toPath()));
		for (String folderName : new String[] {"images", "words", "sentences"}) {
			for (File file : new File(content, folderName).listFiles()) {
				files.put(folderName + "/" + file.getName(), Files.readAllBytes(file.toPath()));
			}
		}
		SmpakPacker.pack(files, new File(folder, "smartfiszki_en_fce.dat"));
	}
}
