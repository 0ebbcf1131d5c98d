/*
 * Defines the single call that turns a message, with optional session and speaker context, into a
 * reply.
 */
package de.pelsalin.ai.resolvers;

import de.pelsalin.ai.ReturnMessage;
import de.pelsalin.security.Session;
import de.pelsalin.security.ident.Speaker;

public interface Resolver {
	
	public ReturnMessage resolve(String message, Session.SessionData session, Speaker speaker);
}
