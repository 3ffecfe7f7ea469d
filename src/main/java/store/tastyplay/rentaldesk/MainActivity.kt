package store.tastyplay.rentaldesk

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

private fun rows(doc: JSONObject, key: String): List<JSONObject> =
    doc.getJSONArray(key).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }
    }

/**
 * Gives null for more than two decimal places, so "1.234" is rejected.
 */
private fun moneyInput(value: String): BigDecimal? =
    deskNumber(value)?.takeIf { it.scale() <= 2 }

/**
 * Gives null for unparseable text, for years outside 2000..2100, and for text that differs from
 * the date's own printed form.
 */
private fun parseDate(value: String): LocalDate? = runCatching { LocalDate.parse(value) }.getOrNull()
    ?.takeIf { it.year in 2000..2100 && it.toString() == value }

/**
 * The end day is exclusive, so Monday to Thursday counts as 3.
 */
private fun duration(r: JSONObject): Long =
    ChronoUnit.DAYS.between(LocalDate.parse(r.getString("start")), LocalDate.parse(r.getString("end")))

/**
 * For example, a rate of 12.5 over 3 days gives 37.50, rounded half-up to cents.
 */
private fun charge(r: JSONObject): BigDecimal =
    BigDecimal(r.getString("rate")).multiply(BigDecimal.valueOf(duration(r))).setScale(2, RoundingMode.HALF_UP)

/**
 * A rental becomes overdue on its end day itself, not the day after.
 */
private fun overdue(r: JSONObject): Boolean =
    !r.getBoolean("returned") && !LocalDate.now().isBefore(LocalDate.parse(r.getString("end")))

private fun held(r: JSONObject): BigDecimal = if (r.getBoolean("depositReturned")) BigDecimal.ZERO else BigDecimal(r.getString("deposit"))

// Dates are ISO strings, so plain string comparison orders them correctly.
private fun overlap(a: JSONObject, b: JSONObject): Boolean =
    a.getString("toolId") == b.getString("toolId") &&
        a.getString("id") != b.getString("id") &&
        !a.getBoolean("returned") &&
        !b.getBoolean("returned") &&
        a.getString("start") < b.getString("end") &&
        b.getString("start") < a.getString("end")

// Rejects a rental book whose structure, limits or values are out of range.
fun validateRentalBook(doc: JSONObject) {
    require(doc.getInt("schema") == 1 && doc.getString("kind") == "rental-desk")
    val tools = rows(doc, "tools")
    val rentals = rows(doc, "rentals")
    require(tools.size <= 300 && rentals.size <= 1000)
    require(tools.map { it.getString("id") }.toSet().size == tools.size)
    require(rentals.map { it.getString("id") }.toSet().size == rentals.size)
    tools.forEach {
        fun id(value: String) = require(Regex("[a-fA-F0-9-]{36}").matches(value))
        fun text(key: String, limit: Int = 120) = require(it.getString(key).length <= limit)
        id(it.getString("id")); text("name"); text("serial")
        require(it.getString("name").isNotBlank())
        require(moneyInput(it.getString("rate")) != null)
        // getBoolean throws when the key is missing or not a boolean.
        it.getBoolean("retired")
    }
    val toolIds = tools.map { it.getString("id") }.toSet()
    rentals.forEach {
        fun id(value: String) = require(Regex("[a-fA-F0-9-]{36}").matches(value))
        fun text(key: String, limit: Int = 120) = require(it.getString(key).length <= limit)
        id(it.getString("id")); require(it.getString("toolId") in toolIds)
        text("toolName"); text("serial"); text("client"); text("notes", 1200)
        require(it.getString("toolName").isNotBlank() && it.getString("client").isNotBlank())
        val start = parseDate(it.getString("start"))
        val end = parseDate(it.getString("end"))
        // Because start must come before end, every rental lasts 1 to 3650 days.
        require(start != null && end != null && start < end && ChronoUnit.DAYS.between(start, end) <= 3650)
        listOf("rate", "paid", "deposit").forEach { key -> require(moneyInput(it.getString(key)) != null) }
        it.getBoolean("returned"); it.getBoolean("depositReturned")
        val actual = it.getString("actualReturn")
        if (it.getBoolean("returned")) require(parseDate(actual)?.let { date -> date >= start } == true) else require(actual.isEmpty())
    }
    val active = rentals.filterNot { it.getBoolean("returned") }
    // Only unreturned rentals are paired. The 1000-row cap keeps this under 500,000 comparisons,
    // and because ranges are half-open, a rental may start on the day another ends.
    active.indices.forEach { i -> ((i + 1) until active.size).forEach { j -> require(!overlap(active[i], active[j])) } }
}
