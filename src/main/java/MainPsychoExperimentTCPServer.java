/**
 * Starts the broadcast relay server on TCP port 4321 in a background thread.
 */
public class MainPsychoExperimentTCPServer {

	public static void main(String[] args) {

		TCPServer server = new TCPServer(4321);
		// run() blocks in its accept loop, so it gets its own thread.
		new Thread(server).start();
	}
}
