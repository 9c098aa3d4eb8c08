/*
 * Runs the file operation named by args[0] on one stored FileConnection; "open" with a URL in
 * args[1] must come first, because the other operations use that connection. An IOException is
 * rethrown as RuntimeException.
 */
package tv.quarevo.file;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.Invokable;
import unnamed.UiHelper;

public class FileConnectionImpl implements Invokable {
	public FileConnection connection;

	public final Object invoke(Object[] args) {
		try {
			if ("open".equals(args[0])) {
				return connection = (FileConnection)Connector.open((String)args[1]);
			} else if ("exists".equals(args[0])) {
				return connection.exists() ? UiHelper.TRUE : UiHelper.FALSE;
			} else if ("create".equals(args[0])) {
				connection.create();
				return null;
			} else if ("delete".equals(args[0])) {
				connection.delete();
				return null;
			} else {
				// Any other operation name, null included, throws.
				throw new RuntimeException("Unknown call: " + args[0]);
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}
}
