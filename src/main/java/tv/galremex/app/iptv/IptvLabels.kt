package tv.galremex.app.iptv

import java.text.Normalizer
import java.util.Locale

// Etiquetas legibles para los grupos/categorías de IPTV. Las listas M3U agrupan
// en crudo con códigos ("animation", "news"…), nombres de país en inglés
// ("Mexico", "Argentina"…) y a veces una variante "VOD ... (CC)". Aquí se
// traducen al español —corregido, con tildes— y se afina el orden de las categorías.

// Códigos que devuelven listas M3U → español. Claves en minúsculas.
private val CATEGORIES = mapOf(
    "animation" to "Animación",
    "auto" to "Motor",
    "business" to "Negocios",
    "classic" to "Clásicos",
    "comedy" to "Comedia",
    "cooking" to "Cocina",
    "culture" to "Cultura",
    "documentary" to "Documentales",
    "documentaries" to "Documentales",
    "education" to "Educación",
    "entertainment" to "Entretenimiento",
    "family" to "Familia",
    "general" to "General",
    "kids" to "Infantil",
    "legislative" to "Legislativo",
    "lifestyle" to "Estilo de vida",
    "movies" to "Películas",
    "music" to "Música",
    "news" to "Noticias",
    "outdoor" to "Aire libre",
    "relax" to "Relax",
    "religious" to "Religión",
    "series" to "Series",
    "science" to "Ciencia",
    "shop" to "Compras",
    "sports" to "Deportes",
    "travel" to "Viajes",
    "weather" to "Clima",
    "undefined" to "Otros",
    "public" to "Público",
    "interactive" to "Interactivo",
    // Variantes de deporte dentro del M3U: se unifican como "Deportes".
    "deportes" to "Deportes",
    "deporte" to "Deportes",
    "sport" to "Deportes",
)

// Nombres de país → español.
private val COUNTRIES = mapOf(
    "mexico" to "México", "spain" to "España", "united states" to "Estados Unidos",
    "usa" to "Estados Unidos", "argentina" to "Argentina", "colombia" to "Colombia",
    "peru" to "Perú", "chile" to "Chile", "venezuela" to "Venezuela", "ecuador" to "Ecuador",
    "guatemala" to "Guatemala", "bolivia" to "Bolivia", "paraguay" to "Paraguay",
    "uruguay" to "Uruguay", "costa rica" to "Costa Rica", "panama" to "Panamá",
    "honduras" to "Honduras", "el salvador" to "El Salvador", "nicaragua" to "Nicaragua",
    "cuba" to "Cuba", "dominican republic" to "República Dominicana", "puerto rico" to "Puerto Rico",
    "trinidad" to "Trinidad", "brazil" to "Brasil", "canada" to "Canadá",
    "united kingdom" to "Reino Unido", "uk" to "Reino Unido", "ireland" to "Irlanda",
    "germany" to "Alemania", "france" to "Francia", "italy" to "Italia", "portugal" to "Portugal",
    "netherlands" to "Países Bajos", "belgium" to "Bélgica", "switzerland" to "Suiza",
    "austria" to "Austria", "sweden" to "Suecia", "norway" to "Noruega", "denmark" to "Dinamarca",
    "finland" to "Finlandia", "iceland" to "Islandia", "poland" to "Polonia",
    "czech republic" to "República Checa", "slovakia" to "Eslovaquia", "slovenia" to "Eslovenia",
    "hungary" to "Hungría", "romania" to "Rumania", "bulgaria" to "Bulgaria",
    "greece" to "Grecia", "cyprus" to "Chipre", "malta" to "Malta", "croatia" to "Croacia",
    "serbia" to "Serbia", "bosnia and herzegovina" to "Bosnia y Herzegovina",
    "montenegro" to "Montenegro", "north macedonia" to "Macedonia del Norte",
    "albania" to "Albania", "kosovo" to "Kosovo", "russia" to "Rusia", "ukraine" to "Ucrania",
    "belarus" to "Bielorrusia", "moldova" to "Moldavia", "lithuania" to "Lituania",
    "latvia" to "Letonia", "estonia" to "Estonia", "georgia" to "Georgia",
    "armenia" to "Armenia", "azerbaijan" to "Azerbaiyán", "turkey" to "Turquía",
    "kazakhstan" to "Kazajistán", "turkmenistan" to "Turkmenistán", "mongolia" to "Mongolia",
    "luxembourg" to "Luxemburgo", "monaco" to "Mónaco", "san marino" to "San Marino",
    "andorra" to "Andorra", "greenland" to "Groenlandia", "faroe islands" to "Islas Feroe",
    "israel" to "Israel", "lebanon" to "Líbano", "iran" to "Irán", "iraq" to "Irak",
    "saudi arabia" to "Arabia Saudita", "qatar" to "Catar", "united arab emirates" to "Emiratos Árabes Unidos",
    "egypt" to "Egipto", "nigeria" to "Nigeria", "kenya" to "Kenia", "somalia" to "Somalia",
    "chad" to "Chad", "india" to "India", "china" to "China", "taiwan" to "Taiwán",
    "hong kong" to "Hong Kong", "macau" to "Macao", "japan" to "Japón", "korea" to "Corea",
    "south korea" to "Corea del Sur", "north korea" to "Corea del Norte", "indonesia" to "Indonesia",
    "australia" to "Australia", "new zealand" to "Nueva Zelanda",
)

