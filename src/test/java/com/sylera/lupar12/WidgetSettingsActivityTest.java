/*
 * Checks WidgetSettingsActivity, the configure screen a launcher opens for a newly placed
 * home-screen widget. place() registers a provider with Robolectric's AppWidgetManager shadow and
 * binds a fresh id, and open() starts the activity with that id. The tests then drive its
 * spinners, pickers and confirm button, and read the chosen values from WidgetStore preferences
 * under keys ending in the widget id. Saving finishes with RESULT_OK and marks the widget
 * configured; widgets with nothing to set, or no id at all, end at once as cancelled. The redrawn
 * widget view is read back from the shadow to prove that saving also updated the widget.
 */
package com.sylera.lupar12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.bible.HueSaturationView;
import app.bible.WidgetStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsActivityTest {
    /**
     * Every placed widget takes the next value, so preference keys like frequency_<id> never
     * collide between widgets in one run.
     */
    static int nextId = 40;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return WidgetStore.getPrefs(app());
    }

    /** Places a widget the way a launcher does: an installed provider bound to a new id. */
    static int place(Class<?> provider, int layout) {
        // The provider info names this activity as its configure screen and gives the layout that
        // the shadow inflates for getViewFor.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app(), provider);
        info.initialLayout = layout;
        info.configure = new ComponentName(app(), WidgetSettingsActivity.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        shadowOf(manager).addInstalledProvider(info);
        int id = nextId++;
        // Binding ties the new id to the provider class, and the activity uses that to choose
        // which settings to show.
        shadowOf(manager).bindAppWidgetId(id, info.provider);
        return id;
    }

    static WidgetSettingsActivity open(Integer id) {
        Intent intent = new Intent(app(), WidgetSettingsActivity.class).setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        // With a null id the extra is left out, which covers a launch without any widget.
        if (id != null) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(WidgetSettingsActivity.class, intent).setup().get();
    }

    static void select(WidgetSettingsActivity activity, String key, int position) {
        activity.spinners.get(key).setSelection(position);
        // Spinner selection listeners run through posted messages, so idling is needed before the
        // bound rows and pickers update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** All views of one type under root, in layout order. */
    static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        // Depth-first, visiting the parent before its children, so the list keeps on-screen order,
        // which the index-based lookups below depend on.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Only the activity content is searched, so window decor text is left out and index 0 is
        // the screen title.
        for (TextView view : find(activity.findViewById(android.R.id.content), TextView.class, new ArrayList<>())) texts.add(view.getText().toString());
        return texts;
    }

    static Button button(Activity activity, String text) {
        // The whole decor view is searched; the first button with an exactly matching label wins.
        for (Button b : find(activity.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            if (b.getText().toString().equals(text)) return b;
        }
        // A missing label fails the test right here instead of causing a null reference later.
        throw new AssertionError("no button " + text);
    }

    static void save(WidgetSettingsActivity activity) {
        // The confirm button's label is the only way this helper finds it.
        button(activity, "Für Widget bestätigen").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertSaved(WidgetSettingsActivity activity, int id) {
        // A successful save finishes with RESULT_OK, echoes the widget id in the result intent and
        // sets configured_<id>.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(prefs().getBoolean("configured_" + id, false));
    }

    @Test
    public void endsAtOnceWithoutAWidgetOrForAFixedVerseWidget() {
        // Both a missing id and a fixed-verse widget end at once as cancelled without building any
        // spinner.
        int fixed = place(FixedVerseWidget.class, R.layout.verse_widget);
        for (Integer id : Arrays.asList(null, fixed)) {
            WidgetSettingsActivity activity = open(id);
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertTrue(activity.spinners.isEmpty());
        }
    }

    @Test
    public void randomWidgetStoresItsChoicesAndShowsTheVerse() {
        int id = place(RandomVerseWidget.class, R.layout.verse_widget);
        // Values stored before opening become the initial selections, while keys that were never
        // stored fall back to defaults.
        prefs().edit().putString("frequency_" + id, "weekly").putInt("size_" + id, 28).commit();
        WidgetSettingsActivity activity = open(id);
        assertEquals("Zufälliger Bibelvers", texts(activity).get(0));
        // Key order matches the spinners' on-screen order, which the keySet copy keeps.
        assertEquals(Arrays.asList("scope", "book", "frequency", "translation", "ink", "background", "typeface", "size"), new ArrayList<>(activity.spinners.keySet()));
        Map<String, String> shown = new HashMap<>();
        for (String key : activity.spinners.keySet()) shown.put(key, activity.selectedValue(key));
        Map<String, String> expected = new HashMap<>();
        // Pairs of key and expected value: stored frequency and size, with defaults for everything
        // else.
        String[] defaults = {"scope", "all", "book", "1. Mose", "frequency", "weekly", "translation", "lut1912", "ink", "white", "background", "transparent", "typeface", "system", "size", "28"};
        for (int i = 0; i < defaults.length; i += 2) expected.put(defaults[i], defaults[i + 1]);
        assertEquals(expected, shown);
        Spinner books = activity.spinners.get("book");
        List<Object> bookNames = new ArrayList<>();
        for (int i = 0; i < books.getCount(); i++) bookNames.add(books.getItemAtPosition(i));
        // The book choice is limited to these six books.
        assertEquals(Arrays.asList("1. Mose", "Psalmen", "Jesaja", "Matthäus", "Johannes", "Römer"), bookNames);
        // The book row is hidden while the scope is not by book, and the colour picker is hidden
        // while ink is not custom.
        assertEquals(View.GONE, activity.bookRow.getVisibility());
        assertEquals(View.GONE, button(activity, "Farbe im Spektrum wählen").getVisibility());

        // Position 3 is the by-book scope, which shows the book row; position 2 hides it again.
        select(activity, "scope", 3);
        assertEquals(View.VISIBLE, activity.bookRow.getVisibility());
        select(activity, "scope", 2);
        assertEquals(View.GONE, activity.bookRow.getVisibility());
        select(activity, "scope", 3);
        assertEquals(View.VISIBLE, activity.bookRow.getVisibility());
        // Positions pick Johannes, lut1545 and merriweather, as the saved values below confirm.
        select(activity, "book", 4);
        select(activity, "translation", 1);
        select(activity, "typeface", 4);
        save(activity);

        assertSaved(activity, id);
        SharedPreferences prefs = prefs();
        assertEquals("book", prefs.getString("scope_" + id, null));
        assertEquals("Johannes", prefs.getString("book_" + id, null));
        assertEquals("lut1545", prefs.getString("translation_" + id, null));
        assertEquals("weekly", prefs.getString("frequency_" + id, null));
        assertEquals("merriweather", prefs.getString("typeface_" + id, null));
        assertEquals("white", prefs.getString("ink_" + id, null));
        assertEquals("transparent", prefs.getString("background_" + id, null));
        // Settings the screen did not change keep their earlier or default values when saved.
        assertEquals(28, prefs.getInt("size_" + id, 0));
        // lut1545 holds one verse of Johannes, so the redrawn widget must show it.
        View widget = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
        assertEquals("Johannes 3,16", ((TextView) widget.findViewById(R.id.verseReference)).getText().toString());
        // The typeface picks which text view of the layout is shown, so merriweather uses its own
        // view.
        TextView text = widget.findViewById(R.id.verseTextMerriweather);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue(text.getText().toString().startsWith("Gott hat die Menschen geliebet"));
    }

    @Test
    public void colourPickerStoresTheChosenHex() {
        int id = place(RandomVerseWidget.class, R.layout.verse_widget);
        prefs().edit().putString("ink_" + id, "#336699").commit();
        WidgetSettingsActivity activity = open(id);
        // A stored hex that is not a preset selects the custom entry and shows that row's picker
        // button.
        assertEquals("custom", activity.selectedValue("ink"));
        List<Button> pickers = new ArrayList<>();
        for (Button b : find(activity.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            if (b.getText().toString().equals("Farbe im Spektrum wählen")) pickers.add(b);
        }
        Button ink = pickers.get(0);
        // Pickers appear in layout order, ink first and background second.
        Button background = pickers.get(1);
        assertEquals(View.VISIBLE, ink.getVisibility());
        assertEquals(View.GONE, background.getVisibility());
        // Background position 4 is custom and shows its picker; position 1 hides it again and is
        // saved as midnight.
        select(activity, "background", 4);
        assertEquals(View.VISIBLE, background.getVisibility());
        select(activity, "background", 1);
        assertEquals(View.GONE, background.getVisibility());

        ink.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Schriftfarbe", shadowOf(dialog).getTitle().toString());
        HueSaturationView square = find(dialog.getWindow().getDecorView(), HueSaturationView.class, new ArrayList<>()).get(0);
        // For #336699 (51, 102, 153), blue is the largest: hue = 240 + 60 × (51 − 102) / (153 −
        // 51) = 240 − 30 = 210.
        SeekBar hue = find(dialog.getWindow().getDecorView(), SeekBar.class, new ArrayList<>()).get(0);
        // The picker starts at the stored colour's hue (#336699 is 210 degrees).
        assertEquals(210, hue.getProgress());
        assertTrue(square.getWidth() > 0 && square.getHeight() > 0);
        // Top right corner: full saturation and full value.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.getWidth() * 0.5f, square.getHeight() * 0.5f, 0));
        // Moving past the right edge and above the top is clamped to the corner, which gives
        // saturation 1 and value 1.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, square.getWidth() + 30f, -20f, 0));
        hue.setProgress(120);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Hue 120 at full saturation and value is #00FF00, and the button label shows the chosen
        // colour.
        assertEquals("Farbe: #00FF00 · ändern", ink.getText().toString());

        save(activity);
        assertSaved(activity, id);
        // A custom colour is saved as its hex string, while presets keep their names.
        assertEquals("#00FF00", prefs().getString("ink_" + id, null));
        assertEquals("midnight", prefs().getString("background_" + id, null));
    }

    @Test
    public void themeFolderWidgetNeedsAFolderAndStartsItsPagesAgain() {
        int id = place(ThemeFolderWidget.class, R.layout.theme_widget);
        WidgetSettingsActivity empty = open(id);
        // With no folders stored yet, the screen shows a hint and a lone folder spinner.
        assertEquals(Arrays.asList("Themenordner", "Öffne LUPAR12 einmal, damit deine Themenordner hier erscheinen."), texts(empty).subList(0, 2));
        assertEquals(Arrays.asList("folder"), new ArrayList<>(empty.spinners.keySet()));
        save(empty);
        // Saving without a folder neither finishes nor writes configured_<id>.
        assertFalse(empty.isFinishing());
        assertFalse(prefs().contains("configured_" + id));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup().get();
        Map<String, Object> verse = new HashMap<>();
        verse.put("sourceID", 5);
        verse.put("reference", "Johannes 3,16");
        verse.put("text", "Ein Vers.");
        List<Object> folders = new ArrayList<>();
        // Two folders, ids 4 and 7, each holding the same verse.
        for (Object[] f : new Object[][]{{4, "Hoffnung"}, {7, "Trost"}}) {
            Map<String, Object> folder = new HashMap<>();
            folder.put("id", f[0]);
            folder.put("name", f[1]);
            folder.put("verses", Arrays.asList(verse));
            folders.add(folder);
        }
        assertEquals(Boolean.TRUE, new DartSide(main).call("lupar12/widgets", "setThemeFolders", folders).value);
        // Page, source and parallel-page values are stored so the test can check that picking a
        // new folder clears them.
        prefs().edit().putInt("folder_" + id, 4).putInt("page_" + id, 2).putInt("source_" + id, 5).putInt("parallelPage_" + id, 3).commit();

        WidgetSettingsActivity activity = open(id);
        assertFalse(texts(activity).contains("Öffne LUPAR12 einmal, damit deine Themenordner hier erscheinen."));
        Spinner spinner = activity.spinners.get("folder");
        // Position 0 is a placeholder ahead of the two folders, so Trost sits at position 2.
        assertEquals(3, spinner.getCount());
        assertEquals("Trost", spinner.getItemAtPosition(2));
        // The stored folder id 4 is preselected and returned as a string.
        assertEquals("4", activity.selectedValue("folder"));
        // Choosing the placeholder counts as no folder, so saving does not finish.
        select(activity, "folder", 0);
        save(activity);
        assertFalse(activity.isFinishing());

        select(activity, "folder", 2);
        save(activity);
        assertSaved(activity, id);
        SharedPreferences prefs = prefs();
        assertEquals(7, prefs.getInt("folder_" + id, -1));
        // Picking folder 7 resets both page counters to 0 and removes source_; a folder widget
        // never writes scope_.
        assertEquals(0, prefs.getInt("page_" + id, -1));
        assertEquals(0, prefs.getInt("parallelPage_" + id, -1));
        assertFalse(prefs.contains("source_" + id));
        assertFalse(prefs.contains("scope_" + id));
        View widget = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
        // The redrawn widget title is the folder name with a fixed prefix character.
        assertEquals("\u25b1 Trost", ((TextView) widget.findViewById(R.id.themeTitle)).getText().toString());
    }

    @Test
    public void combinedWidgetShowsItsOwnTitleOverTheFolderChoice() {
        int id = place(CombinedVerseWidget.class, R.layout.theme_widget);
        WidgetSettingsActivity activity = open(id);
        // A combined widget does not end at once; it shows its own title over the same folder-only
        // choice.
        assertFalse(activity.isFinishing());
        assertEquals("Themen & Parallelstellen", texts(activity).get(0));
        assertEquals(Arrays.asList("folder"), new ArrayList<>(activity.spinners.keySet()));
    }
}
