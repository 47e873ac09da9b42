/*
 * Drives MainActivity under Robolectric and plays the Dart side of its two method channels through
 * DartSide. Launch intents carrying a quick action or a widget route become one-shot pending
 * values: the activity stores them, a single take call hands them over, and the slot is empty
 * afterwards. An intent that arrives later through newIntent is also announced by a call back on
 * the same channel. The widget channel's setters write through to WidgetStore, and the tests read
 * the results back both over the channel and straight from the store.
 */
package com.sylera.lupar12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelsTest {
    /**
     * Channel names shared by every call below; an answer only comes back if MainActivity
     * registers a channel under exactly this name.
     */
    static final String ACTIONS = "lupar12/quick_actions";
    static final String WIDGETS = "lupar12/widgets";

    /**
     * Explicit intent for MainActivity with no action or extras; each test adds the action or
     * widget extras it needs.
     */
    static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test
    public void quickActionIsHandedToTheUiOnceAndSurvivesRecreation() {
        // setup() runs create, start and resume, so the action in the launch intent is already
        // pending before the first channel call.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent().setAction("com.example.lupar12.quick.voiceSearch")).setup();
        DartSide dart = new DartSide(controller.get());
        // The take call empties the slot: the first call returns the action name without its
        // prefix, and the second returns null.
        assertEquals("voiceSearch", dart.call(ACTIONS, "takePendingAction", null).value);
        assertNull(dart.call(ACTIONS, "takePendingAction", null).value);

        // From here on, calls that the activity makes to the Dart side on this channel are
        // collected in signals.
        List<String> signals = dart.recordCalls(ACTIONS);
        // newIntent reaches the running activity, which stores the new action and sends exactly
        // one actionAvailable, with no argument recorded.
        controller.newIntent(intent().setAction("com.example.lupar12.quick.myThemes"));
        assertEquals(Collections.singletonList("actionAvailable"), signals);

        // Nobody took myThemes before the recreation, so the new activity instance must still hold
        // it as pending.
        controller.recreate();
        assertEquals("myThemes", new DartSide(controller.get()).call(ACTIONS, "takePendingAction", null).value);
        // Method names the channel does not handle get a notImplemented answer rather than an
        // error.
        assertTrue(new DartSide(controller.get()).call(ACTIONS, "other", null).notImplemented);
    }

    @Test
    public void launcherShortcutsStartTheirQuickActions() throws Exception {
        // Every intent element in the shortcut XML must start a quick action that the channel
        // knows.
        android.content.res.XmlResourceParser shortcuts = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.shortcuts);
        int started = 0;
        for (int event = shortcuts.next(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = shortcuts.next()) {
            // Only intent start tags matter; the shortcut elements around them and all other
            // parser events are skipped.
            if (event != org.xmlpull.v1.XmlPullParser.START_TAG || !shortcuts.getName().equals("intent")) continue;
            String action = shortcuts.getAttributeValue("http://schemas.android.com/apk/res/android", "action");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent().setAction(action)).setup().get();
            // The pending value is the action string with the shared prefix removed, so prefix
            // plus value must give back the declared action.
            assertEquals("com.example.lupar12.quick." + new DartSide(activity).call(ACTIONS, "takePendingAction", null).value, action);
            started++;
        }
        // The shortcut file is expected to declare exactly three intents, each checked once above.
        assertEquals(3, started);
    }

    @Test
    public void unknownOrRelaunchedQuickActionsGiveNothing() {
        // An action with the right prefix but an unknown name leaves nothing pending.
        MainActivity unknown = Robolectric.buildActivity(MainActivity.class, intent().setAction("com.example.lupar12.quick.settings")).setup().get();
        assertNull(new DartSide(unknown).call(ACTIONS, "takePendingAction", null).value);
        // Even a known action is dropped when the launch comes from the recent-apps history, so an
        // old shortcut is not replayed.
        Intent fromHistory = intent().setAction("com.example.lupar12.quick.continueReading").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        MainActivity relaunched = Robolectric.buildActivity(MainActivity.class, fromHistory).setup().get();
        assertNull(new DartSide(relaunched).call(ACTIONS, "takePendingAction", null).value);
    }

    @Test
    public void widgetRoutesAreHandedOverOnce() {
        // The route and the widget id are both read from extras; the pending value is a map with
        // route and id keys.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent().putExtra("widgetRoute", "select").putExtra("appWidgetId", 7)).setup();
        DartSide dart = new DartSide(controller.get());
        Map<String, Object> route = new HashMap<>();
        route.put("route", "select");
        route.put("id", 7);
        // HashMap equality compares entries only, so Integer 7 must match the id exactly as the
        // channel returns it.
        assertEquals(route, dart.call(WIDGETS, "takePendingRoute", null).value);
        assertNull(dart.call(WIDGETS, "takePendingRoute", null).value);

        List<String> signals = dart.recordCalls(WIDGETS);
        // An unknown route name is ignored completely: nothing is stored and nothing is signalled.
        controller.newIntent(intent().putExtra("widgetRoute", "unknown").putExtra("appWidgetId", 3));
        // A verse route is only accepted together with widgetVerseId; an appWidgetId alone does
        // not count, so the next take still gives null.
        controller.newIntent(intent().putExtra("widgetRoute", "verse").putExtra("appWidgetId", 3));
        assertNull(dart.call(WIDGETS, "takePendingRoute", null).value);
        controller.newIntent(intent().putExtra("widgetRoute", "verse").putExtra("widgetVerseId", 16));
        // Of the three intents, only the accepted verse route produces a signal.
        assertEquals(Collections.singletonList("widgetRouteAvailable"), signals);
        route.put("route", "verse");
        route.put("id", 16);
        // For a verse route, the id in the map comes from widgetVerseId (16), not from
        // appWidgetId.
        assertEquals(route, dart.call(WIDGETS, "takePendingRoute", null).value);
    }

    @Test
    public void widgetDataIsStoredAndReadBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent()).setup().get();
        DartSide dart = new DartSide(activity);
        Map<String, Object> folder = new HashMap<>();
        folder.put("id", 4);
        folder.put("name", "Hoffnung");
        // Entries that are not maps are skipped without failing the call: two entries go in, the
        // call returns true, and the store holds one folder.
        assertEquals(Boolean.TRUE, dart.call(WIDGETS, "setThemeFolders", Arrays.asList(folder, "not a folder")).value);
        assertEquals(1, app.bible.WidgetStore.getFolders(activity).length());
        // Without a pending theme-style request, the take call returns null.
        assertNull(dart.call(WIDGETS, "takePendingThemeStyle", null).value);

        Map<String, Object> style = new HashMap<>();
        style.put("widgetID", 9);
        style.put("textColor", "gold");
        style.put("background", "#112233");
        style.put("typeface", "merriweather");
        // A requested size of 50 reads back as 40 further down, so the stored font size is capped.
        style.put("fontSize", "50");
        dart.call(WIDGETS, "setThemeWidgetAppearance", style);
        Map<String, Object> read = new HashMap<>();
        read.put("widgetID", 9);
        Map<?, ?> appearance = (Map<?, ?>) dart.call(WIDGETS, "getThemeWidgetAppearance", read).value;
        assertEquals("gold", appearance.get("textColor"));
        assertEquals("40", appearance.get("fontSize"));
        style.remove("widgetID");
        // Without widgetID the appearance cannot be tied to a widget, and the call fails with
        // error code WIDGET.
        assertEquals("WIDGET", dart.call(WIDGETS, "setThemeWidgetAppearance", style).errorCode);

        Map<String, Object> verse = new HashMap<>();
        verse.put("translationKey", "lut1912");
        verse.put("text", "Ein Vers.");
        verse.put("reference", "Johannes 3,16");
        verse.put("widgetID", 5);
        // The parallel verse is stored per widget id, while setVerse stores the one selected verse
        // without an id.
        assertEquals(Boolean.TRUE, dart.call(WIDGETS, "setParallelVerse", verse).value);
        verse.remove("widgetID");
        assertEquals(Boolean.TRUE, dart.call(WIDGETS, "setVerse", verse).value);
        Map<?, ?> selected = (Map<?, ?>) dart.call(WIDGETS, "getSelectedVerse", null).value;
        assertEquals("Ein Vers.", selected.get("text"));
        read.put("widgetID", 5);
        assertEquals("Johannes 3,16", ((Map<?, ?>) dart.call(WIDGETS, "getParallelVerse", read).value).get("reference"));
        // Reading a parallel verse without an argument map gives null instead of an error.
        assertNull(dart.call(WIDGETS, "getParallelVerse", null).value);
        verse.remove("text");
        // A verse without text is refused with false, whereas an unknown translation key fails
        // with error code WIDGET.
        assertEquals(Boolean.FALSE, dart.call(WIDGETS, "setVerse", verse).value);
        verse.put("text", "Ein Vers.");
        verse.put("translationKey", "unknown");
        assertEquals("WIDGET", dart.call(WIDGETS, "setVerse", verse).errorCode);

        Map<String, Object> position = new HashMap<>();
        position.put("verseID", 16);
        position.put("text", "Ein Vers.");
        // The reading position needs a reference; without one the call fails with error code
        // WIDGET.
        assertEquals("WIDGET", dart.call(WIDGETS, "setLastReadingPosition", position).errorCode);
        position.put("reference", "Johannes 3,16");
        // With a reference, any answer is enough; the stored JSON-like string is then checked
        // directly in the preferences.
        assertTrue(dart.call(WIDGETS, "setLastReadingPosition", position).answered);
        assertTrue(app.bible.WidgetStore.getPrefs(activity).getString("lastReadingPosition", "").contains("Johannes 3,16"));
        assertTrue(dart.call(WIDGETS, "unknownMethod", null).notImplemented);
    }
}
