/*
 * Runs a mosquitto process for tests on a loopback port chosen by the OS, with its config,
 * password file and output log in a fresh temporary folder. The constructor writes the config and
 * password file; start() launches the process and waits until the port answers; stop() kills it
 * and waits for it to exit, after which start() can run it again on the same port.
 */
package so.partner.lib.android.mqtt;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * The machine's mosquitto on a free loopback port. Clients without a user name are let in; a user
 * name must come with its password: "key" with "secret".
 */
class Mosquitto {
	final int port;
	private final File dir;
	private Process process;
	
	Mosquitto() throws IOException, InterruptedException {
		// Port 0 lets the OS pick a free port; the socket closes before mosquitto binds it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		dir = Files.createTempDirectory("mosquitto").toFile();
		try (FileWriter writer = new FileWriter(new File(dir, "mosquitto.conf"))) {
			writer.write("listener " + port + " 127.0.0.1\nallow_anonymous true\npassword_file " + dir + "/passwords\nuser root\n");
		}
		run(command("mosquitto_passwd"), "-c", "-b", dir + "/passwords", "key", "secret").waitFor();
	}
	
	String uri() {
		return "tcp://localhost:" + port;
	}
	
	void start() throws IOException, InterruptedException {
		process = run(command("mosquitto"), "-c", dir + "/mosquitto.conf");
		// Up to 100 tries 50 ms apart, about 5 s.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IOException("mosquitto did not start, see " + dir);
	}
	
	void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
	
	private Process run(String... command) throws IOException {
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "log"))).start();
	}
	
	private static String command(String name) {
		// Known folders first; otherwise the bare name is left to the PATH lookup.
		for (String dir : new String[] {"/usr/sbin/", "/usr/bin/"}) {
			if (new File(dir + name).exists()) {
				return dir + name;
			}
		}
		return name;
	}
}
