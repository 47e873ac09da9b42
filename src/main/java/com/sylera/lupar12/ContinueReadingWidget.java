/*
 * Widget provider whose only behaviour is passing 1 to the shared base constructor.
 */
package com.sylera.lupar12;

import app.bible.BaseWidgetProvider;

public final class ContinueReadingWidget extends BaseWidgetProvider {
    public ContinueReadingWidget() {
        super(1);
    }
}
