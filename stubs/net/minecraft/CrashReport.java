// Stand-in for the game's crash report (the host is not served here).
package net.minecraft;

public class CrashReport {
    private final String title;
    private final Throwable exception;

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public String getTitle() {
        return title;
    }

    public Throwable getException() {
        return exception;
    }
}
