/*
 * Widget provider passing 0 to the shared base constructor and giving its own class from
 * getProviderClass.
 */
package com.sylera.lupar12;

import app.bible.BaseWidgetProvider;

public final class ThemeFolderWidget extends BaseWidgetProvider {
    public final Class<?> providerClass = ThemeFolderWidget.class;

    public ThemeFolderWidget() {
        super(0);
    }

    @Override
    public final Class<?> getProviderClass() {
        return providerClass;
    }
}
