/*
 * Shows lesson lists and single lessons. LessonsScreen picks the list for the mode and level,
 * filters it by subject, turns it into heading and item rows with listRows, and restores and
 * records the scroll place. LessonCard draws one lesson with its review badge and stars.
 * LessonScreen shows a lesson, falls back to a notice for an unknown id, and opens the ask dialog
 * on demand.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Les leçons du niveau, les découvertes ou les langues : une liste par matière puis par thème,
 *  filtrable par matière ; l'enfant la retrouve là où il l'avait laissée. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LessonsScreen(kid: Kid, mode: ListMode, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    // Reading the version makes the screen recompose after store changes.
    store.version.intValue
    val content = Content.get(ctx)
    val level = store.level(kid)
    // Recomputed only when the mode or the kid's level changes.
    val all = remember(mode, level) {
        when (mode) {
            ListMode.LESSONS -> content.lessonsFor(level)
            ListMode.DISCOVERY -> content.discoveries
            ListMode.LANGUAGES -> content.languagesFor(level)
        }
    }
    // The saved place is read once per mode.
    val place = remember(mode) { store.listPlace(kid, mode.name) }
    // An empty filter means every subject; the saved filter is restored when present.
    val filter = remember(mode) { mutableStateOf(place.filter ?: "") }
    // Subjects keep their first-appearance order in the list.
    val subjects = all.map { it.subject }.distinct()
    val rows = remember(all, filter.value) {
        listRows(content, all.filter { filter.value.isEmpty() || it.subject == filter.value })
    }
    // The scroll observer is launched once per list state, so it reads the rows through this
    // holder to see the latest filter result.
    val rowsNow = rememberUpdatedState(rows)
    // The saved key picks the first visible row; a key no longer present gives -1, coerced to 0.
    // The state is created once, so later filter changes do not reset it.
    val state = rememberLazyListState(
        rows.indexOfFirst { it.key == place.key }.coerceAtLeast(0), place.offset)
    LaunchedEffect(state) { observeListScroll(state, store, kid, mode, filter, rowsNow) }
    val (title, color) = when (mode) {
        ListMode.LESSONS -> "Mes leçons · $level" to Pal.lessons
        ListMode.DISCOVERY -> "Découvrir" to Pal.discover
        ListMode.LANGUAGES -> Lesson.languagesTitle(level) to Pal.languages
    }
    Screen(title, kid, back) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 20.dp)) {
            // The chips are shown only when more than one subject is present.
            if (subjects.size > 1) FlowRow(
                Modifier.padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Chip("Tout", filter.value.isEmpty(), color) { filter.value = "" }
                for (s in subjects) Chip(content.subjects[s]?.name ?: s.replaceFirstChar { it.uppercase() },
                    filter.value == s, color) { filter.value = s }
            }
            // The empty notice sits above the list, which is still composed with no items.
            if (rows.isEmpty()) Text("Pas encore de leçon ici.", color = Pal.soft, fontSize = 18.sp)
            LazyColumn(
                Modifier.fillMaxSize().testTag("lesson-list"), state,
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Row keys must be unique; the "s:" and "t:" prefixes keep headings apart from
                // lesson ids.
                items(rows.size, key = { rows[it].key }) { i -> ListRowContent(rows, i, kid, go) }
            }
        }
    }
}

/** Les lignes de la liste : la matière en titre, ses thèmes en sous-titres, puis ses leçons. */
fun listRows(content: Content, lessons: List<Lesson>): List<ListRow> {
    // n counts only lesson items, across all subjects, so each card gets a running index.
    val out = mutableListOf<ListRow>()
    var n = 0
    // groupBy keeps first-appearance order; for example, math A and C with theme x and French B
    // without a theme give s:math, t:math:x, A(0), C(1), s:fr, B(2).
    for ((subject, ofSubject) in lessons.groupBy { it.subject }) {
        val s = content.subjects[subject]
        // Without subject data, the heading falls back to a book emoji and the capitalised subject
        // id.
        out += ListRow.Head("s:$subject", "${s?.emoji ?: "📘"} ${s?.name ?: subject.replaceFirstChar { it.uppercase() }}", true)
        for ((theme, ofTheme) in ofSubject.groupBy { it.theme }) {
            // Lessons with a null theme get no sub-heading.
            if (theme != null) out += ListRow.Head("t:$subject:$theme", theme.replaceFirstChar { it.uppercase() }, false)
            for (l in ofTheme) out += ListRow.Item(l.id, l, n++)
        }
    }
    return out
}

/** Une leçon de la liste : sa matière, son titre, ses étoiles, et si elle est à réviser. */
@Composable
fun LessonCard(kid: Kid, lesson: Lesson, index: Int, go: (Route) -> Unit) {
    val store = LocalStore.current
    val emoji = Content.get(LocalContext.current).subjects[lesson.subject]?.emoji ?: "📘"
    // The running index from listRows is passed on to SoftCard.
    SoftCard(Modifier.fillMaxWidth().testTag("lesson-${lesson.id}"), tint = kidColor(kid), index = index,
        onClick = { go(Dest.LessonView(kid, lesson.id)) }) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            EmojiBadge(emoji, 52, kidColor(kid).copy(alpha = .12f))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(lesson.title, color = Pal.ink, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                // The intro is omitted when blank and cut to one line otherwise.
                if (lesson.intro.isNotBlank()) Text(lesson.intro, color = Pal.soft, fontSize = 15.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The review pill appears only when the store reports a review due.
            if (store.reviewDue(kid, lesson.id)) { Pill("🔁 À réviser", Pal.logic); Spacer(Modifier.width(10.dp)) }
            StarRow(store.stars(kid, lesson.id))
        }
    }
}

/** Une leçon : la vidéo et ses boutons (révision, entraînement, lecture, question), puis le cours. */
@Composable
fun LessonScreen(kid: Kid, id: String, go: (Dest) -> Unit, back: () -> Unit) {
    val store = LocalStore.current
    val ctx = LocalContext.current
    store.version.intValue
    // Looked up once per id; null means the id is unknown.
    val lesson = remember(id) { Content.get(ctx).lesson(id) }
    // Unknown lessons get a notice screen and an early return, so nothing below runs.
    if (lesson == null) {
        Screen("Leçon", kid, back) { pad ->
            Text("Cette leçon n'existe plus.", Modifier.padding(pad).padding(24.dp), fontSize = 20.sp)
        }
        return
    }
    val reader = rememberReader()
    val reading = remember { mutableStateOf(false) }
    val asking = remember { mutableStateOf(false) }
    val askShown = Ask.shown(ctx, store, kid)
    // The ask turns are kept per lesson id.
    val turns = remember(id) { mutableStateListOf<Ask.Turn>() }
    Screen(lesson.title, kid, back) { pad ->
        BoxWithConstraints(Modifier.padding(pad).fillMaxSize()) {
            with(LessonScreenBoxContent(lesson, store, kid, id, go, reader, askShown, reading, asking)) { invoke() }
        }
    }
    // The dialog is composed outside Screen, over it, and closing it clears asking.
    if (asking.value) AskDialog(kid, lesson, turns) { asking.value = false }
}
