package com.ibm.servlet.personalization.sessiontracking;

import javax.servlet.http.HttpSession;

/**
 * The type of a session created by a session context.
 */
public interface IHttpSession extends HttpSession {
}
