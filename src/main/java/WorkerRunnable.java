import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class WorkerRunnable implements Runnable{

	protected Socket mClientSocket = null;
	protected DataInputStream mInput;
	protected DataOutputStream mOutput;
	protected Boolean mKeepRunning;
	protected OnMessageReceived mOnMessageReceivedListener;
	protected OnErrorReadingData mOnErrorReadingDataListener;
	protected OnClientDisconnect mOnClientDisconnectListener;
	private final static int MAX_MESSAGE_SIZE = 12000;
	/**
	 * One buffer per connection, sized to the largest accepted message.
	 */
	private byte [] mBufferMsg = new byte[MAX_MESSAGE_SIZE];
	private byte [] mReceivedMessageSize = new byte[4];

	public WorkerRunnable(Socket clientSocket, TCPServer listener) {
		this.mClientSocket = clientSocket;
		this.mOnMessageReceivedListener = listener;
		this.mOnErrorReadingDataListener = listener;
		this.mOnClientDisconnectListener = listener;
	}

	public void run() {
		try {
			mInput = new DataInputStream(mClientSocket.getInputStream());
			mOutput = new DataOutputStream(mClientSocket.getOutputStream());
			mKeepRunning = true;
			while (mKeepRunning) {
				readIncomingMessages();
			}
			closeConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void readIncomingMessages() {
		int bytesRead = -1;
		try {
			// Reads the 4-byte header holding the size of the incoming message
			bytesRead = mInput.read(mReceivedMessageSize, 0, 4);
			// Reads the rest of a header that arrives in parts
			if (bytesRead > 0) {
				bytesRead += mInput.readNBytes(mReceivedMessageSize, bytesRead, 4 - bytesRead);
			}
			// Gets the size of the incoming message
			int size = ((mReceivedMessageSize[0] & 0xFF) << 24) | ((mReceivedMessageSize[1] & 0xFF) << 16) | ((mReceivedMessageSize[2] & 0xFF) << 8) | (mReceivedMessageSize[3] & 0xFF);
			// A header over 12000 has its body skipped, so that the next header is read; a header
			// below 1 is skipped on its own.
			if ((bytesRead == 4) && ((size > 0)&&(size <= MAX_MESSAGE_SIZE))) {

				int total_bytes_read = 0;
				// Gets the incoming message from the client
				while (total_bytes_read < size) {
					// Loops because read can return part of the body.
					bytesRead = mInput.read(mBufferMsg, total_bytes_read, (size - total_bytes_read));
					if (bytesRead == -1) {
						break;
					}
					total_bytes_read += bytesRead;
				}

				if (total_bytes_read == size){
					// Converts the received stream in string format
					String sMessageReceived = new String(mBufferMsg,0,size);
					sMessageReceived = filterMessage(sMessageReceived);
					// Passes the message to the listener
					mOnMessageReceivedListener.onMessageReceived(sMessageReceived);
				} else {
					mOnErrorReadingDataListener.onErrorReadingData(mClientSocket);
					// A short body ends the connection after the client has been removed.
					mKeepRunning = false;
				}
			} else if ((bytesRead == 4) && (size > MAX_MESSAGE_SIZE)) {
				// Ends the connection through the IOException below if the stream ends first
				mInput.skipNBytes(size);
			} else 	if (bytesRead == -1)
				{
					System.out.println("Byte read = -1, closing connection with socket");
					stopConnection();
				}
		} catch (IOException e) {
			System.out.println("In IOocception, closing connection with socket");
			stopConnection();
		}
	}
	
	private String filterMessage(String message) {
		// Removes every NUL, including the one the server appends when forwarding.
		message = message.replaceAll("\\x00","");
		if("disconnect".equals(message)){
			// Removes the client but leaves this worker reading until the peer closes.
			mOnClientDisconnectListener.onClientDisconnect(mClientSocket);
		}
		return message;
	}

	private void stopConnection() {
		// Any read error or end of stream removes the client from the broadcast list.
		mOnErrorReadingDataListener.onErrorReadingData(mClientSocket);
		mKeepRunning = false;	
	}

	private void closeConnection() {
		try {
			mOutput.close();
			mInput.close();
			mClientSocket.close();
			System.out.println("Client' socket closed");
		} catch (IOException e1) {
			System.out.println("Error closing client' socket "+e1.getMessage());
		}
	}

	public interface OnMessageReceived {
		public void onMessageReceived(String message);
	}

	public interface OnErrorReadingData {
		public void onErrorReadingData(Socket client);
	}

	public interface OnClientDisconnect {
		public void onClientDisconnect(Socket client);	
	}
}
