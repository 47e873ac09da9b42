/*
 * Keeps per-widget settings, chosen verses and theme folders in one SharedPreferences file and
 * turns them into home-screen widget content. Saving a style, folders or a verse ends in
 * refreshAllWidgets, which redraws every instance of the five widget providers and then re-arms a
 * single alarm for the random-verse widgets. updateWidget reads the stored style and verse and
 * hands fixed and random widgets to WidgetUtil. For folder, parallel and combined widgets it
 * builds the card list itself, splits it into pages that fit the widget height and renders the
 * saved page. Bundled SQLite files are copied from assets into filesDir on first use and then
 * opened.
 */
package app.bible

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.RemoteViews
import com.sylera.lupar12.CombinedVerseWidget
import com.sylera.lupar12.FixedVerseWidget
import com.sylera.lupar12.MainActivity
import com.sylera.lupar12.ParallelVerseWidget
import com.sylera.lupar12.R
import com.sylera.lupar12.RandomVerseWidget
import com.sylera.lupar12.ThemeFolderWidget
import java.io.File
import java.io.FileOutputStream
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

internal object WidgetStore {
    /**
     * Allowed translation keys; saveVerse rejects any verse whose translationKey is not in this
     * set.
     */
    @JvmField
    val translationKeys = setOf("lut1912", "lut1545", "bdf", "elb1905", "menge1939", "schl1951", "neue", "kjv1769")

    @JvmStatic
    fun loadStyle(context: Context, widgetId: Int?): Map<String, String> {
        // Each setting is read from a key suffixed with the widget id, with defaults white,
        // transparent, system and 20 when nothing is stored.
        val prefs = getPrefs(context)
        return mapOf(
            "textColor" to (prefs.getString("ink_$widgetId", "white") ?: "white"),
            "background" to (prefs.getString("background_$widgetId", "transparent") ?: "transparent"),
            "typeface" to (prefs.getString("typeface_$widgetId", "system") ?: "system"),
            "fontSize" to prefs.getInt("size_$widgetId", 20).toString()
        )
    }

    /**
     * A single private preferences file holds the data for all widgets, so per-widget values stay
     * apart only through the id suffix on each key.
     */
    @JvmStatic
    fun getPrefs(context: Context): SharedPreferences = context.getSharedPreferences("lupar_widgets", Context.MODE_PRIVATE)

    @JvmStatic
    fun openVerseDatabase(context: Context) = runCatching {
        // Copia o banco empacotado para filesDir na primeira vez e abre somente para leitura.
        val databaseFile = File(context.filesDir, "random_verses_350_161.sqlite")
        // The bundled file is copied to a temporary name and then renamed, so an interrupted copy
        // never leaves a partial file under the final name. A failed rename makes check throw, and
        // runCatching turns that, or any open error, into null.
        if (!databaseFile.exists()) {
            context.assets.open("random_verses.sqlite").use { input ->
                val temporary = File(databaseFile.path + ".tmp")
                temporary.outputStream().use { output -> input.copyTo(output) }
                check(temporary.renameTo(databaseFile))
            }
        }
        SQLiteDatabase.openDatabase(databaseFile.path, null, SQLiteDatabase.OPEN_READONLY)
    }.getOrNull()

    /**
     * Missing or malformed JSON yields an empty array instead of an exception.
     */
    @JvmStatic
    fun getFolders(context: Context) = runCatching { JSONArray(getPrefs(context).getString("folders", "[]")) }.getOrElse { JSONArray() }

    @JvmStatic
    fun loadSelectedVerse(context: Context, widgetId: Int?, parallel: Boolean): JSONObject? {
        val base = if (parallel) "parallelVerse" else "selectedVerse"
        // A non-negative id reads the widget's own key, for example selectedVerse_12; a null or
        // negative id reads the shared global key. Unparseable JSON returns null.
        val key = if (widgetId != null && widgetId >= 0) "${base}_$widgetId" else base
        return getPrefs(context).getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
    }

