/*
 * Widget provider passing 1 to the base constructor and answering true when asked whether it is a
 * voice widget.
 */
package com.sylera.lupar12;

import app.bible.BaseWidgetProvider;

public final class VoiceSearchWidget extends BaseWidgetProvider {
    public final boolean voiceWidget;

    public VoiceSearchWidget() {
        super(1);
        voiceWidget = true;
    }

    @Override
    public final boolean isVoiceWidget() {
        return voiceWidget;
    }
}
