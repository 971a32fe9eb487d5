package com.appdynamics.util.threadprofiler.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the old single-file NanoHTTPD API (no registry serves it), with only what
 * LocalAgentServer calls: listens on the loopback address from the constructor on, answers each
 * connection on its own daemon thread with "HTTP/1.0 status", a blank line and the data, then
 * closes it; a request that serve fails on gets "500 Internal Server Error".
 */
public abstract class NanoHTTPD {

	public static class Response {
		public String status;
		public InputStream data;
	}

	private final ServerSocket serverSocket;

	public NanoHTTPD(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		startDaemon(this::listen);
	}

	public abstract Response serve(String uri, String method, Properties header, Properties parms, Properties files);

	/** Closes the listening socket; replies under way still finish. */
	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void startDaemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private void listen() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				startDaemon(() -> answer(socket));
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	private void answer(Socket socket) {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			String[] request = requestLine == null ? new String[0] : requestLine.split(" ");
			if (request.length < 2) {
				return;
			}
			Properties header = new Properties();
			String line;
			while ((line = in.readLine()) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					header.setProperty(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
			}
			Response response;
			try {
				response = serve(request[1], request[0], header, new Properties(), new Properties());
			} catch (RuntimeException e) {
				response = new Response();
				response.status = "500 Internal Server Error";
			}
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.0 " + response.status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			if (response.data != null) {
				response.data.transferTo(out);
			}
			out.flush();
		} catch (IOException e) {
			// the client went away
		}
	}
}
