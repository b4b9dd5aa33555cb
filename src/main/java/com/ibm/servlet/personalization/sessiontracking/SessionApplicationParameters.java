package com.ibm.servlet.personalization.sessiontracking;

/**
 * The parameters of one web application.
 */
public class SessionApplicationParameters {
    private String appName;

    /**
     * Construct the parameters of the named application.
     */
    public SessionApplicationParameters(String appName) {
        this.appName = appName;
    }

    /**
     * The application's name.
     * 
     * @throws SessionApplicationParameterException
     *             if no name was given.
     */
    public String getAppName() throws SessionApplicationParameterException {
        if (appName == null)
            throw new SessionApplicationParameterException("no application name");
        return appName;
    }
}
