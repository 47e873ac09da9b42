package com.sylera.lupar12;

import app.bible.BaseWidgetProvider;

public final class VoiceSearchWidget extends BaseWidgetProvider {
    public final boolean parallel;

    public VoiceSearchWidget() {
        super(1);
        parallel = true;
    }

    /**
     * Always true, since it is set once in the constructor and never changed.
     */
    @Override
    public final boolean isParallel() {
        return parallel;
    }
}