    // Copia uma unica vez as preferencias globais antigas para as chaves por widget.
    fun migrateLegacyPrefs(context: Context) {
        val prefs = getPrefs(context)
        // The migrated320 flag makes this run at most once, although updateWidget calls it on
        // every redraw.
        if (prefs.getBoolean("migrated320", false)) return
        val edit = prefs.edit()
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, FixedVerseWidget::class.java))
        val oldVerse = prefs.getString("selectedVerse", null)
        // Only widgets that exist at migration time get the old global verse, and only if one was
        // stored.
        ids.forEach { id -> if (oldVerse != null) edit.putString("selectedVerse_$id", oldVerse) }
        // Every existing random widget is marked configured.
        manager.getAppWidgetIds(ComponentName(context, RandomVerseWidget::class.java)).forEach { id -> edit.putBoolean("configured_$id", true) }
        edit.putBoolean("migrated320", true).apply()
    }

    @JvmStatic
    fun saveStyle(context: Context, widgetId: Int, style: Map<String, Any?>) {
        // The size is clamped to 14..40, so "50" becomes 40 and a missing or non-numeric value
        // becomes 20.
        val fontSize = style["fontSize"]?.toString()?.toIntOrNull()?.coerceIn(14, 40) ?: 20
        getPrefs(context).edit()
            .putString("ink_$widgetId", style["textColor"] as? String ?: "white")
            .putString("background_$widgetId", style["background"] as? String ?: "transparent")
            .putString("typeface_$widgetId", style["typeface"] as? String ?: "system")
            .putInt("size_$widgetId", fontSize).putInt("page_$widgetId", 0).putInt("parallelPage_$widgetId", 0)
            .apply()
        refreshAllWidgets(context)
    }

    @JvmStatic
    fun saveFolders(context: Context, folders: List<*>) {
        val array = JSONArray()
        // Entries that are not maps are skipped, and the whole stored list is replaced, not
        // merged.
        folders.forEach { folder -> if (folder is Map<*, *>) array.put(JSONObject(folder)) }
        getPrefs(context).edit().putString("folders", array.toString()).apply()
        refreshAllWidgets(context)
    }

    @JvmStatic
    fun saveVerse(context: Context, verse: Map<String, Any?>, parallel: Boolean): Boolean {
        // A missing or non-string translationKey or text returns false. An unknown translation or
        // blank text instead makes require throw IllegalArgumentException.
        val translation = verse["translationKey"] as? String ?: return false
        val text = verse["text"] as? String ?: return false
        require(translation in translationKeys && !text.isBlank())
        val widgetId = (verse["widgetID"] as? Number)?.toInt()
        val baseKey = if (parallel) "parallelVerse" else "selectedVerse"
        // The payload keeps every field except widgetID, because the target widget is already
        // encoded in the preference key.
        val payload = JSONObject(verse.filterKeys { it != "widgetID" })
        getPrefs(context).edit().also { editor ->
            if (widgetId != null && widgetId >= 0) {
                editor.putString("${baseKey}_$widgetId", payload.toString()).putInt("page_$widgetId", 0)
                // Um novo versiculo descarta o estilo proprio do widget.
                listOf("ink", "background", "typeface", "size").forEach { editor.remove("${it}_$widgetId") }
            }
            else {
                // Without an id, the verse becomes the global default and is also copied to every
                // current instance of the matching provider. In this branch the per-widget styles
                // are kept.
                editor.putString(baseKey, payload.toString())
                val provider = if (parallel) ParallelVerseWidget::class.java else FixedVerseWidget::class.java
                AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, provider)).forEach { id -> editor.putString("${baseKey}_$id", payload.toString()).putInt("page_$id", 0) }
            }
        }.apply()
        refreshAllWidgets(context)
        return true
    }

    @JvmStatic
    fun scheduleRandomRefresh(context: Context) {
        // Um unico alarme no proximo horario mais cedo entre todos os widgets aleatorios.
        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, RandomVerseWidget::class.java))
        // The fixed request code 8012 and the same action mean each call recreates the same
        // PendingIntent, so cancel removes any alarm set earlier.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, RandomVerseWidget::class.java).setAction("com.example.lupar12.WIDGET_RANDOM_REFRESH")
        val pendingIntent = PendingIntent.getBroadcast(context, 8012, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        alarmManager.cancel(pendingIntent)
        // The alarm is cancelled before this check, so removing the last random widget leaves no
        // alarm pending.
        if (ids.isEmpty()) return
        fun nextRefresh(id: Int): Long {
            val frequency = getPrefs(context).getString("frequency_$id", "daily") ?: "daily"
            val calendar = Calendar.getInstance()
            // hourly rounds up to the next full hour, so 14:37 gives 15:00. weekly moves to the
            // locale's first weekday of the current week at midnight and adds one week. Any other
            // value, including the default daily, gives the next midnight.
            when (frequency) {
                "hourly" -> calendar.apply { set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(Calendar.HOUR_OF_DAY, 1) }
                "weekly" -> calendar.apply { set(Calendar.DAY_OF_WEEK, firstDayOfWeek); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(Calendar.WEEK_OF_YEAR, 1) }
                else -> calendar.apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(Calendar.DAY_OF_YEAR, 1) }
            }
            return calendar.timeInMillis
        }
        // The earliest time across all random widgets wins; each widget is then expected to check
        // its own frequency when the broadcast arrives.
        val nextRefreshMillis = ids.minOf(::nextRefresh)
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextRefreshMillis, pendingIntent)
    }

    @JvmStatic
    fun refreshAllWidgets(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        // Each instance of each provider is redrawn in turn, and the random alarm is rescheduled
        // afterwards.
        listOf(FixedVerseWidget::class.java, RandomVerseWidget::class.java, ThemeFolderWidget::class.java, ParallelVerseWidget::class.java, CombinedVerseWidget::class.java).forEach { provider ->
            manager.getAppWidgetIds(ComponentName(context, provider)).forEach { id -> updateWidget(context, manager, id, provider) }
        }
        scheduleRandomRefresh(context)
    }

    // Pinta paginas como bitmaps dentro de RemoteViews.
    @JvmStatic
    fun updateWidget(context: Context, manager: AppWidgetManager, widgetId: Int, provider: Class<*>) {
        // Migration runs before any per-widget keys are read, so legacy values are already copied
        // when the widget is drawn.
        migrateLegacyPrefs(context)
        val prefs = getPrefs(context)
        val options = manager.getAppWidgetOptions(widgetId)
        val displayMetrics = context.resources.displayMetrics
        val density = displayMetrics.density
        val portrait = context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
        // Portrait uses the minimum width and maximum height, and landscape the reverse; values
        // are in dp with floors of 180 and 100.
        val width = options.getInt(if (portrait) "appWidgetMinWidth" else "appWidgetMaxWidth", 300).coerceAtLeast(180)
        val height = options.getInt(if (portrait) "appWidgetMaxHeight" else "appWidgetMinHeight", 180).coerceAtLeast(100)
        val fixedWidget = provider == FixedVerseWidget::class.java
        val randomWidget = provider == RandomVerseWidget::class.java
        val parallelWidget = provider == ParallelVerseWidget::class.java
        val combinedWidget = provider == CombinedVerseWidget::class.java
        // Only fixed and parallel widgets have a stored verse; the parallel flag picks the
        // parallelVerse key.
        val fixedVerse = if (fixedWidget || parallelWidget) loadSelectedVerse(context, widgetId, parallelWidget) else null
        // O estilo proprio do widget vence o estilo gravado junto com o versiculo.
        val textColor = parseColor(prefs.getString("ink_$widgetId", null) ?: fixedVerse?.optString("textColor"), Color.WHITE)
        val background = parseColor(prefs.getString("background_$widgetId", null) ?: fixedVerse?.optString("background"), Color.TRANSPARENT)
        // Default size is the verse's own fontSize, else 30 for the fixed widget and 20 otherwise.
        // A stored size_ key overrides both and is scaled to pixels with scaledDensity.
        val defaultSize = fixedVerse?.optString("fontSize")?.toIntOrNull() ?: if (fixedWidget) 30 else 20
        val textSize = prefs.getInt("size_$widgetId", defaultSize) * displayMetrics.scaledDensity
        // The same order applies to the font: widget key, then the verse's typeface, then the
        // default font for an unknown or missing name.
        val typeface = when (prefs.getString("typeface_$widgetId", null) ?: fixedVerse?.optString("typeface")) {
            "cormorant" -> Typeface.createFromAsset(context.assets, "flutter_assets/assets/fonts/CormorantGaramond-Regular.ttf")
            "merriweather" -> Typeface.createFromAsset(context.assets, "flutter_assets/assets/fonts/Merriweather-Regular.ttf")
            "sourceSans" -> Typeface.createFromAsset(context.assets, "flutter_assets/assets/fonts/SourceSans3-Regular.ttf")
            "inter" -> Typeface.createFromAsset(context.assets, "flutter_assets/assets/fonts/Inter-Regular.ttf")
            else -> Typeface.DEFAULT
        }
        // Compact cards (smaller insets and footer font) are used only by the theme-folder widget
        // below 250dp.
        val compact = provider == ThemeFolderWidget::class.java && height < 250
        val style = TextStyle(textColor, background, textSize, typeface, compact)
        // Fixed and random widgets are fully rendered by WidgetUtil. The code below handles only
        // folder, parallel and combined widgets.
        if (fixedWidget || randomWidget) {
            WidgetUtil.updateWidgetViews(context, manager, widgetId, fixedWidget, fixedVerse, style, width, height)
            return
        }
        // At this point only the theme-folder widget can get the small layout, since the other two
        // providers are excluded.
        val layout = if ((!parallelWidget && !combinedWidget) && height < 250) R.layout.theme_widget_small else R.layout.theme_widget
        val views = RemoteViews(context.packageName, layout)
        views.setInt(R.id.themeRoot, "setBackgroundColor", background)
        listOf(R.id.themeTitle, R.id.pageLabel).forEach { views.setTextColor(it, textColor) }
        val folderId = prefs.getInt("folder_$widgetId", -1)
        val folders = getFolders(context)
        // The folder whose id equals the stored folder_ value, or null if none matches.
        val folder = (0 until folders.length()).firstNotNullOfOrNull { index -> folders.optJSONObject(index)?.takeIf { it.optInt("id") == folderId } }
        val rawSourceVerses = WidgetUtil.parseVerses(folder?.optJSONArray("verses"))
        // A combined widget shows parallels for one verse of its folder, chosen by the stored
        // source_ id. Without a match, it falls back to listing the folder.
        val source = if (combinedWidget) {
            val sourceId = prefs.getInt("source_$widgetId", -1)
            rawSourceVerses.firstOrNull { it.sourceId == sourceId }
        } else null
        // The parallel widget uses its stored verse as the source, while the combined widget uses
        // the folder verse picked above.
        val parallelSource = if (parallelWidget) fixedVerse?.let(WidgetUtil::parseVerse) else source
        val needsSource = parallelWidget || source != null
        val verses = when {
            // The parallel widget reads its list from the stored verse's parallels array and makes
            // no database query.
            parallelWidget -> WidgetUtil.parseVerses(fixedVerse?.optJSONArray("parallels"))
            source != null -> openVerseDatabase(context)?.use { database ->
                // Anexa a base de referencias e busca os paralelos do versiculo de origem.
                val referencesFile = File(context.filesDir, "widget_parallels_320.sqlite")
                // The references file uses the same temporary-copy-and-rename scheme as
                // openVerseDatabase.
                if (!referencesFile.exists()) {
                    context.assets.open("widget_parallels.sqlite").use { input ->
                        val temporary = File(referencesFile.path + ".tmp")
                        FileOutputStream(temporary).use { output -> input.copyTo(output) }
                        check(temporary.renameTo(referencesFile))
                    }
                }
                // The attach is done on every call because use closes the connection at the end of
                // this block.
                database.execSQL("ATTACH DATABASE ? AS refs", arrayOf<Any>(referencesFile.path))
                // Joins the source's parallel links to verse rows in the lut1912 translation, in
                // row-id order. If the database cannot be opened, the list is empty.
                database.rawQuery(
                    "SELECT v.source_id,v.reference,v.text FROM refs.parallels p JOIN widget_verses v ON v.source_id=p.target_id WHERE p.source_id=? AND v.translation=? ORDER BY v.id",
                    arrayOf(source.sourceId.toString(), "lut1912")
                ).use { cursor ->
                    buildList {
                        while (cursor.moveToNext()) {
                            add(JSONObject().put("sourceID", cursor.getInt(0)).put("reference", cursor.getString(1)).put("text", cursor.getString(2)))
                        }
                    }
                }
            }?.map(WidgetUtil::parseVerse) ?: emptyList()
            else -> rawSourceVerses
        }
        // The short pager applies only to the theme-folder widget under 250dp. It uses wider side
        // margins, a smaller header, one card per page and left/right arrows.
        val shortPager = height < 250 && !parallelWidget && !combinedWidget
        val horizontalDp = if (shortPager) 80 else 24
        val fixedHeaderDp = if (shortPager) 44 else 116
        // Dimensions are converted from dp to pixels. A 300x180dp folder widget at density 2 is
        // short, giving a card width of (300-80)*2 = 440 and a body of (180-44)*2 = 272.
        val cardWidthPx = ((width - horizontalDp) * density).roundToInt().coerceAtLeast(80)
        val bodyPx = ((height - fixedHeaderDp) * density).roundToInt().coerceAtLeast((45 * density).toInt())
        var sourceCard: VerseFragment? = parallelSource?.let { VerseFragment(it, -1, it.text, 1, 1) }
        var sourceHeight = 0
        if (sourceCard != null) {
            sourceHeight = WidgetUtil.measureCardHeight(sourceCard, cardWidthPx, style, density)
            // Sem 60dp livres para a lista, a origem entra na lista em vez de ficar fixa no topo.
            if (sourceHeight > bodyPx - 60 * density) {
                sourceCard = null
                sourceHeight = 0
            }
        }
        val listPx = bodyPx - sourceHeight
        // When the source is not pinned at the top, it becomes the first listed item, so listed
        // indexes and the label count include it.
        val listedSources = if (parallelSource != null && sourceCard == null) listOf(parallelSource) + verses else verses
        val pages = if (listedSources.isEmpty()) emptyList() else {
            val fragments = mutableListOf<VerseFragment>()
            listedSources.forEachIndexed { verseIndex, verse ->
                val whole = VerseFragment(verse, verseIndex, verse.text, 1, 1)
                // A verse that fits whole stays one fragment numbered 1/1.
                if (WidgetUtil.measureCardHeight(whole, cardWidthPx, style, density) <= listPx) { fragments.add(whole); return@forEachIndexed }
                val inset = ((if (style.compact) 4 else 10) * density).roundToInt(); val doubleInset = inset * 2
                val contentPx = cardWidthPx - doubleInset
                // O rodape e medido com o pior caso 99/99 para reservar sua altura.
                val base = if (style.compact) 12 else 14
                val footHeight = WidgetUtil.buildTextLayout("${verse.reference} \u00b7 99/99", contentPx, min(style.size * 0.85f, base * density), style.face, style.ink, true).height
                // Space left for text lines is the list height minus footer, both insets and a
                // gap, and is never below 1px.
                val measuredTextPx = max(1, listPx - footHeight - doubleInset - ((if (style.compact) 4 else 9) * density).roundToInt())
                // Divide o versiculo em partes que cabem na altura disponivel.
                val chunks = mutableListOf<String>(); var rest = verse.text
                while (rest.isNotEmpty()) {
                    val layout = WidgetUtil.buildTextLayout(rest, contentPx, style.size, style.face, style.ink, false)
                    var line = 0
                    // Advances to the last line whose bottom still fits. If every line fits, the
                    // remainder is taken whole; otherwise the text is cut at that line's end, with
                    // at least one character.
                    while (line + 1 < layout.lineCount && layout.getLineBottom(line + 1) <= measuredTextPx) line++
                    var cut = if (line == layout.lineCount - 1) rest.length else layout.getLineEnd(line).coerceAtLeast(1)
                    // Reduz o corte ate o cartao inteiro caber na lista.
                    while (cut > 1 && WidgetUtil.measureCardHeight(VerseFragment(verse, verseIndex, rest.substring(0, cut), 99, 99), cardWidthPx, style, density) > listPx) cut--
                    chunks.add(rest.substring(0, cut)); rest = rest.substring(cut)
                }
                // Parts are numbered from 1, so a verse split in three yields 1/3, 2/3 and 3/3.
                fragments.addAll(chunks.mapIndexed { index, chunk -> VerseFragment(verse, verseIndex, chunk, index + 1, chunks.size) })
            }
            val output = mutableListOf<Page>(); var current = mutableListOf<VerseFragment>(); var used = 0
            fragments.forEach { fragment ->
                val measured = WidgetUtil.measureCardHeight(fragment, cardWidthPx, style, density)
                // Greedy packing: a new page starts when the next card would overflow the list
                // height, or always in the short pager. A card taller than the list still gets a
                // page of its own, because an empty page always accepts its first card.
                if (current.isNotEmpty() && (shortPager || used + measured > listPx)) { output.add(Page(current)); current = mutableListOf(); used = 0 }
                current.add(fragment); used += measured
            }
            if (current.isNotEmpty()) output.add(Page(current))
            output
        }
        val displayTitle = if (parallelWidget) "\u21c4 Parallelstellen" else if (combinedWidget) "THEMEN & PARALLELSTELLEN\n" + (folder?.optString("name") ?: "Thema ausw\u00e4hlen") else "\u25b1 " + (folder?.optString("name") ?: "Themenordner")
        // Only the combined title has a newline; its first line is shrunk to 68% of the text size.
        val spannable = SpannableString(displayTitle).also { text -> if (combinedWidget) text.setSpan(RelativeSizeSpan(0.68f), 0, displayTitle.indexOf('\n'), 0) }
        views.setTextViewText(R.id.themeTitle, spannable)
        views.setImageViewBitmap(R.id.paletteButton, WidgetUtil.drawArrowIcon("palette", textColor, density))
        views.setImageViewBitmap(R.id.previousButton, WidgetUtil.drawArrowIcon(if (shortPager) "left" else "up", textColor, density))
        views.setImageViewBitmap(R.id.nextButton, WidgetUtil.drawArrowIcon(if (shortPager) "right" else "down", textColor, density))
        // The palette button opens the source selection for the parallel widget and the style
        // screen otherwise, with a combined or folder variant.
        views.setOnClickPendingIntent(R.id.paletteButton, createWidgetIntent(context, widgetId, if (parallelWidget) "parallelSelect" else "themeStyle:${if (combinedWidget) "combined" else "folder"}", null))
        // The short layout has no back button. Elsewhere it is shown only while a combined widget
        // has a source verse to return from.
        if (!shortPager) {
            views.setImageViewBitmap(R.id.backButton, WidgetUtil.drawArrowIcon("left", textColor, density))
            views.setViewVisibility(R.id.backButton, if (source != null) View.VISIBLE else View.GONE)
            views.setOnClickPendingIntent(R.id.backButton, WidgetUtil.createWidgetBroadcast(context, provider, widgetId, "BACK", 0, 0, 48))
        }
        // A pagina salva e limitada ao numero atual de paginas.
        val pageKey = if (source != null) "parallelPage_$widgetId" else "page_$widgetId"
        // With 3 pages, a stored page 5 becomes 2 and is written back; with no pages it becomes 0.
        val safePage = prefs.getInt(pageKey, 0).coerceIn(0, max(0, pages.size - 1))
        if (safePage != prefs.getInt(pageKey, 0)) prefs.edit().putInt(pageKey, safePage).apply()
        views.removeAllViews(R.id.verseStack)
        // The pinned source card goes above the cards of the current page.
        sourceCard?.let { card -> WidgetUtil.addCardView(context, cardWidthPx, style, density, combinedWidget, needsSource, provider, widgetId, views, card) }
        pages.getOrNull(safePage)?.items?.forEach { fragment ->
            WidgetUtil.addCardView(context, cardWidthPx, style, density, combinedWidget, needsSource, provider, widgetId, views, fragment)
        }
        val visible = pages.getOrNull(safePage)?.items ?: emptyList()
        // Picks the empty-state text: a source with no parallels, a parallel widget with no
        // source, an empty folder, or no folder chosen.
        var message = when { parallelSource != null -> "Keine Parallelstellen vorhanden"; parallelWidget -> "Tippen, um den Ausgangsvers auszuw\u00e4hlen"; folder != null -> "Dieser Themenordner ist leer"; else -> "Tippen, um einen Themenordner auszuw\u00e4hlen" }
        if (pages.isEmpty()) {
            // With no pages, a single tap target is shown, drawn at a fixed 16sp size, that leads
            // to source selection or widget settings.
            val empty = VerseFragment(Verse(-1, "", message), 0, message, 1, 1)
            val card = RemoteViews(context.packageName, R.layout.verse_card)
            card.setImageViewBitmap(R.id.verseCardImage, WidgetUtil.drawVerseCard(empty, cardWidthPx, TextStyle(style.ink, style.background, 16f * displayMetrics.scaledDensity, style.face, style.compact), density))
            card.setContentDescription(R.id.verseCardImage, message)
            card.setOnClickPendingIntent(R.id.verseCardImage, if (parallelWidget) createWidgetIntent(context, widgetId, "parallelSelect", null) else WidgetUtil.createSettingsIntent(context, widgetId))
            views.addView(R.id.verseStack, card)
        }
        // The label counts listed verses from 1. For example, cards of verses 0 to 2 out of 5 read
        // "1–3 / 5", and a split first card adds " · Teil 2/3".
        message = if (visible.isEmpty()) "" else {
            val first = visible.first(); val last = visible.last()
            val inChapter = if (first.index == last.index) "${first.index + 1}" else "${first.index + 1}\u2013${last.index + 1}"
            val part = if (first.parts > 1) " \u00b7 Teil ${first.part}/${first.parts}" else ""
            "$inChapter / ${listedSources.size}$part"
        }
        views.setTextViewText(R.id.pageLabel, message)
        // Each arrow carries its target page, clamped to the valid range, in the broadcast.
        views.setOnClickPendingIntent(R.id.previousButton, WidgetUtil.createWidgetBroadcast(context, provider, widgetId, "PAGE", max(0, safePage - 1), 0, 32))
        val last = max(0, pages.size - 1)
        views.setOnClickPendingIntent(R.id.nextButton, WidgetUtil.createWidgetBroadcast(context, provider, widgetId, "PAGE", minOf(last, safePage + 1), 0, 32))
        // With a single page, the arrows are hidden but keep their space. They are disabled at the
        // first and last page.
        views.setInt(R.id.previousButton, "setVisibility", if (pages.size > 1) View.VISIBLE else View.INVISIBLE)
        views.setInt(R.id.nextButton, "setVisibility", if (pages.size > 1) View.VISIBLE else View.INVISIBLE)
        views.setBoolean(R.id.previousButton, "setEnabled", safePage > 0)
        views.setBoolean(R.id.nextButton, "setEnabled", safePage + 1 < pages.size)
        views.setOnClickPendingIntent(R.id.themeTitle, if (parallelWidget) createWidgetIntent(context, widgetId, "parallelSelect", null) else WidgetUtil.createSettingsIntent(context, widgetId))
        manager.updateAppWidget(widgetId, views)
    }

    // A action inclui widget, rota e versiculo para que cada alvo tenha seu proprio PendingIntent.
    @JvmStatic
    fun createWidgetIntent(context: Context, widgetId: Int, route: String, verseId: Int?): PendingIntent {
        // A PendingIntent created with FLAG_UPDATE_CURRENT would replace the extras of an equal
        // one, so the widget id, route and verse are put into the action to make each intent
        // distinct.
        val intent = Intent(context, MainActivity::class.java)
            .setAction("com.example.lupar12.WIDGET_OPEN.$widgetId.$route.${verseId ?: 0}")
            .putExtra("widgetRoute", route).putExtra("appWidgetId", widgetId)
        if (verseId != null) intent.putExtra("widgetVerseId", verseId)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The request code also differs per widget and route; the Int arithmetic wraps on overflow
        // rather than failing.
        return PendingIntent.getActivity(context, widgetId * 17 + route.hashCode(), intent, flags)
    }

    /**
     * Recognizes a few names, then falls back to Color.parseColor for other strings. runCatching
     * catches any exception, so a null or unparseable name returns the fallback.
     */
    fun parseColor(name: String?, fallback: Int) = when (name) {
        "white" -> Color.WHITE; "gold" -> Color.rgb(222, 186, 112); "midnight" -> Color.BLACK; "black" -> Color.BLACK; "transparent" -> Color.TRANSPARENT
        else -> runCatching { Color.parseColor(name) }.getOrDefault(fallback)
    }

}
