/*
 * Runs a database session context for one application through its jobs in turn and prints each
 * result. Arguments are the JDBC URL, the application name and "multirow"; any missing one falls
 * back to a default. It stores a session, checks ids, reloads and reads the session back,
 * invalidates it, and then waits for a short-lived second session to expire. The static Listener
 * flag carries the unbind notice from the session code back to main.
 */
package com.ibm.servlet.personalization.sessiontracking;

import java.io.Serializable;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Does the container's part: a database session context for one application,
 * then each of its jobs in turn. Arguments: JDBC URL, application name,
 * "multirow".
 */
public class SessionExample {
    /** An attribute that says when it is unbound */
    static class Listener implements HttpSessionBindingListener, Serializable {
        /**
         * Static, so main can read it through the class after the listener instance is handed to
         * the session; it becomes true on the first valueUnbound call in this JVM.
         */
        static boolean unbound = false;

        public void valueBound(HttpSessionBindingEvent e) {
        }

        public void valueUnbound(HttpSessionBindingEvent e) {
            unbound = true;
            System.out.println("listener told: " + e.getName() + " unbound from " + e.getSession().getId());
        }
    }

    /**
     * Run the example.
     */
    public static void main(String[] args) throws Exception {
        SessionContextParameters p = new SessionContextParameters();
        p.setSessionDBURL(args.length > 0 ? args[0] : "jdbc:derby:target/sessiondb;create=true");
        p.setSessionDBID("app");
        p.setSessionDBPWD("secret");
        // Multirow is on only when the third argument is exactly "multirow".
        p.setUsingMultirow(args.length > 2 && args[2].equals("multirow"));
        // One-second poll, so an expired session is noticed soon.
        p.setInvalidationCheckPollInterval(1);
        SessionApplicationParameters ap = new SessionApplicationParameters(args.length > 1 ? args[1] : "exampleApp");
        DatabaseSessionContext ctx = new DatabaseSessionContext(p, ap, new SessionTrackingEPMApplicationData());
        System.out.println("set-up:\n" + ctx);

        IHttpSession s = ctx.createSession("session1");
        s.setAttribute("user", "alice");
        s.setAttribute("cart", "3 books");
        ctx.sync(s);
        System.out.println("create and store: created and synced session1 with user and cart");

        System.out.println("is id in use: session1 " + ctx.isSessionIdInUse("session1") + ", no-such-id " + ctx.isSessionIdInUse("no-such-id"));

        // Parameters are set first because reload re-registers the session table under the
        // application name.
        ctx.setAppParmsAfterReload(ap);
        ctx.reload();
        IHttpSession r = ctx.getSession("session1");
        System.out.println("read back after reload: session1 user=" + r.getAttribute("user") + " cart=" + r.getAttribute("cart"));

        r.invalidate();
        System.out.println("remove: invalidated session1, in use: " + ctx.isSessionIdInUse("session1"));

        IHttpSession t = ctx.createSession("session2");
        t.setMaxInactiveInterval(1);
        t.setAttribute("listener", new Listener());
        ctx.sync(t);
        // Waits at most 20 × 500 ms = 10 s, and stops early once session2 is no longer in use.
        for (int i = 0; i < 20 && ctx.isSessionIdInUse("session2"); i++)
            Thread.sleep(500);
        System.out.println("periodic invalidation: session2 (1 s max inactive) in use after the invalidator ran: " + ctx.isSessionIdInUse("session2") + ", listener told: " + Listener.unbound);
    }
}
