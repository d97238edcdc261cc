/*
 * Builds the expected Authorization value once and compares each request's header to it exactly. A
 * missing header, another scheme or different spacing therefore all fail.
 */
package prisato;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Lets a REST call through only with the trigger's username and password as HTTP Basic
 * credentials; answers 401 otherwise.
 */
@Provider
public class AuthenticationHandler implements ContainerRequestFilter
{
	private final String credentials;

	public AuthenticationHandler(String username, String password)
	{
		this.credentials = "Basic " + Base64.getEncoder().encodeToString(
				(username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void filter(ContainerRequestContext request) {
		if (!credentials.equals(request.getHeaderString(HttpHeaders.AUTHORIZATION))) {
			// Aborting ends the request before any resource method runs, and the WWW-Authenticate
			// header tells clients to retry with Basic credentials.
			request.abortWith(Response.status(Response.Status.UNAUTHORIZED)
					.header(HttpHeaders.WWW_AUTHENTICATE, "Basic").build());
		}
	}
}
