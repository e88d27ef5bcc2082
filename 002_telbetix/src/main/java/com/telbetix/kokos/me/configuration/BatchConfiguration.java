/*
 * Mutable holder of batch settings whose defaults are set where the fields are declared. Each
 * getter returns its field unchanged, and each setter overwrites it with no range or null check,
 * so any value a caller sets is kept as given.
 */
package com.telbetix.kokos.me.configuration;

public class BatchConfiguration {
    private boolean persistence = false;
    private String jdbcUrl = "postgresql://localhost:5432/postgres";
    private int threadCount = 25;
    private int threadPriority = 5;
    private int misfireThreshold = 60000;
    private int clusterCheckInterval = 20000;
    /**
     * Evaluates to 1000 * 60 * 60 * 2 = 7,200,000 (two hours in milliseconds), which fits well
     * inside the int maximum of about 2.1 billion.
     */
    private int gpeExecutionTimeout = 1000 * 60 * 60 * 2; // 2 hours

    public boolean isPersistence() {
        return persistence;
    }

    public void setPersistence(boolean persistence) {
        this.persistence = persistence;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public int getThreadPriority() {
        return threadPriority;
    }

    public void setThreadPriority(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    public int getMisfireThreshold() {
        return misfireThreshold;
    }

    public void setMisfireThreshold(int misfireThreshold) {
        this.misfireThreshold = misfireThreshold;
    }

    public int getClusterCheckInterval() {
        return clusterCheckInterval;
    }

    public void setClusterCheckInterval(int clusterCheckInterval) {
        this.clusterCheckInterval = clusterCheckInterval;
    }

    public int getGpeExecutionTimeout() {
        return gpeExecutionTimeout;
    }

    /**
     * Stored as given: zero or negative values are not rejected here.
     */
    public void setGpeExecutionTimeout(int gpeExecutionTimeout) {
        this.gpeExecutionTimeout = gpeExecutionTimeout;
    }
}
