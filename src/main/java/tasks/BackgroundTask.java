/*
 * Runnable that closes the bibleSearch of the VoiceSearchChannel passed as target; any other
 * target type makes run throw ClassCastException.
 */
package tasks;

import app.bible.VoiceSearchChannel;

/**
 * Kind 3: closes the search database of a voice search channel.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;

    public BackgroundTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ((VoiceSearchChannel) target).bibleSearch.close();
    }
}
