/*
 * Runnable for a session timeout: when it fires it clears session.timeoutTask if that field still
 * points to this task, then invokes the action.
 */
package app.webview;

import app.bible.OfflineSpeechSession;

import kotlin.jvm.functions.Function0;

/**
 * Kind 3: a session's pending timeout. Once it runs, the session forgets it and the action runs.
 */
public final class TimeoutTask implements Runnable {
    public final int kind;
    public final OfflineSpeechSession session;
    public final Function0 action;

    public TimeoutTask(int kind, OfflineSpeechSession session, Function0 action) {
        this.kind = kind;
        this.session = session;
        this.action = action;
    }

    @Override
    public final void run() {
        // The identity check keeps a newer timeout stored after this one from being erased;
        // clearing before the action lets any timeout the action installs survive.
        if (session.timeoutTask == this) {
            session.timeoutTask = null;
        }
        action.invoke();
    }
}
