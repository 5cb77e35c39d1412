package courseserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the course server, which can't be had here (see README). It serves GET requests
 * from a folder: the path of the requested URL names a file under the folder (the host is
 * ignored), and a missing file is answered 404. It takes requests directly and as an HTTP proxy
 * (the request line then carries the whole URL), so the app's own URLs reach it when the JVM's
 * http.proxyHost/http.proxyPort point at it.
 *
 * Run: java -cp target/classes courseserver.CourseServer &lt;folder&gt; &lt;port&gt;
 */
public class CourseServer implements Runnable {
	private final File folder;
	private final ServerSocket serverSocket;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public CourseServer(File folder, int port) throws IOException {
		this.folder = folder;
		this.serverSocket = new ServerSocket(port);
	}

	/** Answers requests on a background thread; main answers them on its own thread instead. */
	public CourseServer start() {
		Thread acceptThread = new Thread(this, "CourseServer");
		acceptThread.setDaemon(true);
		acceptThread.start();
		return this;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** The paths asked for so far, in order. */
	public List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	/** Makes this JVM's http URLs go through this server. */
	public void useAsHttpProxy() {
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				new Thread(new Runnable() {
					public void run() {
						answer(socket);
					}
				}).start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void answer(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String requestLine = in.readLine();
			String header;
			while ((header = in.readLine()) != null && header.length() > 0) {
				// the headers are not used
			}
			OutputStream out = socket.getOutputStream();
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			if (parts.length < 2 || !parts[0].equals("GET")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
			} else {
				// "/api/x" directly, "http://host/api/x" through the proxy: both give "/api/x"
				String path = URI.create(parts[1]).getPath();
				requests.add(path);
				File file = new File(folder, path);
				if (file.isFile()) {
					byte[] body = Files.readAllBytes(file.toPath());
					out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
					out.write(body);
				} else {
					out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
				}
			}
			out.flush();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws IOException {
		CourseServer server = new CourseServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("serving " + args[0] + " on port " + server.getPort());
		server.run();
	}
}