/**
 * Traduce el nombre de un grupo M3U a algo legible: códigos de categoría y
 * nombres de país al español (con tildes), prefijo VOD y sufijo " (CC)"
 * conservados. Si no se reconoce, deja el original.
 */
fun iptvGroupLabel(g: String): String {
    // Whole-label match first, trimmed and case-insensitive: " News " gives "Noticias". Labels
    // with a prefix or suffix miss here and fall through.
    g.trim().lowercase(Locale.ROOT).let { CATEGORIES[it]?.let { v -> return v }; COUNTRIES[it]?.let { v -> return v } }
    var name = g.trim()
    var vod = ""
    // The prefix check ignores case, and the prefix keeps its original casing and trailing space:
    // "vod Movies" gives "vod Películas".
    if (name.startsWith("VOD ", true)) { vod = name.substring(0, 4); name = name.substring(4) }
    var cc = ""
    // The last " (" is taken, and it must not be at index 0, so the name left in front is never
    // empty. "News (A) (CC)" leaves "News (A)", which no map holds.
    val parenIdx = name.lastIndexOf(" (")
    // The suffix keeps its leading space, so rebuilding needs no separator.
    if (parenIdx > 0 && name.endsWith(")")) { cc = name.substring(parenIdx); name = name.substring(0, parenIdx) }
    // With no prefix or suffix, the name equals the trimmed label that already missed above, so
    // the untouched original is returned.
    if (vod.isEmpty() && cc.isEmpty()) return g
    // Any unknown base returns the original untrimmed label, never a half-translated one: "VOD
    // Mexico (CC)" gives "VOD México (CC)", "VOD Foo (CC)" stays as is.
    val base = CATEGORIES[name.lowercase(Locale.ROOT)] ?: COUNTRIES[name.lowercase(Locale.ROOT)] ?: return g
    return "$vod$base$cc"
}

// Palabras deportivas: un grupo es deportivo si alguna de sus palabras está aquí.
// Frases enteras ("agencias spa", "general spa") no llevan ninguna → no matchean.
// Normalizado: minúsculas, sin tildes.
private val SPORTS_WORDS = setOf(
    "deporte", "deportes", "deportivo", "deportivos", "deportiva", "deportivas",
    "sport", "sports", "futbol", "football", "soccer",
)
private val MARKS = Regex("\\p{Mn}+")
private val NON_WORD = Regex("[^a-z0-9]+")

/** Indica si un nombre de categoría hace referencia a deporte (incl. "DEPORTES ES", "deportivos", "sports"). */
fun isSportsGroup(label: String): Boolean {
    // NFD splits accented letters into a base letter plus marks, which are then removed: "Fútbol"
    // becomes "futbol", "ñ" becomes "n".
    val clean = Normalizer.normalize(label, Normalizer.Form.NFD).replace(MARKS, "").lowercase(Locale.ROOT)
    // Only whole words match: "DEPORTES ES" splits into "deportes" and "es" and matches,
    // "sportsman" does not. Empty tokens from leading separators match nothing.
    return clean.split(NON_WORD).any { it in SPORTS_WORDS }
}

/**
 * Orden de las categorías para mostrar y navegar: la categoría **Deportes**
 * va primera, luego las demás deportivas (Sports/deportivos o la variante
 * "<CC> | DEPORTES ES"), después el resto **más llenas primero**, y al final
 * empates alfabéticos.
 */
fun iptvGroupOrder(counts: Map<String, Int>): List<String> =
    counts.entries
        .sortedWith(
            compareBy<Map.Entry<String, Int>> { sportsRank(it.key) }
                .thenByDescending { it.value }
                .thenBy { it.key },
        )
        .map { it.key }

/**
 * Only the exact, case-sensitive "Deportes" produced by iptvGroupLabel ranks 0. "deportes" or
 * "Sports" rank 1.
 */
private fun sportsRank(label: String): Int = when {
    label == "Deportes" -> 0
    isSportsGroup(label) -> 1
    else -> 2
}
