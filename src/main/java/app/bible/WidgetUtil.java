/*
 * Builds the content of a home-screen verse widget. In normal mode it picks one verse from a local
 * SQLite table with a hash of the current hour, day or week, so the choice stays fixed for that
 * period, then fills a RemoteViews layout, shrinks the font until the text fits, sets a tap action
 * and pushes the views to the AppWidgetManager. Verse cards are drawn as bitmaps: drawVerseCard
 * sizes its bitmap with measureCardHeight, and both build the same two text layouts through
 * buildTextLayout. Smaller helpers draw stroke icons on a 24-unit grid, build broadcast and
 * settings PendingIntents, and turn JSON into Verse objects.
 */
package app.bible;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.sylera.lupar12.R;
import com.sylera.lupar12.WidgetSettingsActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import kotlin.math.MathKt;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetUtil {

    /**
     * Builds a broadcast to the given receiver carrying widget id, page and source as extras,
     * using the widget id as request code; e.g. defaults 16 with page 5 and source 7 sends page 0
     * and source 7, and 48 would reset both.
     */
    public static PendingIntent createWidgetBroadcast(Context context, Class<?> receiver, int widgetId, String action, int page, int source, int defaults) {
        // Bits 16 and 32 reset page and source to their defaults.
        if ((defaults & 16) != 0) {
            page = 0;
        }
        if ((defaults & 32) != 0) {
            source = -1;
        }
        Intent intent = new Intent(context, receiver);
        intent.setAction("com.example.lupar12.WIDGET_".concat(action));
        // Intent matching ignores extras, so the data URI encodes id, action, page and source;
        // without it, intents differing only in page or source would share one PendingIntent and
        // FLAG_UPDATE_CURRENT would overwrite its extras.
        intent.setData(Uri.parse("lupar12://widget/" + widgetId + "/" + action + "/" + page + "/" + source));
        intent.putExtra("appWidgetId", widgetId);
        intent.putExtra("page", page);
        intent.putExtra("source", source);
        return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Draws a card in three steps: a translucent rounded rectangle, then the bold reference label,
     * then the verse text, both laid out to the bitmap width minus padding on each side.
     */
    public static Bitmap drawVerseCard(VerseFragment fragment, int width, TextStyle style, float density) {
        Typeface typeface = style.face;
        int height = measureCardHeight(fragment, width, style, density);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Padding is 4dp in compact style and 10dp otherwise; it stays a float for the canvas
        // offset but is cut to an int for the layout width.
        float padding = (style.compact ? 4 : 10) * density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Card fill: the ink colour at low alpha.
        paint.setColor(style.ink & 0xffffff | 0x18000000);
        float radius = 12 * density;
        // The rectangle ends 2dp (compact) or 6dp above the bitmap bottom, leaving a transparent
        // strip; the fill keeps the ink RGB with alpha 0x18, e.g. ink 0xFF336699 fills with
        // 0x18336699.
        canvas.drawRoundRect(0.0f, 0.0f, width, height - ((style.compact ? 2 : 6) * density), radius, radius, paint);
        // The label size is 0.85 of the text size, capped at 12dp in compact style and 14dp
        // otherwise; e.g. a 40px text at density 2 gives min(34, 28) = 28px.
        StaticLayout referenceLayout = buildTextLayout(buildReferenceLabel(fragment), width - (((int) padding) * 2), Math.min(style.size * 0.85f, (style.compact ? 12 : 14) * density), typeface, style.ink, true);
        canvas.translate(padding, padding);
        referenceLayout.draw(canvas);
        // Moves below the label plus a 2dp or 3dp gap so the verse text starts under it, still
        // inset by the padding from the first translate.
        canvas.translate(0.0f, referenceLayout.getHeight() + ((style.compact ? 2 : 3) * density));
        buildTextLayout(fragment.text, width - (((int) padding) * 2), style.size, typeface, style.ink, false).draw(canvas);
        return bitmap;
    }

    /**
     * Returns a square bitmap 24dp on a side with a round-capped, round-joined stroke of 2 grid
     * units; the four direction names each draw a three-point chevron and return early.
     */
    public static Bitmap drawArrowIcon(String name, int color, float density) {
        float side = 24 * density;
        // roundToInt keeps the bitmap side whole, e.g. density 2.75 gives 66px.
        Bitmap bitmap = Bitmap.createBitmap(MathKt.roundToInt(side), MathKt.roundToInt(side), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Paths are drawn on a 24x24 grid.
        canvas.scale(density, density);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        // The name must be non-null, because a switch on a String dereferences it.
        switch (name) {
            case "up":
                path.moveTo(6.0f, 15.0f);
                path.lineTo(12.0f, 9.0f);
                path.lineTo(18.0f, 15.0f);
                canvas.drawPath(path, paint);
                return bitmap;
            case "down":
                path.moveTo(6.0f, 9.0f);
                path.lineTo(12.0f, 15.0f);
                path.lineTo(18.0f, 9.0f);
                canvas.drawPath(path, paint);
                return bitmap;
            case "left":
                path.moveTo(15.0f, 6.0f);
                path.lineTo(9.0f, 12.0f);
                path.lineTo(15.0f, 18.0f);
                canvas.drawPath(path, paint);
                return bitmap;
            case "right":
                path.moveTo(9.0f, 6.0f);
                path.lineTo(15.0f, 12.0f);
                path.lineTo(9.0f, 18.0f);
                canvas.drawPath(path, paint);
                return bitmap;
            default:
                break;
        }
        // Any other name: a rounded blob with four dots.
        path.moveTo(12.0f, 3.0f);
        path.cubicTo(0.0f, 3.0f, 0.0f, 21.0f, 12.0f, 21.0f);
        path.cubicTo(17.0f, 21.0f, 13.0f, 16.0f, 16.0f, 15.0f);
        path.cubicTo(24.0f, 15.0f, 24.0f, 3.0f, 12.0f, 3.0f);
        canvas.drawPath(path, paint);
        // The outline is stroked first, then the paint switches to fill for the dots of radius
        // 1.25 units.
        paint.setStyle(Paint.Style.FILL);
        float[][] dots = {{7.0f, 10.0f}, {10.0f, 6.5f}, {15.0f, 6.5f}, {18.0f, 10.0f}};
        for (float[] dot : dots) {
            canvas.drawCircle(dot[0], dot[1], 1.25f, paint);
        }
        return bitmap;
    }

    /**
     * Returns rounded padding on both sides, both layout heights and a 4dp or 9dp extra, which
     * covers the 2dp or 3dp gap under the label plus the 2dp or 6dp strip the drawn rectangle
     * leaves at the bottom; e.g. compact at density 2 with a 30px label and 60px text gives 8 + 30
     * + 16 + 60 = 114px.
     */
    public static int measureCardHeight(VerseFragment fragment, int width, TextStyle style, float density) {
        Typeface typeface = style.face;
        int padding = MathKt.roundToInt((style.compact ? 4 : 10) * density);
        StaticLayout referenceLayout = buildTextLayout(buildReferenceLabel(fragment), width - (padding * 2), Math.min(style.size * 0.85f, (style.compact ? 12 : 14) * density), typeface, style.ink, true);
        StaticLayout textLayout = buildTextLayout(fragment.text, width - (padding * 2), style.size, typeface, style.ink, false);
        int height = referenceLayout.getHeight();
        return MathKt.roundToInt((style.compact ? 4 : 9) * density) + height + (padding * 2) + textLayout.getHeight();
    }

    /**
     * Lays out text without font padding, with simple line breaking, no hyphenation and lines
     * spaced at 1.08 times their height; bold asks Typeface.create for a bold variant of the given
     * face. The text must be non-null.
     */
    public static StaticLayout buildTextLayout(String text, int width, float textSize, Typeface typeface, int color, boolean bold) {
        // Drop trailing whitespace.
        int end = text.length();
        // Only the end is trimmed, so leading whitespace stays and an all-whitespace string gives
        // an empty layout.
        while (end > 0 && CharsKt.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        String trimmed = text.subSequence(0, end).toString();
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setColor(color);
        textPaint.setTypeface(bold ? Typeface.create(typeface, Typeface.BOLD) : typeface);
        // The width is clamped to at least 1px, so a widget too narrow for its padding still gets
        // a layout.
        return StaticLayout.Builder.obtain(trimmed, 0, trimmed.length(), textPaint, Math.max(1, width)).setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE).setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE).setLineSpacing(0.0f, 1.08f).build();
    }

    /**
     * Appends " · part/parts" only when the verse is split into more than one fragment, e.g. "John
     * 3:16" as part 2 of 3 gives "John 3:16 · 2/3"; a single part gives the bare reference.
     */
    public static String buildReferenceLabel(VerseFragment fragment) {
        String reference = fragment.verse.reference;
        int parts = fragment.parts;
        return reference + (parts > 1 ? " · " + fragment.part + "/" + parts : "");
    }

    /**
     * Inflates a card layout, sets its bitmap and a spoken description of label and text, and
     * appends it to the container's verseStack. The card's tap action depends on the mode, and it
     * gets none at all when the verse's source id is negative.
     */
    public static final void addCardView(Context context, int width, TextStyle style, float density, boolean selectMode, boolean selected, Class<?> provider, int widgetId, RemoteViews container, VerseFragment fragment) {
        RemoteViews card = new RemoteViews(context.getPackageName(), R.layout.verse_card);
        Bitmap cardBitmap = drawVerseCard(fragment, width, style, density);
        Verse verse = fragment.verse;
        card.setImageViewBitmap(R.id.verseCardImage, cardBitmap);
        card.setContentDescription(R.id.verseCardImage, buildReferenceLabel(fragment) + ". " + fragment.text);
        PendingIntent intent;
        // In select mode an unselected card broadcasts SELECT with its source id and page forced
        // to 0 by bit 16; a selected card, or any card outside select mode, opens the verse
        // instead.
        if (selectMode && !selected) {
            intent = createWidgetBroadcast(context, provider, widgetId, "SELECT", 0, verse.sourceId, 16);
        } else {
            intent = WidgetStore.createWidgetIntent(context, widgetId, "verse", verse.sourceId);
        }
        if (verse.sourceId >= 0) {
            card.setOnClickPendingIntent(R.id.verseCardImage, intent);
        }
        container.addView(R.id.verseStack, card);
    }

    /**
     * Chooses the verse: the passed data in select mode, otherwise a pick from the stored
     * settings. It then fills the widget layout, fits the text to widthDp by heightDp, sets the
     * tap action and updates the widget before returning the views. If the pick fails, verse stays
     * null, placeholder texts are shown and a tap opens the settings.
     */
    public static RemoteViews updateWidgetViews(Context context, AppWidgetManager manager, int widgetId, boolean selectMode, JSONObject data, TextStyle style, int widthDp, int heightDp) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject verse = null;
        if (selectMode) {
            verse = data;
        } else {
            SharedPreferences prefs = WidgetStore.getPrefs(context);
            // Picks a verse that stays the same for the current hour, day or week.
            pick:
            {
                // Each break pick abandons the pick with verse still null: an unconfigured widget,
                // an unknown translation, book scope without a book, no database, zero matching
                // rows, or no row at the offset.
                if (!prefs.getBoolean("configured_" + widgetId, false)) {
                    break pick;
                }
                String translation = "lut1912";
                String storedTranslation = prefs.getString("translation_" + widgetId, "lut1912");
                if (storedTranslation != null) {
                    translation = storedTranslation;
                }
                if (!WidgetStore.translationKeys.contains(translation)) {
                    break pick;
                }
                String scope = "all";
                String storedScope = prefs.getString("scope_" + widgetId, "all");
                if (storedScope != null) {
                    scope = storedScope;
                }
                String book = "";
                String storedBook = prefs.getString("book_" + widgetId, "");
                if (storedBook != null) {
                    book = storedBook;
                }
                String frequency = "daily";
                String storedFrequency = prefs.getString("frequency_" + widgetId, "daily");
                if (storedFrequency != null) {
                    frequency = storedFrequency;
                }
                // The calendar is set back to the start of the current period, so every refresh
                // inside it yields the same milliseconds and the same verse; e.g. daily at 14:37
                // becomes today 00:00:00.000, and an unknown frequency counts as daily.
                Calendar period = Calendar.getInstance();
                if (frequency.equals("hourly")) {
                    period.set(Calendar.MINUTE, 0);
                } else if (frequency.equals("weekly")) {
                    // Weekly moves to the locale's first day of the same week before clearing the
                    // hour and minute.
                    period.set(Calendar.DAY_OF_WEEK, period.getFirstDayOfWeek());
                    period.set(Calendar.HOUR_OF_DAY, 0);
                    period.set(Calendar.MINUTE, 0);
                } else {
                    period.set(Calendar.HOUR_OF_DAY, 0);
                    period.set(Calendar.MINUTE, 0);
                }
                period.set(Calendar.SECOND, 0);
                period.set(Calendar.MILLISECOND, 0);
                StringBuilder where = new StringBuilder("translation = ?");
                ArrayList<String> args = new ArrayList<>(Arrays.asList(translation));
                // Scope "all" and any unknown value add no filter; "NT" and "AT" filter by
                // testament with the scope value itself, and "book" by the stored book.
                switch (scope) {
                    case "book":
                        if (StringsKt.isBlank(book)) {
                            break pick;
                        }
                        where.append(" AND book = ?");
                        args.add(book);
                        break;
                    case "NT":
                    case "AT":
                        where.append(" AND testament = ?");
                        args.add(scope);
                        break;
                    default:
                        break;
                }
                SQLiteDatabase database = WidgetStore.openVerseDatabase(context);
                if (database == null) {
                    break pick;
                }
                try {
                    int count;
                    // The where clause holds only placeholders, and args supplies the translation,
                    // then the book or testament, in the same order.
                    try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM widget_verses WHERE " + where, args.toArray(new String[0]))) {
                        count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                    }
                    if (count == 0) {
                        break pick;
                    }
                    // Hashing period start, scope, book and translation gives an index that stays
                    // the same within a period and changes when any of these changes.
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] hash = digest.digest((period.getTimeInMillis() + "|" + scope + "|" + book + "|" + translation).getBytes(StandardCharsets.UTF_8));
                    long seed = 0L;
                    for (byte value : hash) {
                        // Folds the 32 hash bytes into a seed, masking the sign bit each step so
                        // it stays non-negative and the remainder below falls in 0 to count-1;
                        // e.g. a seed of 1000 with 7 rows gives offset 6.
                        seed = (seed * 31 + (value & 0xff)) & Long.MAX_VALUE;
                    }
                    int offset = (int) (seed % count);
                    // ORDER BY id gives the rows a fixed order, so the same offset picks the same
                    // verse as long as the table is unchanged.
                    try (Cursor cursor = database.rawQuery("SELECT source_id, reference, text FROM widget_verses WHERE " + where + " ORDER BY id LIMIT 1 OFFSET " + offset, args.toArray(new String[0]))) {
                        if (cursor.moveToFirst()) {
                            verse = new JSONObject().put("source_id", cursor.getInt(0)).put("reference", cursor.getString(1)).put("text", cursor.getString(2));
                        }
                    }
                } finally {
                    // Closing in finally releases the database even when a query or the digest
                    // throws.
                    database.close();
                }
            }
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.verse_widget);
        int background = style.background;
        int ink = style.ink;
        views.setInt(R.id.verseRoot, "setBackgroundColor", background);
        views.setViewVisibility(R.id.verseLoading, View.GONE);
        // The reference line is hidden in select mode, which is also why that mode keeps 22dp more
        // height for the text below.
        views.setViewVisibility(R.id.verseReference, selectMode ? View.GONE : View.VISIBLE);
        views.setTextColor(R.id.verseReference, ink);
        String reference;
        // optString with a null fallback returns null when the key is absent, so a missing verse
        // or reference falls back to the fixed placeholder.
        if (verse == null || (reference = verse.optString("reference", null)) == null) {
            reference = "Zuf\u00e4lliger Bibelvers";
        }
        views.setTextViewText(R.id.verseReference, reference);
        String text;
        if (verse == null || (text = verse.optString("text", null)) == null) {
            if (selectMode) {
                text = "Tippen, um einen Vers auszuw\u00e4hlen";
            } else {
                text = "Tippen, um das Widget einzustellen";
            }
        }
        // One text view per font; only the chosen one is shown.
        List<Integer> textViews = Arrays.asList(R.id.verseTextSystem, R.id.verseTextInter, R.id.verseTextCormorant, R.id.verseTextSourceSans, R.id.verseTextMerriweather);
        // The stored per-widget typeface wins; only when none is stored does the typeface in data
        // apply, and an unknown key or none selects the system view at index 0.
        String fontKey = WidgetStore.getPrefs(context).getString("typeface_" + widgetId, null);
        if (fontKey == null) {
            fontKey = data != null ? data.optString("typeface") : null;
        }
        int fontIndex = 0;
        if (fontKey != null) {
            switch (fontKey) {
                case "inter":
                    fontIndex = 1;
                    break;
                case "cormorant":
                    fontIndex = 2;
                    break;
                case "sourceSans":
                    fontIndex = 3;
                    break;
                case "merriweather":
                    fontIndex = 4;
                    break;
                default:
                    break;
            }
        }
        int shownView = textViews.get(fontIndex);
        float density = context.getResources().getDisplayMetrics().density;
        float textSize = style.size;
        // The available height is the widget height minus 24dp, and minus 22dp more when the
        // reference line shows, in pixels; e.g. 180dp high at density 2 gives (180 - 24 - 22) * 2
        // = 268px.
        int maxHeight = (int) ((heightDp - 24 - (selectMode ? 0 : 22)) * density);
        // Shrink the text by 1dp until it fits, but not below 11dp.
        while (textSize > 11 * density && buildTextLayout(text, (int) ((widthDp - 24) * density), textSize, style.face, style.ink, false).getHeight() > maxHeight) {
            // Each pass rebuilds the layout at the widget width minus 24dp; at density 2 a 40px
            // size steps 40, 38, ... and stops at 22px whatever the height.
            textSize -= density;
        }
        // All five views get the same text, colour and size, so the chosen font only changes which
        // one is visible.
        for (int viewId : textViews) {
            views.setViewVisibility(viewId, viewId == shownView ? View.VISIBLE : View.GONE);
            views.setTextColor(viewId, ink);
            views.setTextViewText(viewId, text);
            // Pixels, because textSize is already scaled by density.
            views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, textSize);
            // A limit of 100 lines lets the shrunken text wrap fully rather than be cut at the
            // layout's own limit.
            views.setInt(viewId, "setMaxLines", 100);
        }
        PendingIntent intent;
        // Select mode opens the selection, a picked verse opens that verse by its source id, and
        // having no verse opens the settings screen.
        if (selectMode) {
            intent = WidgetStore.createWidgetIntent(context, widgetId, "select", null);
        } else if (verse != null) {
            intent = WidgetStore.createWidgetIntent(context, widgetId, "verse", verse.optInt("source_id", -1));
        } else {
            intent = createSettingsIntent(context, widgetId);
        }
        views.setOnClickPendingIntent(R.id.verseRoot, intent);
        // The views are pushed to the host here, so callers get them back only for further use.
        manager.updateAppWidget(widgetId, views);
        return views;
    }

    /**
     * Opens the settings activity for one widget; the per-widget data URI and the widget id as
     * request code keep each widget's PendingIntent separate.
     */
    public static PendingIntent createSettingsIntent(Context context, int widgetId) {
        return PendingIntent.getActivity(context, widgetId, new Intent(context, WidgetSettingsActivity.class).putExtra("appWidgetId", widgetId).setData(Uri.parse("lupar12://widget/" + widgetId + "/settings")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Takes the source id from sourceVerseID when it parses as an integer, else from sourceID,
     * else source_id, else -1; e.g. {"sourceVerseID":"x","source_id":5} gives 5. A missing
     * reference or text becomes an empty string.
     */
    public static Verse parseVerse(JSONObject json) {
        String sourceVerseId = json.optString("sourceVerseID");
        Integer parsedId = StringsKt.toIntOrNull(sourceVerseId);
        int sourceId = parsedId != null ? parsedId.intValue() : json.optInt("sourceID", json.optInt("source_id", -1));
        String reference = json.optString("reference");
        String text = json.optString("text");
        return new Verse(sourceId, reference, text);
    }

    /**
     * A null array gives an immutable empty list; entries that are not JSON objects are skipped,
     * so the result can be shorter than the array.
     */
    public static List<Verse> parseVerses(JSONArray array) {
        if (array == null) {
            return Collections.emptyList();
        }
        int length = array.length();
        ArrayList<Verse> verses = new ArrayList<>();
        for (int index = 0; index < length; index++) {
            JSONObject object = array.optJSONObject(index);
            Verse verse = object != null ? parseVerse(object) : null;
            if (verse != null) {
                verses.add(verse);
            }
        }
        return verses;
    }
}
