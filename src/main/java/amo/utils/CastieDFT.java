/*
 * A mutable record that one download attempt fills in through setters and its caller reads back
 * through getters; the constructor sets only the URL and attempt limit.
 */
package amo.utils;

/**
 * The result of one DownloadFileTask attempt: success, error text and HTTP code (0 when no
 * response came).
 */
public class CastieDFT {
    private final String url;
    private final int maxAttempts;
    private int attempt;
    /**
     * Until they are set, the result reads as failed with empty error text and code 0, so an
     * attempt that never reports still looks like a failure.
     */
    private boolean success = false;
    private String error = "";
    private int code = 0;

    public CastieDFT(String url, int maxAttempts) {
        this.url = url;
        this.maxAttempts = maxAttempts;
    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
