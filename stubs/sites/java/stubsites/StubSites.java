package stubsites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ten subtitle sites the app reads (the RSS feeds, SUBSPEDIA's API, the
 * tweets-to-JSON service and the Itasa API), which no longer answer. It serves HTTP on
 * 127.0.0.1:80 and HTTPS on 127.0.0.1:443 with the self-signed key stub-sites.p12; the hosts file
 * beside it points the sites' host names here. Each request gets the file kept for its host, path
 * and query in the data folder (see fileFor), or 404 where there is none.
 */
public class StubSites {

	private static final String KEY_PASSWORD = "stubsites";
	private static File dataFolder;
	private static boolean started;

	/**
	 * Serves the given data folder from now on, starting the servers on the first call.
	 */
	public static synchronized void serve(File folder) throws Exception {
		dataFolder = folder;
		if (started)
			return;
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", StubSites::answer);
		http.start();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream keyFile = new FileInputStream(new File(System.getProperty("javax.net.ssl.trustStore")))) {
			keyStore.load(keyFile, KEY_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEY_PASSWORD.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		https.createContext("/", StubSites::answer);
		https.start();
		started = true;
	}

	/**
	 * The file that answers a URL: data/host/path?query, with "index" after a path ending in "/".
	 */
	public static File fileFor(File folder, String url) {
		URI uri = URI.create(url);
		String name = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
		return new File(new File(folder, uri.getHost()), name.endsWith("/") ? name + "index" : name);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		File file = fileFor(dataFolder, "http://" + host + exchange.getRequestURI());
		byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
		exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
