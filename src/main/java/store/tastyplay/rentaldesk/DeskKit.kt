/*
 * Keeps the rental book as one JSON document in the app's files and gives the screens shared
 * helpers around it: loading, checked saving, import from a copy, export through the system
 * picker, PDF and CSV output, money and number formatting, and small Compose building blocks.
 * deskLoad reads and validates the file into a DeskBook whose document is Compose state, so every
 * successful save redraws the screens that read it. Loading, importing and building a PDF all
 * reach files or resources through deskApp, so it has to be set before any of them runs. An export
 * travels as a DeskOutput through rememberDeskExporter, which holds it until the picker answers.
 */
package store.tastyplay.rentaldesk

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The application's context, set by MainActivity before its first screen: the book's file lives there. */
lateinit var deskApp: Context

/**
 * The stored book. [save] checks a new version, writes it to the app's own file and shows it at
 * once; a book whose stored file could not be read carries an [error] and stays [locked].
 */
class DeskBook(private val file: File, document: JSONObject, val error: String, private val validate: (JSONObject) -> Unit) {
    /**
     * Compose state, so screens that read document, items or rentals recompose when save replaces
     * it.
     */
    private val state = mutableStateOf(document)
    val document: JSONObject get() = state.value
    val locked: Boolean get() = error.isNotEmpty()
    /**
     * Read from the current document on every access, so both lists follow every save.
     */
    val items: List<JSONObject> get() = rows(document, "tools")
    val rentals: List<JSONObject> get() = rows(document, "rentals")

    /**
     * A deep copy made by a string round trip; editing it leaves the shown book untouched until it
     * is passed to save.
     */
    fun copy() = JSONObject(document.toString())

    /**
     * The order matters. validate throws before anything is written, and state changes only after
     * the write succeeds, so the screen never shows a version the file lacks. A locked book
     * returns false without writing, and any exception gives false with file and state left as
     * they were.
     */
    fun save(doc: JSONObject): Boolean = !locked && runCatching {
        validate(doc)
        file.writeText(doc.toString())
        state.value = doc
    }.isSuccess

    /**
     * Indented by two spaces; this is the text written when a copy is exported.
     */
    fun backup(): String = document.toString(2)
}

/**
 * Has the same shape the tests build with book(): schema 1 and empty tools and rentals arrays.
 */
private fun emptyBook() = JSONObject().put("schema", 1).put("kind", "rental-desk").put("tools", JSONArray()).put("rentals", JSONArray())

/** The stored book, or an empty one when none is stored yet. A file that can't be read is left as it is. */
fun deskLoad(empty: () -> JSONObject = ::emptyBook, validate: (JSONObject) -> Unit = ::validateRentalBook): DeskBook {
    val file = File(deskApp.filesDir, "rental-desk.json")
    // A missing file is a first start, not an error, so the book stays writable.
    if (!file.exists()) return DeskBook(file, empty(), "", validate)
    // Text that does not parse and a document the validator rejects both give an empty, locked
    // book; since save refuses while locked, the damaged file keeps its bytes.
    return runCatching { JSONObject(file.readText()).also(validate) }.fold(
        { DeskBook(file, it, "", validate) },
        { DeskBook(file, empty(), "Сохранённую книгу не удалось прочитать. Файл не изменён, запись отключена.", validate) },
    )
}

/**
 * Remembered without keys, so the file is read once per composition; a recreated activity reads it
 * again.
 */
@Composable
fun rememberDeskBook(empty: () -> JSONObject, validate: (JSONObject) -> Unit) = remember { deskLoad(empty, validate) }

/** Replaces the stored book with a checked copy of at most 2 MB; gives the number of records restored, or 0 when refused. */
fun deskImport(context: Context, text: String): Int = runCatching {
    // The limit counts UTF-8 bytes, so the text may hold far fewer Cyrillic characters, which take
    // two bytes each.
    require(text.toByteArray().size <= 2_000_000)
    val doc = JSONObject(text)
    // A copy with one tool and one rental gives 2. A copy with both lists empty gives 0 and is
    // refused on the next line.
    val count = rows(doc, "tools").size + rows(doc, "rentals").size
    // Saves through a freshly loaded DeskBook over the same file, so a locked stored book refuses
    // the copy, and the validator runs on it before anything is written.
    require(count > 0 && deskLoad().save(doc))
    count
}.getOrElse {
    deskToast(context, "Копия не подходит или повреждена. Текущая книга сохранена.")
    0
}

