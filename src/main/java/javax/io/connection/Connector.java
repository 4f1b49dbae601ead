/*
 * Turns a name string into a connection object, picking the implementation by its prefix; the one-
 * and three-argument overloads delegate to the two-argument form.
 */
package javax.io.connection;

import android.util.Log;

import com.tordetix.android.net.file.FileConnection;

import java.io.IOException;

public class Connector {
    public static final Connection open(String name) throws IOException {
        // 3: read/write mode
        return open(name, 3);
    }
    
    public static final Connection open(String name, int timeouts, boolean exception) throws IOException {
        return open(name, timeouts);
    }
    
    /**
     * The scheme prefix picks the type: file:, socket:, sms:, anything else is HTTP.
     */
    public static final Connection open(String name, int timeouts) throws IOException {
        Connection connection;

        Log.i("", "Connection.open:"+name);
        if (name.startsWith("file:")) {
        	connection = new FileConnection(name);
		} else if(name.startsWith("socket:")){
			int portStart = name.lastIndexOf(':');
			int port = Integer.parseInt(name.substring(portStart+1));
			String serverName = name.substring("socket://".length(),portStart);
			connection = new com.tordetix.android.net.SocketConnection(serverName,port);
		}else if(name.startsWith("sms:")){
			connection = new com.tordetix.android.net.SmsConnection(name);
		}else{
			System.getProperties();
			// Any name starting with "p" loses that first character before it reaches the HTTP
			// connection.
			if(name.startsWith("p")){
				name = name.substring(1);
			}
			connection = new com.tordetix.android.net.HttpConnection(name);
        }
        return connection;
    }
}
