/*
 * Runs the app's home-screen widget providers under Robolectric the way a launcher would, then
 * checks what each widget shows and where its taps lead. place binds an id to a provider, stores
 * its size options and sends an update broadcast to a fresh provider instance. Data arrives the
 * way the app sends it, as DartSide calls under WIDGETS, or as direct writes to the shared
 * WidgetStore preferences. The tests then read back the views the shadow manager inflates for each
 * id. All tests share those preferences, and every per-widget key ends in "_" plus the widget id,
 * which delete relies on.
 */
package com.sylera.lupar12;

import static android.appwidget.AppWidgetManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.*;
import android.view.*;
import android.widget.*;

import app.bible.WidgetStore;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** The home-screen widgets placed, drawn, paged and tapped as on a launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    /**
     * SETTINGS is the configure activity that place reads from a provider's widget XML. The
     * random, theme-folder and combined widgets must declare it, and the other widgets declare
     * none (null).
     */
    static final String WIDGETS = "lupar12/widgets", SETTINGS = "com.sylera.lupar12.WidgetSettingsActivity";
    /**
     * A random widget shows this when it is unconfigured or when its settings give no verse.
     * shown() returns it unchanged because no database row matches it.
     */
    static final String UNSET = "Tippen, um das Widget einzustellen";
    static final String PS = "Ein treuer Hirte ist der Herr; er führt die Schafe zur grünen Weide.";
    static final String JOH = "Gott hat die Menschen geliebt und ihnen seinen Sohn geschenkt, damit sie im Glauben das Leben finden.";
    /**
     * Folder id 1, named Trost, with three verses. The third verse joins both texts twice, so in
     * landscape it is long enough to be split into three parts (Teil 1/3 to 3/3).
     */
    static final List<Object> FOLDER = folder(verse(3, "Psalmen 23,1", PS), verse(5, "Johannes 3,16", JOH), verse(19, "Jesaja 40,31", String.join(" ", PS, JOH, PS, JOH)));
    final Application ctx = RuntimeEnvironment.getApplication();
    final AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
    /**
     * The same preferences the providers read; tests write settings such as "folder_7" straight
     * into them.
     */
    final SharedPreferences prefs = WidgetStore.getPrefs(ctx);

    /**
     * Reads pairs as key, value in turn. An odd count throws at pairs[i + 1], and a repeated key
     * keeps its last value.
     */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * sourceID is what a verse card's tap carries as widgetVerseId, so route reads 5 back for
     * Johannes 3,16.
     */
    static Map<String, Object> verse(int id, String reference, String text) {
        return map("sourceID", id, "reference", reference, "text", text);
    }

    /**
     * The folder id is always 1, so folder() with no verses empties the same folder that
     * "folder_7" and "folder_9" select.
     */
    static List<Object> folder(Object... verses) {
        return Arrays.asList(map("id", 1, "name", "Trost", "verses", Arrays.asList(verses)));
    }

    /**
     * Each call builds and sets up a new MainActivity, so a test that pushes several times keeps
     * one DartSide.
     */
    DartSide dart() {
        return new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** A system widget broadcast, to a new provider instance. */
    void send(Class<?> provider, Intent intent) {
        ((BroadcastReceiver) ReflectionHelpers.callConstructor(provider)).onReceive(ctx, intent.setClass(ctx, provider));
        // Runs what the provider posted to the main looper, so the views are redrawn before the
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Places a widget sized min/max width, min/max height (dp); gives the configure activity its manifest entry names. */
    String place(Class<?> provider, int id, int... dp) throws Exception {
        // Only the provider component is filled in; the size comes from the options bundle
        // instead.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(ctx, provider);
        // Looks up the appwidget-provider XML resource named in the receiver's manifest meta-data.
        XmlResourceParser xml = ctx.getResources().getXml(ctx.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA).metaData.getInt(META_DATA_APPWIDGET_PROVIDER));
        while (xml.next() != XmlResourceParser.START_TAG) { }
        // The shadow manager must know the provider before bindAppWidgetId can attach the id to
        // it.
        shadowOf(manager).addInstalledProvider(info);
        shadowOf(manager).bindAppWidgetId(id, info.provider);
        // The options are stored before the update, so the first draw already sees the size.
        manager.updateAppWidgetOptions(id, size(dp));
        send(provider, new Intent(ACTION_APPWIDGET_UPDATE).putExtra(EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Gives null when the XML declares no configure attribute.
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
    }

    /**
     * Order is min width, max width, min height, max height; fewer than four values throw. For
     * example, size(180, 180, 100, 100) gives a fixed 180×100 dp box.
     */
    static Bundle size(int... dp) {
        Bundle options = new Bundle();
        String[] keys = {OPTION_APPWIDGET_MIN_WIDTH, OPTION_APPWIDGET_MAX_WIDTH, OPTION_APPWIDGET_MIN_HEIGHT, OPTION_APPWIDGET_MAX_HEIGHT};
        for (int i = 0; i < 4; i++) options.putInt(keys[i], dp[i]);
        return options;
    }

    void resize(Class<?> provider, int id, int... dp) {
        manager.updateAppWidgetOptions(id, size(dp));
        // The provider gets the same bundle both through the manager and in the broadcast's
        // extras.
        send(provider, new Intent(ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(EXTRA_APPWIDGET_ID, id).putExtra(EXTRA_APPWIDGET_OPTIONS, size(dp)));
    }

    /** The launcher drops the widget, the system tells its provider; none of its keys stay. */
    void delete(Class<?> provider, int id) {
        ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(manager), "widgetInfos")).remove(id);
        // By this point the shadow no longer lists the id, so the provider handles the deletion as
        // if the launcher had already dropped it.
        send(provider, new Intent(ACTION_APPWIDGET_DELETED).putExtra(EXTRA_APPWIDGET_ID, id));
        // For id 12, a leftover key such as "frequency_12" fails here with its name as the
        // message.
        for (String key : prefs.getAll().keySet()) assertFalse(key, key.endsWith("_" + id));
    }

    View find(int id, int viewId) {
        // Reads the views inflated from the latest RemoteViews for the id; it gives null when the
        // layout has no such view.
        return shadowOf(manager).getViewFor(id).findViewById(viewId);
    }

    String text(int id, int viewId) {
        return ((TextView) find(id, viewId)).getText().toString();
    }

    View card(int id, int index) {
        // index counts the cards in the stack from 0, top first.
        return ((ViewGroup) find(id, R.id.verseStack)).getChildAt(index);
    }

    /** The page label; the cards in the stack, drawn bitmaps, by how their descriptions start. */
    void assertPage(int id, String label, String... starts) {
        assertEquals(label, text(id, R.id.pageLabel));
        // Counting the children makes an extra card fail as well as a missing one.
        assertEquals(starts.length, ((ViewGroup) find(id, R.id.verseStack)).getChildCount());
        for (int i = 0; i < starts.length; i++) {
            ImageView card = (ImageView) card(id, i);
            // A height above 0 proves the card was actually drawn, which needs the native graphics
            // mode the class runs under.
            assertTrue(((BitmapDrawable) card.getDrawable()).getBitmap().getHeight() > 0);
            String said = card.getContentDescription().toString();
            assertTrue(said, said.startsWith(starts[i]));
        }
    }

    /** Taps a view: a broadcast reaches its provider, an activity start is returned. */
    Intent tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when the tap only reached a provider as a broadcast and started no activity.
        return shadowOf(ctx).getNextStartedActivity();
    }

    String route(View view) {
        Intent i = tap(view);
        // Builds, for example, ".MainActivity select 3 -1": short class name, widgetRoute (null if
        // absent), appWidgetId, and widgetVerseId (-1 if absent). It throws if the tap started no
        // activity.
        return i.getComponent().getShortClassName() + " " + i.getStringExtra("widgetRoute") + " " + i.getIntExtra("appWidgetId", -1) + " " + i.getIntExtra("widgetVerseId", -1);
    }

    @Test
    public void fixedVerseWidgetAsksForAVerseThenShowsItInItsStyle() throws Exception {
        // The fixed widget declares no configure activity, so placing it needs no settings screen.
        assertNull(place(FixedVerseWidget.class, 3, 400, 400, 400, 400));
        assertEquals(View.GONE, find(3, R.id.verseReference).getVisibility());
        assertEquals("Tippen, um einen Vers auszuwählen", text(3, R.id.verseTextSystem));
        assertEquals(".MainActivity select 3 -1", route(find(3, R.id.verseRoot)));
        // A stored style with only a typeface switches the placeholder to the Inter text view; the
        // text stays the placeholder.
        prefs.edit().putString("selectedVerse_3", "{\"typeface\":\"inter\"}").apply();
        send(FixedVerseWidget.class, new Intent(ACTION_APPWIDGET_UPDATE).putExtra(EXTRA_APPWIDGET_IDS, new int[]{3}));
        assertEquals("Tippen, um einen Vers auszuwählen", text(3, R.id.verseTextInter));

        // Only the Cormorant view should then be visible, and it takes the colour gold as
        // 0xFFDEBA70.
        dart().call(WIDGETS, "setVerse", map("widgetID", 3, "translationKey", "lut1912", "reference", "Johannes 3,16", "text", JOH, "typeface", "cormorant", "textColor", "gold"));
        TextView shown = (TextView) find(3, R.id.verseTextCormorant);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.GONE, find(3, R.id.verseTextSystem).getVisibility());
        assertEquals(JOH, shown.getText().toString());
        assertEquals(0xFFDEBA70, shown.getCurrentTextColor());
        // At a 400×400 dp size the text is 30 px.
        assertEquals(30f, shown.getTextSize(), 0.01);
        // The fixed widget stays in select mode: a tap chooses another verse.
        assertEquals(".MainActivity select 3 -1", route(find(3, R.id.verseRoot)));
        // Shrinking to 180×100 dp must scale the text down, but not below 11.
        resize(FixedVerseWidget.class, 3, 180, 180, 100, 100);
        float smaller = ((TextView) find(3, R.id.verseTextCormorant)).getTextSize();
        assertTrue(smaller + "", smaller >= 11 && smaller < 30);
    }

    /** The bundled row a random widget shows: "translation book testament source_id". */
    String shown(int id) {
        String text = text(id, R.id.verseTextSystem);
        // Looks up the shown reference and text in the bundled verse table to learn which
        // translation, book and verse were picked.
        try (SQLiteDatabase db = WidgetStore.openVerseDatabase(ctx); Cursor row = db.rawQuery("SELECT translation||' '||book||' '||testament||' '||source_id FROM widget_verses WHERE reference=? AND text=?", new String[]{text(id, R.id.verseReference), text})) {
            // Falls back to the shown text when no row matches, for example UNSET.
            return row.moveToFirst() ? row.getString(0) : text;
        }
    }

    /** One refresh alarm: the next full hour (1), midnight (25) or week start (169), within those hours. */
    static void assertAlarm(ShadowAlarmManager alarms, int hours) {
        // All random widgets share one alarm, whatever their number.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        // For the hourly case at 14:20, the trigger is 15:00 and ahead is 40 minutes, within 1
        // hour.
        long ahead = at.getTimeInMillis() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= hours * 3_600_000L);
        // The sum of these non-negative fields is 0 only when each is 0. So the alarm falls on a
        // full hour, and for daily or weekly on midnight too.
        assertEquals(0, at.get(Calendar.MINUTE) + at.get(Calendar.SECOND) + at.get(Calendar.MILLISECOND) + (hours > 1 ? at.get(Calendar.HOUR_OF_DAY) : 0));
        // Weekly alarms (169) must also fall on the default calendar's first day of the week.
        if (hours > 25) assertEquals(at.getFirstDayOfWeek(), at.get(Calendar.DAY_OF_WEEK));
    }

    @Test
    public void randomVerseWidgetPicksFromItsScopeForAPeriodUnderOneAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // The first draw after the update marks random widgets already placed as configured.
        assertEquals(SETTINGS, place(RandomVerseWidget.class, 11, 300, 300, 200, 200));
        // Widget 11 already shows a verse from the default lut1912 translation.
        assertTrue(shown(11), shown(11).startsWith("lut1912 "));
        place(RandomVerseWidget.class, 12, 300, 300, 200, 200);
        assertEquals("Zufälliger Bibelvers", text(12, R.id.verseReference));
        assertEquals(UNSET, shown(12));
        // An unconfigured widget opens the settings screen with no route and no verse id.
        assertEquals(".WidgetSettingsActivity null 12 -1", route(find(12, R.id.verseRoot)));
        // With the default daily period, the alarm is the next midnight.
        assertAlarm(alarms, 25);

        // Scope, book, frequency, translation as the settings screen saves them; the row shown.
        String[][] settings = {{"AT", "", "daily", "lut1912", "lut1912 .* AT \\d+"}, {"book", "Offenbarung", "daily", "lut1912", UNSET},
            {"book", "Römer", "daily", "lut1545", "lut1545 Römer NT 2"}, {"NT", "", "weekly", "kjv1769", "kjv1769 Johannes NT 5"}};
        for (String[] s : settings) {
            for (int id : new int[]{11, 12}) prefs.edit().putBoolean("configured_" + id, true).putString("scope_" + id, s[0]).putString("book_" + id, s[1]).putString("frequency_" + id, s[2]).putString("translation_" + id, s[3]).apply();
            WidgetStore.refreshAllWidgets(ctx);
            // The expected value is a pattern: the AT row accepts any book and source id, and an
            // empty pick is matched against UNSET.
            assertTrue(shown(11), shown(11).matches(s[4]));
            assertEquals(shown(11), shown(12));
        }
        // The last settings picked Johannes, source id 5, so a tap opens that verse.
        assertEquals(".MainActivity verse 11 5", route(find(11, R.id.verseRoot)));

        // Only widget 12 turns hourly, yet the one shared alarm moves to the next hour.
        prefs.edit().putString("frequency_12", "hourly").apply();
        WidgetStore.refreshAllWidgets(ctx);
        assertAlarm(alarms, 1);
        // Firing the alarm must refresh the widgets and schedule the next hourly alarm.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertAlarm(alarms, 1);
        // Widget 11 is weekly, so the hourly refresh leaves its verse unchanged.
        assertEquals("kjv1769 Johannes NT 5", shown(11));
        delete(RandomVerseWidget.class, 12);
        // Once the hourly widget is gone, the alarm falls back to the weekly period of widget 11.
        assertAlarm(alarms, 169);
        delete(RandomVerseWidget.class, 11);
        // With no random widget left, no alarm may stay scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void themeFolderWidgetPagesItsFolderTallAndShort() throws Exception {
        // The widget is 300–500 dp wide and 180–600 dp tall.
        assertEquals(SETTINGS, place(ThemeFolderWidget.class, 7, 300, 500, 180, 600));
        assertEquals("▱ Themenordner", text(7, R.id.themeTitle));
        // With no folder chosen, the page label is empty and one placeholder card stands in the
        // stack.
        assertPage(7, "", "Tippen, um einen Themenordner auszuwählen");
        assertEquals(".WidgetSettingsActivity null 7 -1", route(card(7, 0)));
        prefs.edit().putInt("folder_7", 1).apply();
        DartSide dart = dart();
        dart.call(WIDGETS, "setThemeFolders", folder());
        // An empty folder still shows a single card, with its own text.
        assertPage(7, "", "Dieser Themenordner ist leer");

        dart.call(WIDGETS, "setThemeFolders", FOLDER);
        assertEquals("▱ Trost", text(7, R.id.themeTitle));
        // The tall layout holds two cards per page, so the label reads "1–2 / 3".
        assertPage(7, "1–2 / 3", "Psalmen 23,1. ", "Johannes 3,16. ");
        assertEquals(".MainActivity verse 7 5", route(card(7, 1)));
        tap(find(7, R.id.previousButton));
        // previous on the first page leaves the page unchanged.
        assertPage(7, "1–2 / 3", "Psalmen 23,1. ", "Johannes 3,16. ");
        tap(find(7, R.id.nextButton));
        assertPage(7, "3 / 3", "Jesaja 40,31. Ein");

        // In landscape the widget is short: one card a page, the long verse in parts.
        RuntimeEnvironment.setQualifiers("+land");
        // The same size options now yield a short widget, because only the orientation has
        // changed.
        resize(ThemeFolderWidget.class, 7, 300, 500, 180, 600);
        // The short layout has no back button at all, so find gives null.
        assertNull(find(7, R.id.backButton));
        assertPage(7, "2 / 3", "Johannes 3,16. ");
        tap(find(7, R.id.nextButton));
        // In the short layout the long third verse is split into three parts, each marked in its
        // card and in the label.
        assertPage(7, "3 / 3 · Teil 1/3", "Jesaja 40,31 · 1/3. Ein");
        for (int i = 0; i < 3; i++) tap(find(7, R.id.nextButton));
        // Three taps from part 1 end on part 3, so next stops at the last part and does not wrap
        // around.
        assertPage(7, "3 / 3 · Teil 3/3", "Jesaja 40,31 · 3/3. ");

        dart.call(WIDGETS, "setThemeFolders", folder(verse(3, "Psalmen 23,1", PS)));
        assertPage(7, "1 / 1", "Psalmen 23,1. ");
        // When the folder shrinks to one verse, the stored page goes back to 0.
        assertEquals(0, prefs.getInt("page_7", -1));
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        assertEquals(View.INVISIBLE, find(7, R.id.nextButton).getVisibility());
    }

    @Test
    public void parallelVerseWidgetListsTheParallelsOfItsVerse() throws Exception {
        assertNull(place(ParallelVerseWidget.class, 5, 300, 300, 600, 600));
        assertEquals("⇄ Parallelstellen", text(5, R.id.themeTitle));
        assertPage(5, "", "Tippen, um den Ausgangsvers auszuwählen");
        // The placeholder card asks for a source verse through the parallelSelect route.
        assertEquals(".MainActivity parallelSelect 5 -1", route(card(5, 0)));

        // sourceVerseID is passed as a string, unlike the numeric ids of the parallels.
        dart().call(WIDGETS, "setParallelVerse", map("widgetID", 5, "translationKey", "lut1912", "reference", "Johannes 3,16", "text", JOH, "sourceVerseID", "5",
            "parallels", Arrays.asList(verse(2, "Römer 5,8", "Liebe."), verse(13, "Römer 12,10", "Ehre."))));
        // Three cards are shown, but the label counts only the two parallels; the source verse
        // card comes first.
        assertPage(5, "1–2 / 2", "Johannes 3,16. ", "Römer 5,8. ", "Römer 12,10. ");
        assertEquals(".MainActivity verse 5 5", route(card(5, 0)));
        // The third card is the second parallel, whose source id is 13.
        assertEquals(".MainActivity verse 5 13", route(card(5, 2)));
    }

    @Test
    public void combinedWidgetShowsTheParallelsOfAChosenFolderVerse() throws Exception {
        assertEquals(SETTINGS, place(CombinedVerseWidget.class, 9, 300, 300, 600, 600));
        prefs.edit().putInt("folder_9", 1).apply();
        dart().call(WIDGETS, "setThemeFolders", FOLDER);
        // The title puts the widget's heading and the folder name on two lines.
        assertEquals("THEMEN & PARALLELSTELLEN\nTrost", text(9, R.id.themeTitle));
        assertPage(9, "1–2 / 3", "Psalmen 23,1. ", "Johannes 3,16. ");
        assertEquals(View.GONE, find(9, R.id.backButton).getVisibility());

        // Tapping a folder card switches the widget to that verse's parallels and starts no
        // activity.
        assertNull(tap(card(9, 1)));
        // The parallel texts come from the app's own data, since nothing pushed in this test
        // contains them.
        assertPage(9, "1–2 / 2", "Johannes 3,16. ", "Römer 5,8. Die Liebe Gottes", "Römer 12,10. Habt einander");
        assertEquals(View.VISIBLE, find(9, R.id.backButton).getVisibility());
        assertEquals(".MainActivity verse 9 2", route(card(9, 1)));
        // back returns to the same folder page that was shown before.
        tap(find(9, R.id.backButton));
        assertPage(9, "1–2 / 3", "Psalmen 23,1. ", "Johannes 3,16. ");
    }

    @Test
    public void readingWidgetsShowTheLastPositionAndOpenTheirQuickActions() throws Exception {
        assertNull(place(ContinueReadingWidget.class, 21, 250, 250, 110, 110));
        assertEquals("Weiterlesen", text(21, R.id.title));
        assertEquals("Öffne die App, um dort weiterzulesen, wo du aufgehört hast.", text(21, R.id.text));
        // The title area's tap carries the quick-action intent action.
        assertEquals("com.example.lupar12.quick.continueReading", tap(find(21, R.id.widget)).getAction());
        dart().call(WIDGETS, "setLastReadingPosition", map("verseID", 16, "reference", "Johannes 3,16", "text", JOH));
        assertEquals("Johannes 3,16", text(21, R.id.title));
        assertEquals(JOH, text(21, R.id.text));
        assertEquals(View.VISIBLE, find(21, R.id.text).getVisibility());
        resize(ContinueReadingWidget.class, 21, 250, 250, 80, 80);
        // At 80 dp of height the verse text is hidden and only the title remains.
        assertEquals(View.GONE, find(21, R.id.text).getVisibility());

        assertNull(place(VoiceSearchWidget.class, 22, 250, 250, 110, 110));
        assertEquals("com.example.lupar12.quick.voiceSearch", tap(find(22, R.id.widget)).getAction());
    }
}
