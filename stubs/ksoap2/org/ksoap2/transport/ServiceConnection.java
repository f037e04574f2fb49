// Small stand-in for the ksoap2 library's interface of the same name (written from the app's
// callers): the HTTP connection of the last call, which the caller may close.
package org.ksoap2.transport;

import java.io.IOException;

public interface ServiceConnection {

	void disconnect() throws IOException;
}
