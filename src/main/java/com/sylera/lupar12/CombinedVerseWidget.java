/*
 * Widget provider passing 0 to the shared base constructor and reporting its own class through
 * getProviderClass.
 */
package com.sylera.lupar12;

import app.bible.BaseWidgetProvider;

public final class CombinedVerseWidget extends BaseWidgetProvider {
    public final Class<?> providerClass = CombinedVerseWidget.class;

    public CombinedVerseWidget() {
        super(0);
    }

    @Override
    public final Class<?> getProviderClass() {
        return providerClass;
    }
}
