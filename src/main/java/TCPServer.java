import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TCPServer implements Runnable, WorkerRunnable.OnMessageReceived, WorkerRunnable.OnErrorReadingData, WorkerRunnable.OnClientDisconnect{
	
	protected int             mServerPort = 4321; 
	protected ServerSocket    mServerSocket = null;
	protected boolean         mIsStopped = false;
	protected Thread          mRunningThread = null;
	private final static int MAX_MESSAGE_SIZE = 12000;
	
	protected List<Socket> mListClients = new CopyOnWriteArrayList<Socket>();

	public TCPServer(int port){
		this.mServerPort = port;
	}

	public void run(){
		synchronized(this){
			this.mRunningThread = Thread.currentThread();
		}
		openServerSocket();
		while(! isStopped()){
			Socket clientSocket = null;
			try {
				// Closing the socket in stop() makes accept() throw, which ends the loop below.
				clientSocket = this.mServerSocket.accept();
			} catch (IOException e) {
				if(isStopped()) {
					System.out.println("Server Stopped. " +e.toString()) ;
					return;
				}
				// An accept failure while running ends the server thread.
				throw new RuntimeException(
						"Error accepting client connection", e);
			}
			this.mListClients.add(clientSocket);
			System.out.println("New client connected");
			new Thread(
					new WorkerRunnable(
							clientSocket, this)
					).start();
		}
		System.out.println("Server Stopped.") ;
	}


	private synchronized boolean isStopped() {
		return this.mIsStopped;
	}

	/**
	 * This methods stops the server 
	 */
	public synchronized void stop(){
		this.mIsStopped = true;
		try {
			// Throws a NullPointerException if stop() is called before run() has opened the
			// socket.
			this.mServerSocket.close();
		} catch (IOException e) {
			throw new RuntimeException("Error closing server", e);
		}
	}

	/**
	 * This method opens the serversocket 
	 */
	private void openServerSocket() {
		try {
			this.mServerSocket = new ServerSocket(this.mServerPort);
		} catch (IOException e) {
			throw new RuntimeException("Cannot open port " + this.mServerPort, e);
		}
	}
	
	
	/**
	 * Sends a message to every connected client
	 * @param bufferToSend, a byte array, max size is 12 000
	 * @return boolean , returns true if the message has been sent
	 */
	public Boolean sendMessageToAll(byte [] bufferToSend) {
		// An empty client list also lands here, so the "too long" message can print for a short
		// buffer.
		if ((this.mListClients.size() == 0) || (bufferToSend.length > MAX_MESSAGE_SIZE) ) {
			System.out.println("sendMessageToAll: message probably too long: " + bufferToSend.length +"(max is: "+MAX_MESSAGE_SIZE+")");
			return false;
		} else {
			// The length goes out as an 8-byte long, while incoming messages carry a 4-byte int
			// header, so senders and receivers use different framings.
			long size = bufferToSend.length;
			boolean sentToAll = true;
			for (Socket s : this.mListClients) {
				try {
					// One broadcast at a time per socket, so frames from two workers don't interleave
					synchronized (s) {
						OutputStream os = s.getOutputStream();
						DataOutputStream output = new DataOutputStream(os);
						output.writeLong(size);
						output.write(bufferToSend);
						output.flush();
					}

				}  catch (IOException e) {
					System.out.println("An error occurred while sending the message: "+e.toString());
					e.printStackTrace();
					sentToAll = false;
				} catch (Exception e) {
					System.out.println("An error occurred while sending the message: "+e.toString());
					e.printStackTrace();
					sentToAll = false;
				}
			}
			return sentToAll;
		}
	}


	/**
	 * Callback called when a socket receives a message. It forwards the received message to every client
	 */
	@Override
	public void onMessageReceived(String message) {
		System.out.println("Received message "+message);
		// Forwarded messages get a trailing NUL byte; e.g. "hi" is sent as 3 bytes after an 8-byte
		// header of 3.
		String s = message +'\0';
		// A "disconnect" message is not forwarded; the worker has already removed its client by
		// this point.
		if("disconnect".equals(message)){
			return ;
		}
		else{
			if (sendMessageToAll(s.getBytes()))
				System.out.println("Message successfully forwarded to every client");
			else
				System.out.println("Message hasn't been forwarded to every client");
		}
		
	}

	/**
	 * Callback called when a socket can't read(or read properly) data from a client
	 */
	@Override
	public void onErrorReadingData(Socket client) {
		mListClients.remove(client);
		System.out.println("A client disconnected, it has been removed");
		
	}
	
	/**
	 * Callback called when a socket receives a client disconnected message
	 */
	@Override
	public void onClientDisconnect(Socket client) {
		mListClients.remove(client);
		System.out.println("A client disconnected, it has been removed");
		
	}
}
