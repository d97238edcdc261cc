package prisato;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.wss4j.common.ext.WSPasswordCallback;

/**
 * Supplies the trigger's password for its username, so that WS-Security checks the UsernameToken
 * of a SOAP call against it, or makes the token of the trigger's own calls. Any other username gets
 * no password and is refused.
 */
public class ServerPasswordCallbackHandler implements CallbackHandler
{
	private final String username;
	private final String password;

	public ServerPasswordCallbackHandler(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		// A callback of any other type aborts the whole batch.
		for (Callback callback : callbacks) {
			if (!(callback instanceof WSPasswordCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			WSPasswordCallback passwordCallback = (WSPasswordCallback) callback;
			// The comparison is case-sensitive. When the identifier differs, no password is set,
			// and that is how another username ends up refused.
			if (username.equals(passwordCallback.getIdentifier())) {
				passwordCallback.setPassword(password);
			}
		}
	}
}
