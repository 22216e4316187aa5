/*
 * Stand-in for the backup server's job manager, the agent's parent: it is not the real parent.
 * Usage: ParentStandIn <port> [stopAfterSeconds]. It listens on the port on this machine and
 * prints each message line that an agent sends. With stopAfterSeconds it tells the first agent
 * that connects to stop (STOP) that many seconds after it connected.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ParentStandIn {

	public static void main(String[] args) throws Exception {
		int stopAfterSeconds = args.length > 1 ? Integer.parseInt(args[1]) : -1;
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
			System.out.println("Parent stand-in listening on port " + server.getLocalPort());
			while (true) {
				try (Socket agent = server.accept()) {
					System.out.println("Agent connected");
					if (stopAfterSeconds >= 0) {
						PrintWriter out = new PrintWriter(agent.getOutputStream(), true);
						int seconds = stopAfterSeconds;
						new Thread(() -> {
							try {
								Thread.sleep(seconds * 1000L);
								System.out.println("Telling the agent to stop");
								out.println("STOP");
							}
							catch (InterruptedException ex) {
								// no stop then
							}
						}).start();
						stopAfterSeconds = -1;
					}
					BufferedReader in = new BufferedReader(new InputStreamReader(agent.getInputStream(), "UTF-8"));
					String line;
					while ((line = in.readLine()) != null) {
						System.out.println("Agent: " + line);
					}
					System.out.println("Agent disconnected");
				}
			}
		}
	}
}