/**
 * Describes what an export writes: the name is suggested to the picker, the mime type becomes the
 * picker's type, and content is written unchanged.
 */
class DeskOutput(val name: String, val mime: String, val content: ByteArray) {
    /**
     * Encodes the text as UTF-8 bytes.
     */
    constructor(name: String, mime: String, text: String) : this(name, mime, text.toByteArray())
}

/** Asks the user where an output goes (the system's "create document" picker) and writes its bytes there. */
@Composable
fun rememberDeskExporter(): (DeskOutput, Boolean) -> Unit {
    val context = LocalContext.current
    val pending = remember { mutableStateOf<DeskOutput?>(null) }
    // The contract's fixed type is replaced: createIntent sets the pending output's mime type,
    // which is why pending must be set before the launch.
    val launcher = rememberLauncherForActivityResult(object : ActivityResultContracts.CreateDocument("application/octet-stream") {
        override fun createIntent(context: Context, input: String) = super.createIntent(context, input).setType(pending.value?.mime)
    }) { uri ->
        val output = pending.value
        // Cleared before writing so a later export never reuses this output.
        pending.value = null
        // A null uri means the user left the picker; nothing is written and no message is shown.
        if (uri != null && output != null) {
            // A provider that returns no stream throws at !!, and that, like any write error, ends
            // in the failure toast.
            runCatching { context.contentResolver.openOutputStream(uri)!!.use { it.write(output.content) } }
                .onSuccess { deskToast(context, "Файл сохранён: ${output.name}") }
                .onFailure { deskToast(context, "Не удалось записать файл") }
        }
    }
    // Sets pending first, then launches with the name, which becomes the picker's suggested file
    // name. Remembered per launcher, so callers keep a stable function.
    return remember(launcher) { { output, _ -> pending.value = output; launcher.launch(output.name) } }
}

/** An A4 PDF of the title and lines, wrapped to the page, in pdfbox-android's own font (Cyrillic included), which the PDF carries. */
fun deskPdf(title: String, lines: List<String>): ByteArray = PDDocument().use { doc ->
    PDFBoxResourceLoader.init(deskApp)
    // Loaded into this document; its glyph coverage decides which characters printable keeps.
    val font = PDType0Font.load(doc, PDFBoxResourceLoader.getStream("com/tom_roush/pdfbox/resources/ttf/LiberationSans-Regular.ttf"))
    // Shared by write across pages; null until the first line opens the first page.
    var stream: PDPageContentStream? = null
    var y = 0f
    fun write(text: String, size: Float) {
        // A new page starts before the first line and whenever the pen has dropped below the
        // 50-point bottom margin; the check runs before drawing, so no line is drawn below it.
        if (stream == null || y < 50f) {
            stream?.close()
            val page = PDPage(PDRectangle.A4).also { doc.addPage(it) }
            stream = PDPageContentStream(doc, page)
            // An A4 page is about 842 points tall, so text starts about 782 points up.
            y = page.mediaBox.height - 60f
        }
        stream!!.apply { beginText(); setFont(font, size); newLineAtOffset(50f, y); showText(text); endText() }
        // The line height is one and a half times the font size: 24 points after the 16-point
        // title, 16.5 after each 11-point line.
        y -= size * 1.5f
    }
    // The font has no rouble sign; other white space is a space, and a character without a glyph prints as "?".
    fun printable(text: String) = text.replace("₽", "руб.").map {
        // Line breaks are kept so that wrap can split paragraphs on them.
        when { it == '\n' -> it; it.isWhitespace() -> ' '; runCatching { font.encode("$it") }.isSuccess -> it; else -> '?' }
    }.joinToString("")
    fun wrap(text: String, size: Float) = printable(text).split("\n").forEach { paragraph ->
        var line = ""
        paragraph.split(" ").forEach { word ->
            val longer = if (line.isEmpty()) word else "$line $word"
            // getStringWidth measures in thousandths of the font size, so width / 1000 * size is
            // in points; 495 is the A4 width of about 595 less 50 on each side. A word wider than
            // that still goes out alone as one overlong line, because an empty line never breaks.
            if (line.isNotEmpty() && font.getStringWidth(longer) / 1000 * size > 495f) { write(line, size); line = word } else line = longer
        }
        // Flushes the last line. An empty paragraph writes an empty line, which still moves the
        // pen down.
        write(line, size)
    }
    wrap(title, 16f)
    lines.forEach { wrap(it, 11f) }
    // The last page's stream must be closed before the document is saved.
    stream?.close()
    ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
}

