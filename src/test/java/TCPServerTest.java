/*
 * Tests a TCP relay server by running it on its own thread and talking to it through real sockets
 * on the loopback address. Each test starts the server on a free port, polls until the server's
 * listening socket and client list reach the expected state, and stops the server afterwards.
 * Clients send a 4-byte length and then the bytes. The tests expect each message to be forwarded
 * to every client, the sender included, as an 8-byte length followed by the bytes and a trailing
 * NUL. sendMessageToAll is expected to send its bytes without the NUL.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class TCPServerTest {

	private TCPServer mServer;
	private Thread mServerThread;

	@AfterEach
	public void stopServer() {
		if (mServer != null)
			mServer.stop();
	}

	/**
	 * Runs a server on a free port, as main does, and waits until it listens
	 */
	private TCPServer startServer() {
		mServer = new TCPServer(0);
		mServerThread = new Thread(mServer);
		mServerThread.start();
		// Port 0 lets the system pick the port. The real port is read from mServerSocket, which is
		// only set once the run loop has opened it, so this waits for it.
		waitFor(() -> mServer.mServerSocket != null);
		return mServer;
	}

	/**
	 * Connects a client and waits until the server holds the given number of clients
	 */
	private Socket connect(int clientsAfter) throws IOException {
		Socket client = new Socket("127.0.0.1", mServer.mServerSocket.getLocalPort());
		// A missing message then fails the test after five seconds instead of hanging it.
		client.setSoTimeout(5000);
		// Waiting for the count ensures the server has accepted this client before the test sends,
		// so a broadcast cannot miss it.
		waitFor(() -> mServer.mListClients.size() == clientsAfter);
		return client;
	}

	/**
	 * Sends the messages, each after its 4-byte length, in one write
	 */
	private static void send(Socket client, byte[]... messages) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		for (byte[] message : messages) {
			output.writeInt(message.length);
			output.write(message);
		}
		// Writing all frames at once makes them reach the server back to back, which
		// anOversizedMessageIsSkippedWhole relies on.
		client.getOutputStream().write(bytes.toByteArray());
	}

	private static void send(Socket client, String message) throws IOException {
		send(client, message.getBytes());
	}

	/**
	 * Reads one forwarded message: an 8-byte length, then the bytes, the trailing NUL included
	 */
	private static String receive(Socket client) throws IOException {
		DataInputStream input = new DataInputStream(client.getInputStream());
		// The cast to int is enough for the short messages these tests exchange.
		byte[] message = new byte[(int) input.readLong()];
		input.readFully(message);
		return new String(message);
	}

	private static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 5000;
		// Polls every 10 ms for up to five seconds. The final assert turns a timeout into a test
		// failure.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
			LockSupport.parkNanos(10_000_000);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void relaysAMessageToEveryClient() throws IOException {
		startServer();
		try (Socket a = connect(1); Socket b = connect(2)) {
			send(a, "hi");
			assertEquals("hi\0", receive(a));
			assertEquals("hi\0", receive(b));
			// A header that arrives in two parts
			a.getOutputStream().write(new byte[] { 0, 0 });
			LockSupport.parkNanos(200_000_000);
			a.getOutputStream().write(new byte[] { 0, 2, 'h', 'o' });
			assertEquals("ho\0", receive(b));
		}
	}

	@Test
	public void disconnectRemovesTheSenderAndIsNotForwarded() throws IOException {
		startServer();
		try (Socket a = connect(1); Socket b = connect(2)) {
			send(a, "disconnect");
			waitFor(() -> mServer.mListClients.size() == 1);
			send(b, "x");
			assertEquals("x\0", receive(b));
			a.setSoTimeout(300);
			// Nothing reaches a, so neither "disconnect" nor "x" was sent to it.
			assertThrows(SocketTimeoutException.class, () -> receive(a));
		}
	}

	@Test
	public void aClosedClientIsRemovedAndTheOthersStillReceive() throws IOException {
		startServer();
		try (Socket b = connect(1)) {
			// connect(2) waits until the server holds this client, so the later drop to one client
			// comes from the close.
			connect(2).close();
			waitFor(() -> mServer.mListClients.size() == 1);
			send(b, "y");
			assertEquals("y\0", receive(b));
		}
	}

	@Test
	public void sendMessageToAllNeedsClientsAndAShortEnoughMessage() throws IOException {
		startServer();
		// With no clients the call reports false.
		assertFalse(mServer.sendMessageToAll("a".getBytes()));
		try (Socket a = connect(1)) {
			// A 12001-byte message is refused, so the limit lies below that size.
			assertFalse(mServer.sendMessageToAll(new byte[12001]));
			assertTrue(mServer.sendMessageToAll("ok".getBytes()));
			assertEquals("ok", receive(a));
		}
	}

	@Test
	public void aListenerGetsEveryMessageWhileClientsComeAndGoAndTwoSend() throws Exception {
		startServer();
		try (Socket listener = connect(1); Socket sender = connect(2); Socket other = connect(3)) {
			Thread otherSends = new Thread(() -> {
				for (int i = 0; i < 300; i++) {
					try {
						send(other, "n" + i);
					} catch (IOException e) {
						return;
					}
				}
			});
			otherSends.start();
			// Opening and closing connections changes the client list while both senders are
			// forwarding.
			Thread comeAndGo = new Thread(() -> {
				for (int i = 0; i < 300; i++) {
					try {
						new Socket("127.0.0.1", mServer.mServerSocket.getLocalPort()).close();
					} catch (IOException e) {
						return;
					}
				}
			});
			comeAndGo.start();
			for (int i = 0; i < 300; i++)
				send(sender, "m" + i);
			// next[0] counts "m" messages and next[1] counts "n" messages. Each sender's 300
			// messages must arrive in order, but the two senders may interleave.
			int[] next = new int[2];
			for (int i = 0; i < 600; i++) {
				String message = receive(listener);
				int from = message.startsWith("m") ? 0 : 1;
				assertEquals(message.charAt(0) + "" + next[from]++ + "\0", message);
			}
			comeAndGo.join();
			otherSends.join();
		}
	}

	@Test
	public void aFailingClientDoesNotKeepTheMessageFromTheOthers() throws IOException {
		startServer();
		try (Socket a = connect(1)) {
			Socket closed = new Socket();
			closed.close();
			// Writing to this closed socket fails, which makes the result false, yet a still
			// receives the message.
			mServer.mListClients.add(0, closed);
			assertFalse(mServer.sendMessageToAll("ok".getBytes()));
			assertEquals("ok", receive(a));
		}
	}

	@Test
	public void anOversizedMessageIsSkippedWhole() throws IOException {
		startServer();
		try (Socket a = connect(1)) {
			// The server must consume all 12001 bytes so that "next" is parsed as the following
			// frame.
			send(a, new byte[12001], "next".getBytes());
			assertEquals("next\0", receive(a));
		}
	}

	@Test
	public void stopEndsTheServerThread() throws InterruptedException {
		startServer().stop();
		// The timeout makes a thread that never ends fail the assert instead of blocking the run.
		mServerThread.join(5000);
		assertFalse(mServerThread.isAlive());
	}

	@Test
	public void mainServesClientsOnPort4321() throws IOException {
		// The test continues after main returns, so the server keeps serving on another thread.
		MainPsychoExperimentTCPServer.main(new String[0]);
		Socket[] client = new Socket[1];
		// Retries until port 4321 accepts. The array lets the lambda hand back the socket.
		waitFor(() -> {
			try {
				client[0] = new Socket("127.0.0.1", 4321);
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		try (Socket c = client[0]) {
			c.setSoTimeout(5000);
			send(c, "hi");
			assertEquals("hi\0", receive(c));
		}
	}
}
