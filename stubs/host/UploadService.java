/*
 * Stand-in for the web application's upload service (a server not here), on 127.0.0.1:
 * a POST to a path ending in /sigplus/services/uploadSigplus is parsed as multipart/form-data,
 * its files are written under their names into the uploads folder, and each field's value and
 * each file's name and size are printed and sent back.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

public class UploadService {
	final int port;

	UploadService(File uploads) throws IOException {
		uploads.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			int status = 200;
			String reply;
			try {
				if (!exchange.getRequestMethod().equals("POST")
						|| !exchange.getRequestURI().getPath().endsWith("/sigplus/services/uploadSigplus")) {
					status = 404;
					reply = "Not found\n";
				} else {
					reply = receive(exchange, uploads);
				}
			} catch (Exception e) {
				status = 400;
				reply = e + "\n";
			}
			System.out.print(reply);
			byte[] body = reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		port = server.getAddress().getPort();
		System.out.println("Upload service on port " + port + ", uploads in " + uploads.getAbsolutePath());
	}

	private static String receive(HttpExchange exchange, File uploads) throws Exception {
		StringBuilder reply = new StringBuilder();
		FileItemIterator items = new FileUpload().getItemIterator(new RequestContext() {
			public String getCharacterEncoding() {
				return null;
			}

			public String getContentType() {
				return exchange.getRequestHeaders().getFirst("Content-Type");
			}

			public int getContentLength() {
				return -1;
			}

			public InputStream getInputStream() {
				return exchange.getRequestBody();
			}
		});
		while (items.hasNext()) {
			FileItemStream item = items.next();
			reply.append(item.getFieldName()).append(" = ");
			if (item.isFormField()) {
				reply.append(Streams.asString(item.openStream())).append('\n');
			} else {
				long size = Files.copy(item.openStream(), new File(uploads, item.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				reply.append(item.getName()).append(", ").append(size).append(" bytes\n");
			}
		}
		return reply.toString();
	}
}
