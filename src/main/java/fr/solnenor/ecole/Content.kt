/*
 * Turns the app's JSON lesson data into a typed Content of levels, subjects, lessons and
 * experiments, and offers filtered views of the lessons. The companion builds one shared instance:
 * load reads content.json, then each file under content/ in name order, then an optional school
 * pack, parses each with parse and layers them with merge, so later sources override earlier ones.
 * get caches the result until reset is called. The JSONArray helpers at the end feed parse.
 */
package fr.solnenor.ecole

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Typed view of content.json. */
class Content(
    val levels: List<String>,
    val subjects: Map<String, Subject>,
    val lessons: List<Lesson>,
    val experiments: List<Experiment>,
) {
    /**
     * Returns the first lesson with this id, or null. Duplicate ids within one parsed source are
     * not removed by merge, so the earlier copy is the one returned.
     */
    fun lesson(id: String): Lesson? = lessons.firstOrNull { it.id == id }

    /**
     * Needs an exact level match, so lessons stored with level "all" never appear here.
     */
    fun lessonsFor(level: String): List<Lesson> =
        lessons.filter { it.kind == "lesson" && it.level == level }

    /**
     * Language lessons for all levels, grouped by subject then theme.
     * English lessons are only kept when they are [Lesson.bright].
     */
    val languages: List<Lesson>
        get() = lessons
            .filter { it.kind == "lesson" && it.level == "all"
                      && (it.subject != "anglais" || it.bright) }
            .groupBy { it.subject }
            .flatMap { (_, group) -> group.groupBy { it.theme }.values.flatten() }

    /** Language lessons, keeping bright ones only when they match the level. */
    fun languagesFor(level: String): List<Lesson> {
        // A bright lesson survives only when its niveau equals brightLevel(level). A non-bright
        // lesson is always kept. Because languages already dropped non-bright English lessons,
        // English here is bright-only.
        val keep = Lesson.brightLevel(level)
        return languages.filter { !(it.bright && it.niveau != keep) }
    }

    /**
     * Recomputed on every access. kind is not checked against level.
     */
    val discoveries: List<Lesson>
        get() = lessons.filter { it.kind == "discovery" }

    companion object {
        @Volatile private var cached: Content? = null
        fun get(ctx: Context): Content = cached ?: synchronized(this) {
            cached ?: load(ctx).also { cached = it }
        }

        /** Forget the cache. */
        fun reset() { cached = null }

        /**
         * A missing content/ folder (list returns null) gives no extra layers. Any unreadable file
         * or bad JSON throws and nothing is cached.
         */
        fun load(ctx: Context): Content {
            val base = parse(ctx.assets.open("content.json")
                .bufferedReader().use { it.readText() })

            val files = ctx.assets.list("content")?.sorted().orEmpty()
                .map { parse(ctx.assets.open("content/$it").bufferedReader().use { r -> r.readText() }) }

            // Files under content/ in name order, then the school pack if there is one.
            val school = SchoolPack.content(ctx)
            // Order matters: each later layer wins on subject keys and lesson ids.
            return merge(base, files + listOfNotNull(school))
        }

        /**
         * Layer extra content on top of [base].
         *
         * A lesson with the same id replaces the earlier one.
         */
        fun merge(base: Content, extra: List<Content>): Content {
            // Mutable copies, so base itself is never changed.
            val lessons = base.lessons.toMutableList()
            val subjects = base.subjects.toMutableMap()
            val experiments = base.experiments.toMutableList()

            extra.forEach { add ->
                subjects.putAll(add.subjects)
                // Experiments are only appended. The same id from two layers gives two entries.
                experiments += add.experiments
                // Removing before appending replaces by id. Example: base [a, b] with a layer [b2,
                // c] gives [a, b2, c], so a replaced lesson moves to the end of the list.
                val incoming = add.lessons.map { it.id }.toSet()
                lessons.removeAll { it.id in incoming }
                lessons += add.lessons
            }
            // Levels come only from base. Levels in extra layers are dropped.
            return Content(base.levels, subjects, lessons, experiments)
        }

        fun parse(text: String): Content {
            // Malformed text makes the JSONObject constructor throw JSONException.
            val root = JSONObject(text)

            val levels = root.optJSONArray("levels")?.strings() ?: emptyList()

            val subjects = mutableMapOf<String, Subject>()
            root.optJSONObject("subjects")?.let { obj ->
                obj.keys().forEach { key ->
                    val s = obj.getJSONObject(key)
                    // name and emoji are required. getString throws if either is missing.
                    subjects[key] = Subject(key, s.getString("name"), s.getString("emoji"))
                }
            }

            // Missing kind defaults to "lesson" and missing level to "all". Optional strings use
            // ifEmpty, so an absent or empty value becomes null. credit stays "" when video exists
            // without one. A word's gb falls back to its en text.
            val lessons = (root.optJSONArray("lessons") ?: JSONArray()).objects().map { o ->
                val video = o.optJSONObject("video")
                Lesson(
                    id = o.getString("id"),
                    kind = o.optString("kind", "lesson"),
                    level = o.optString("level", "all"),
                    subject = o.getString("subject"),
                    title = o.getString("title"),
                    videoId = video?.getString("id"),
                    credit = video?.optString("credit"),
                    intro = o.optString("intro", ""),
                    blocks = o.optJSONArray("blocks")?.objects()?.map { b ->
                        Block(b.getString("type"), b.optString("title").ifEmpty { null },
                            b.getString("text"))
                    } ?: emptyList(),
                    activities = o.optJSONArray("activities")?.objects()?.map { a ->
                        act(a)
                    } ?: emptyList(),
                    theme = o.optString("theme").ifEmpty { null },
                    vocab = o.optString("vocab").ifEmpty { null },
                    source = o.optString("source").ifEmpty { null },
                    niveau = o.optString("niveau").ifEmpty { null },
                    piste = o.optString("piste").ifEmpty { null },
                    words = o.optJSONArray("words")?.objects()?.map { w ->
                        BrightWord(w.getString("en"), w.optString("fr"), w.optString("gb").ifEmpty { w.getString("en") })
                    } ?: emptyList(),
                )
            }

            // materials, steps, question and explain are required and throw when absent. A missing
            // experiments array gives an empty list.
            val experiments = root.optJSONArray("experiments")?.objects()?.map { o ->
                Experiment(
                    id = o.getString("id"),
                    title = o.getString("title"),
                    emoji = o.optString("emoji", "🔬"),
                    adult = o.optBoolean("adult"),
                    duration = o.optString("duration"),
                    materials = o.getJSONArray("materials").strings(),
                    steps = o.getJSONArray("steps").strings(),
                    safety = o.optString("safety"),
                    question = o.getString("question"),
                    explain = o.getString("explain"),
                )
            } ?: emptyList()

            return Content(levels, subjects, lessons, experiments)
        }

        /**
         * answer is -1 when absent, and count defaults to 1. The JSON key "case" fills exactCase.
         */
        private fun act(a: JSONObject) = Act(
            type = a.getString("type"),
            prompt = a.optString("prompt"),
            example = a.optString("example").ifEmpty { null },
            choices = a.optJSONArray("choices")?.strings() ?: emptyList(),
            answer = a.optInt("answer", -1),
            answers = a.optJSONArray("answers")?.strings() ?: emptyList(),
            numeric = a.optBoolean("numeric"),
            bins = a.optJSONArray("bins")?.strings() ?: emptyList(),
            items = a.optJSONArray("items")?.objects()?.map { i ->
                SortItem(i.getString("text"), i.getInt("bin"))
            } ?: emptyList(),
            explain = a.optString("explain").ifEmpty { null },
            minWords = a.optInt("minWords", 0),
            label = a.optString("label").ifEmpty { null },
            bilan = a.optBoolean("bilan"),
            gen = a.optString("gen").ifEmpty { null },
            count = a.optInt("count", 1),
            visual = a.optString("visual").ifEmpty { null },
            say = a.optString("say").ifEmpty { null },
            older = a.optBoolean("older"),
            fixed = a.optBoolean("fixed"),
            gb = a.optString("gb").ifEmpty { null },
            exactCase = a.optBoolean("case"),
            notion = a.optString("notion").ifEmpty { null },
            form = a.optString("form").ifEmpty { null },
        )
    }
}

/**
 * Reads indices 0 until length() in order. An empty array gives an empty list.
 */
fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

/**
 * Each element must be an object. getJSONObject throws otherwise, which aborts the whole parse.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
