/*
 * Configuration screen for one placed widget, built in code. It serves only the random verse
 * widget and the theme folder and combined widgets, and finishes for any other provider or a
 * missing id. onCreate builds labelled spinners through addChoiceRow, which records each spinner
 * and its label/value pairs under a setting key so selectedValue can map the current position back
 * to a value. addColorPicker must follow the row with the same key and keeps the custom hex colour
 * in selectedValues. Preferences are read per widget with keys such as scope_ followed by the id,
 * and the save button hands the shared state to SaveSettingsClickListener.
 */
package com.sylera.lupar12;

import kotlin.Pair;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.bible.ColorDialogOpener;
import app.bible.CustomVisibilityListener;
import app.bible.InsetsPaddingListener;
import app.bible.SaveSettingsClickListener;
import app.bible.WidgetStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import listeners.SelectionListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WidgetSettingsActivity extends Activity {
    /**
     * Id of the widget being configured; -1 means none was passed and onCreate finishes.
     */
    public int widgetId = -1;
    /**
     * Spinner per setting key, filled by addChoiceRow in row order.
     */
    public final LinkedHashMap<String, Spinner> spinners = new LinkedHashMap<>();
    /**
     * Hex colour per key, seeded by addColorPicker with the stored custom colour or a default.
     */
    public final LinkedHashMap<String, String> selectedValues = new LinkedHashMap<>();
    /**
     * Option pairs per key. Each is the same list the matching spinner's adapter was built from,
     * so positions line up.
     */
    public final LinkedHashMap<String, List<Pair>> optionLists = new LinkedHashMap<>();
    /**
     * Book row, shown only while scope is book; held in a field so its visibility can be changed
     * after onCreate.
     */
    public LinearLayout bookRow;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // The result is set to canceled first, so any finish before saving reports the
        // configuration as cancelled to the widget host.
        setResult(RESULT_CANCELED);
        if (widgetId < 0) {
            finish();
            return;
        }
        // A null info or provider leaves providerName null. That matches neither check below, so
        // the screen closes.
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId);
        ComponentName provider = info != null ? info.provider : null;
        String providerName = provider != null ? provider.getClassName() : null;
        boolean isRandom = RandomVerseWidget.class.getName().equals(providerName);
        // Theme covers both the theme folder and the combined widget; fixed, parallel and all
        // other providers are rejected below.
        boolean isTheme = ThemeFolderWidget.class.getName().equals(providerName) || CombinedVerseWidget.class.getName().equals(providerName);
        if (!isRandom && !isTheme) {
            finish();
            return;
        }
        SharedPreferences prefs = WidgetStore.getPrefs(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(22), dp(24), dp(28));
        root.setBackgroundColor(Color.rgb(17, 19, 22));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(17, 19, 22));
        // fillViewport stretches the content to full height when it is shorter than the screen.
        scroll.setFillViewport(true);
        scroll.addView(root);
        scroll.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
        setContentView(scroll);

        TextView title = new TextView(this);
        // The title is chosen in the order random widget, combined widget, then plain theme folder
        // widget.
        title.setText(isRandom ? "Zufälliger Bibelvers" : CombinedVerseWidget.class.getName().equals(providerName) ? "Themen & Parallelstellen" : "Themenordner");
        title.setTextSize(25.0F);
        title.setTextColor(Color.WHITE);
        title.setPadding(0, 0, 0, dp(20));
        root.addView(title);

        if (isRandom) {
            // Scope defaults to all when nothing is stored for this widget.
            addChoiceRow(root, "scope", "Bereich", Arrays.<Pair>asList(new Pair("Ganze Bibel", "all"), new Pair("Altes Testament", "AT"), new Pair("Neues Testament", "NT"), new Pair("Einzelnes Buch", "book")), prefs.getString("scope_" + widgetId, "all"));
            List<Pair> books;
            SQLiteDatabase db = WidgetStore.openVerseDatabase(this);
            List<String> bookNames;
            if (db != null) {
                // Closes the cursor and the database, also when reading fails
                try (SQLiteDatabase database = db;
                    Cursor cursor = database.rawQuery("SELECT book FROM widget_verses "
                        + "WHERE translation = 'lut1912' GROUP BY book ORDER BY MIN(id)", null)) {
                    List<String> names = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        names.add(cursor.getString(0));
                    }
                    bookNames = names;
                }
            } else {
                // Without a database the book list is empty.
                bookNames = Collections.emptyList();
            }

            books = new ArrayList<>(bookNames.size());
            for (String book : bookNames) {
                // Book names serve as both label and stored value.
                books.add(new Pair(book, book));
            }
            String key = "book_" + widgetId;
            // The default book is the first one listed. With no books it is null, which matches no
            // option, so addChoiceRow falls back to index 0.
            Pair first = books.isEmpty() ? null : books.get(0);
            bookRow = addChoiceRow(root, "book", "Buch", books, prefs.getString(key, first != null ? (String) first.getSecond() : null));
            // The row starts hidden unless the scope spinner now shows book; for example, a stored
            // scope of NT hides it.
            bookRow.setVisibility("book".equals(selectedValue("scope")) ? View.VISIBLE : View.GONE);
            Spinner scope = spinners.get("scope");
            if (scope != null) {
                scope.setOnItemSelectedListener(new SelectionListener(2, this));
            }
            // Frequency defaults to daily and translation to lut1912 when nothing is stored.
            addChoiceRow(root, "frequency", "Wechsel", Arrays.<Pair>asList(new Pair("Stündlich", "hourly"), new Pair("Täglich", "daily"), new Pair("Wöchentlich", "weekly")), prefs.getString("frequency_" + widgetId, "daily"));
            addChoiceRow(root, "translation", "Übersetzung", Arrays.<Pair>asList(new Pair("Luther 1912", "lut1912"), new Pair("Luther 1545", "lut1545"), new Pair("BdF Jantzen-Jettel 2026", "bdf"), new Pair("Elberfelder 1905", "elb1905"), new Pair("Menge 1939", "menge1939"), new Pair("Schlachter 1951", "schl1951"), new Pair("NeÜ bibel.heute", "neue"), new Pair("King James Version 1769", "kjv1769")), prefs.getString("translation_" + widgetId, "lut1912"));
        } else {
            JSONArray folders = WidgetStore.getFolders(this);
            // A placeholder with value -1 leads the list, matching the default used for a missing
            // folder preference.
            List<Pair> folderOptions = new ArrayList<>(Arrays.asList(new Pair[]{ new Pair("Bitte Thema auswählen", "-1") }));
            for (int index = 0; index < folders.length(); index++) {
                // Entries that are not objects are skipped; optInt gives 0 when a folder has no
                // numeric id.
                JSONObject folder = folders.optJSONObject(index);
                if (folder != null) {
                    String name = folder.optString("name");
                    String id = String.valueOf(folder.optInt("id"));
                    folderOptions.add(new Pair(name, id));
                }
            }
            // A list holding only the placeholder means no folders are known yet, so a hint is
            // shown above the spinner.
            if (folderOptions.size() == 1) {
                TextView fallback = new TextView(this);
                fallback.setText("Öffne LUPAR12 einmal, damit deine Themenordner hier erscheinen.");
                fallback.setTextSize(16.0F);
                fallback.setTextColor(Color.WHITE);
                fallback.setPadding(0, 0, 0, dp(18));
                root.addView(fallback);
            }
            // Folder ids are stored as ints and turned into strings to match option values; for
            // example, folder_5 = 3 selects the option with value "3".
            addChoiceRow(root, "folder", "Themenordner", folderOptions, String.valueOf(prefs.getInt("folder_" + widgetId, -1)));
        }

        if (isRandom) {
            String inkSetting = prefs.getString("ink_" + widgetId, "white");
            if (inkSetting == null) inkSetting = "white";
            // A stored ink starting with # is a custom colour: the spinner shows custom, and the
            // hex goes to the colour picker.
            addChoiceRow(root, "ink", "Schriftfarbe", Arrays.<Pair>asList(new Pair("Weiß", "white"), new Pair("Schwarz", "black"), new Pair("Gold", "gold"), new Pair("Eigene Farbe", "custom")), inkSetting.startsWith("#") ? "custom" : inkSetting);
            addColorPicker(root, "ink", inkSetting);
            String backgroundSetting = prefs.getString("background_" + widgetId, "transparent");
            if (backgroundSetting == null) backgroundSetting = "transparent";
            // Background follows the same rule, defaulting to transparent.
            addChoiceRow(root, "background", "Hintergrund", Arrays.<Pair>asList(new Pair("Transparent", "transparent"), new Pair("Schwarz", "midnight"), new Pair("Weiß", "white"), new Pair("Gold", "gold"), new Pair("Eigene Farbe", "custom")), backgroundSetting.startsWith("#") ? "custom" : backgroundSetting);
            addColorPicker(root, "background", backgroundSetting);
            addChoiceRow(root, "typeface", "Schriftart", Arrays.<Pair>asList(new Pair("System", "system"), new Pair("Inter", "inter"), new Pair("Cormorant Garamond", "cormorant"), new Pair("Source Sans 3", "sourceSans"), new Pair("Merriweather", "merriweather")), prefs.getString("typeface_" + widgetId, "system"));

            // Font sizes 14 to 40 inclusive
            List<Pair> sizes = new ArrayList<>();
            // A stored size outside this range matches no option, so the spinner shows the first
            // one, 14.
            for (int size = 14; size <= 40; size++) {
                sizes.add(new Pair(String.valueOf(size), String.valueOf(size)));
            }
            // Size defaults to 20 when nothing is stored.
            addChoiceRow(root, "size", "Schriftgröße", sizes, String.valueOf(prefs.getInt("size_" + widgetId, 20)));
        }

        Button save = new Button(this);
        save.setText("Für Widget bestätigen");
        save.setTextColor(Color.BLACK);
        save.setBackgroundColor(Color.rgb(138, 169, 190));
        // Until this listener acts, the result set at the start stays canceled.
        save.setOnClickListener(new SaveSettingsClickListener(this, isTheme, prefs, isRandom));
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        saveParams.topMargin = dp(24);
        save.setLayoutParams(saveParams);
        root.addView(save);
    }

    /**
     * Builds a labelled spinner and registers its options under key for selectedValue. Each
     * option's first becomes a label and its second is matched against selected. No match selects index 0.
     * A repeated key replaces the earlier entries.
     */
    public final LinearLayout addChoiceRow(LinearLayout parent, String key, String label, List<Pair> options, String selected) {
        optionLists.put(key, options);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(label);
        text.setTextSize(15.0F);
        text.setTextColor(Color.rgb(138, 169, 190));
        text.setPadding(0, dp(10), 0, dp(4));
        row.addView(text);
        Spinner spinner = new Spinner(this);
        List<String> labels = new ArrayList<>(options.size());
        for (Pair option : options) labels.add((String) option.getFirst());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int selectedIndex = 0;
        for (int index = 0; index < options.size(); index++) {
            // equals is called on the option value, so a null selected matches nothing and leaves
            // index 0.
            if (options.get(index).getSecond().equals(selected)) {
                selectedIndex = index;
                break;
            }
        }
        spinner.setSelection(selectedIndex);
        row.addView(spinner);
        parent.addView(row);
        // The spinner is registered under key only here. addColorPicker looks it up, so it must
        // run after this row exists.
        spinners.put(key, spinner);
        // The row is returned so callers can toggle its visibility, as is done for the book row.
        return row;
    }

    /**
     * Adds the spectrum picker button for key below its spinner. It must follow addChoiceRow for
     * the same key; otherwise no spinner is found, and the button stays hidden and gets no
     * listener.
     */
    public final void addColorPicker(LinearLayout parent, String key, String current) {
        // A current value that is not hex, such as white, falls back to a default hex, so this key
        // always gets a hex entry.
        String hex = current.startsWith("#") ? current : "#DEBA70";
        selectedValues.put(key, hex);
        Button picker = new Button(this);
        picker.setText("Farbe im Spektrum wählen");
        picker.setTextColor(Color.WHITE);
        picker.setBackgroundColor(Color.rgb(39, 45, 52));
        picker.setOnClickListener(new ColorDialogOpener(picker, this, key));
        // The button is visible only while the spinner shows custom.
        picker.setVisibility("custom".equals(selectedValue(key)) ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        params.topMargin = dp(4);
        picker.setLayoutParams(params);
        parent.addView(picker);
        Spinner spinner = spinners.get(key);
        // This replaces any earlier selection listener on that spinner.
        if (spinner != null) spinner.setOnItemSelectedListener(new CustomVisibilityListener(picker, this, key));
    }

    /**
     * Maps the spinner position back to that option's second. Returns null for an unknown key, or when
     * nothing is selected and the position is -1.
     */
    public final String selectedValue(String key) {
        Spinner spinner = spinners.get(key);
        if (spinner == null) return null;
        List<Pair> options = optionLists.get(key);
        if (options == null) return null;
        int position = spinner.getSelectedItemPosition();
        // The bounds check covers position -1, meaning no selection, and a spinner with more items
        // than stored options.
        Pair selected = position >= 0 && position < options.size() ? options.get(position) : null;
        return selected == null ? null : (String) selected.getSecond();
    }

    /**
     * Converts dp to pixels by screen density, truncating: at density 2.75, dp(24) gives 66 and
     * dp(22) gives 60.5, truncated to 60.
     */
    public final int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
