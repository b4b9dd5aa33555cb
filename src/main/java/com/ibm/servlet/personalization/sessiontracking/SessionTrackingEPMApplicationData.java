package com.ibm.servlet.personalization.sessiontracking;

/**
 * Performance data of an application, handed in by the caller.
 */
public class SessionTrackingEPMApplicationData {
}
