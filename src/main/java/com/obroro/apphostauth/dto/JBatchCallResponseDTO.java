/*
 * The two counts are filled in two steps: the total when the object is built, the successes later
 * through the setter.
 */
package com.obroro.apphostauth.dto;

/**
 * The result of a change applied to many users: how many were asked for and how many were saved.
 */
public class JBatchCallResponseDTO {

    private final int totalCalls;
    /**
     * Stays 0 until set; when a patch of two users saves both, the test reads totalSuccesses as 2.
     */
    private int totalSuccesses;

    public JBatchCallResponseDTO(int totalCalls) {
        this.totalCalls = totalCalls;
    }

    public int getTotalCalls() {
        return totalCalls;
    }

    public int getTotalSuccesses() {
        return totalSuccesses;
    }

    public void setTotalSuccesses(int totalSuccesses) {
        this.totalSuccesses = totalSuccesses;
    }
}
