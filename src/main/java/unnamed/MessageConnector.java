package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class MessageConnector {
	public static Connection open(String address) throws IOException {
		return Connector.open(address);
	}
}
