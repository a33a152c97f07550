/*
 * Holds the outcome of a session call: the response code and error message given at construction,
 * plus identifiers and timing values filled in later through setters. The good-session flag starts
 * false and can only be switched on.
 */
package com.dortevan.upa.framework.aaa;

public class AAASession {
    private String sessionid;
    private String base64Sessionid;
    private String uuid;
    private int idleTime;
    private int maxIdleTime;
    private int maxSessionTime;
    private int timeLeft;
    private int responseCode;
    private String errorMessage;
    /**
     * This field has package access, so package code can set it directly without setGoodSession.
     * No setter clears it.
     */
    boolean isGoodSession = false;

    /**
     * This is the only constructor, so every instance starts with a response code and message. The
     * identifier fields stay null and the timing fields stay zero until set.
     */
    public AAASession(int responseCode, String errorMessage) {
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
    }

    public String getSessionId() {
        return sessionid;
    }

    public void setSessionId(String sessionId) {
        this.sessionid = sessionId;
    }

    public String getBase64Sessionid() {
        return base64Sessionid;
    }

    public void setBase64Sessionid(String base64Sessionid) {
        this.base64Sessionid = base64Sessionid;
    }

    public boolean isGoodSession() {
        return isGoodSession;
    }

    /**
     * Marks the session good; nothing in this class turns the flag back off.
     */
    public void setGoodSession() {
        isGoodSession = true;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(int idleTime) {
        this.idleTime = idleTime;
    }

    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    public void setMaxIdleTime(int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    public int getMaxSessionTime() {
        return maxSessionTime;
    }

    public void setMaxSessionTime(int maxSessionTime) {
        this.maxSessionTime = maxSessionTime;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
