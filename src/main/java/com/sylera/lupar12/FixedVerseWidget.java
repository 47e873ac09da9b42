/*
 * Widget provider passing 0 to the shared base constructor and naming its own class through
 * getProviderClass.
 */
package com.sylera.lupar12;

import app.bible.BaseWidgetProvider;

public final class FixedVerseWidget extends BaseWidgetProvider {
    public final Class<?> providerClass = FixedVerseWidget.class;

    public FixedVerseWidget() {
        super(0);
    }

    @Override
    public final Class<?> getProviderClass() {
        return providerClass;
    }
}
