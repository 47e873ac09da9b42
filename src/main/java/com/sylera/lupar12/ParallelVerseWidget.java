/*
 * Widget provider passing 0 to the shared base constructor and returning its own class from
 * getProviderClass.
 */
package com.sylera.lupar12;

import app.bible.BaseWidgetProvider;

public final class ParallelVerseWidget extends BaseWidgetProvider {
    public final Class<?> providerClass = ParallelVerseWidget.class;

    public ParallelVerseWidget() {
        super(0);
    }

    @Override
    public final Class<?> getProviderClass() {
        return providerClass;
    }
}