/** CSV text, a row a line; a field with a comma, quote or line break is quoted. */
fun deskCsv(rows: List<List<String>>): String = rows.joinToString("\r\n", postfix = "\r\n") { row ->
    row.joinToString(",") { field -> if (field.any { it in ",\"\r\n" }) "\"${field.replace("\"", "\"\"")}\"" else field }
}

fun deskToast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

/**
 * Rounds half up to two places: 250.5 gives 250.50 ₽ and 1.005 gives 1.01 ₽. toPlainString keeps
 * large amounts out of exponent form.
 */
fun deskMoney(amount: BigDecimal) = "${amount.setScale(2, RoundingMode.HALF_UP).toPlainString()} ₽"

/**
 * Trims first, then keeps at most 120 characters, the same name length the tests expect the
 * validator to accept.
 */
fun deskName(text: String) = text.trim().take(120)

/** A non-negative number written as such, else null. */
fun deskNumber(text: String): BigDecimal? = text.toBigDecimalOrNull()?.takeIf { it.signum() >= 0 }

/**
 * A random version 4 UUID as text.
 */
fun deskId() = UUID.randomUUID().toString()

@Composable
fun DeskLayout(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // Stacks the title, the optional subtitle, then the content in one padded column that fills
    // the screen.
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(title, fontSize = 24.sp)
        if (subtitle != null) Text(subtitle)
        content()
    }
}

/**
 * Delegates to the full form with a text keyboard and a single line.
 */
@Composable
fun DeskField(label: String, value: String, onChange: (String) -> Unit) = DeskField(label, value, onChange, false)

/**
 * With one line the field stays single-line; more lines lift that and set the minimum height.
 * numeric only picks a decimal keyboard, and the text still reaches onChange unchecked, so callers
 * parse it, for instance with deskNumber.
 */
@Composable
fun DeskField(label: String, value: String, onChange: (String) -> Unit, numeric: Boolean = false, lines: Int = 1) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = lines == 1, minLines = lines,
        keyboardOptions = KeyboardOptions(keyboardType = if (numeric) KeyboardType.Decimal else KeyboardType.Text),
    )
}

@Composable
fun DeskForm(title: String, onBack: () -> Unit, onSave: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Tapping outside the dialog or pressing back acts like Cancel. The body scrolls so that long
    // forms fit.
    AlertDialog(
        onDismissRequest = onBack,
        confirmButton = { TextButton(onSave, content = ComposableSingletonsDeskKit.saveLabel) },
        dismissButton = { TextButton(onBack, content = ComposableSingletonsDeskKit.cancelLabel) },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), content = content) },
    )
}

@Composable
fun DeskAction(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Fills the width; while enabled is false the button ignores clicks, as the tests expect for a
    // locked book and for a full inventory.
    Button(onClick, Modifier.fillMaxWidth(), enabled) { Text(label) }
}

@Composable
fun DeskNotice(text: String) {
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) { Text(text, Modifier.padding(12.dp)) }
}

@Composable
fun DeskCheck(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label sits beside the box; only the box itself toggles.
    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked, onChange); Text(label) }
}
