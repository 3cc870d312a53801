/*
 * Raisonner names the exercise forms and tracks, for each child and notion, which forms have been
 * passed, on top of Store. topic() turns a notion id into the journal topic that every form read
 * and write uses. record() writes the form result and then the plain attempt, while track(),
 * acquired() and next() read those rows back to judge mastery and pick the next form. The
 * composables below show a multiple-choice step, a clue highlighted in a text, a notion review, a
 * card of sample questions, and a parent summary that redraws whenever the store's version
 * changes.
 */
package fr.solnenor.ecole

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random

/**
 * Les formes d'exercice d'une notion, leurs libellés, et le suivi fin
 * enfant × notion × forme.
 */
object Raisonner {

      const val MIN_FORMS = 2

      // ── formes d'exercice ─────────────────────────────────────────────────

      val LABELS = mapOf(
            // maths
            "calcul" to "Calculer", "trou" to "Opération à trous",
            "erreur" to "Trouver l'erreur", "vraifaux" to "Vrai ou faux, et pourquoi",
            "fait" to "Partir d'un fait connu", "fois" to "Dire autrement",
            "moitie" to "Le chemin inverse", "moins" to "Le chemin inverse",
            "lien" to "Le chemin inverse", "ordre" to "Ordre de grandeur",
            "decoupe" to "Découper le calcul", "choix" to "Choisir la bonne écriture",
            "histoire" to "Résoudre l'histoire", "depart" to "Chercher le départ",
            "piege" to "Énoncé piège", "donne" to "Chercher ce qui a changé",
            "direct" to "Reconnaître", "regle" to "Choisir la règle",
            // français
            "conjuguer" to "Conjuguer", "temps" to "Trouver le temps", "corrige" to "Corriger une phrase",
            "completer" to "Compléter", "juger" to "Quelle phrase est juste ?", "produire" to "Écrire le mot qui manque",
            "rappel" to "Se souvenir",
            "situation" to "Une situation",
            // situation-problème
            "cause" to "Trouver pourquoi", "classer" to "Classer",
            "vfraison" to "Vrai ou faux, avec la raison", "predire" to "Prédire avant de savoir",
            "rapport" to "Fois plus, fois moins", "somme" to "Ajouter deux cas connus",
            "unite" to "Passer par un seul", "inverse" to "Le chemin inverse",
            "reponse" to "Répondre à la question",
            // lecture
            "preuve" to "Toucher la phrase qui le prouve",
            "traduire" to "Dire le mot dans l'autre langue",
            "sens" to "Comprendre le mot", "ecoute" to "Écouter puis choisir",
            "phrase" to "Le mot dans une phrase", "intrus" to "Trouver l'intrus",
            "ecrire" to "Écrire le mot",
      )

      /**
       * Problem notion ids and the suffix of their "pb." topic; topic() checks this map only after
       * every prefix case, so "pS" becomes "pb.retrait".
       */
      private val PB = mapOf("pA" to "ajout", "pS" to "retrait", "pD" to "ecart", "p2" to "deux-etapes")

      // Le nom affiché d'une forme. Dans une leçon, « ordre » veut dire
      // « Remettre dans l'ordre ».
      fun label(form: String, lesson: Boolean = false): String {
            // The lesson flag changes only "ordre"; every other form gets the same label either
            // way.
            if (lesson && form == "ordre") return "Remettre dans l'ordre"
            // Unknown forms fall back to their raw id, so label("xyz") returns "xyz" rather than
            // failing.
            return LABELS[form] ?: form
      }

      // Le nom d'une FORME quand on n'a que la notion sous les yeux : les Îles
      // ont leurs propres noms, les leçons le leur.
      fun labelFor(notion: String, form: String): String =
            if (notion.startsWith("ile-")) IslesForms.label(form)
            else label(form, isLessonNotion(notion))

      // Les notions-leçons : lecture, français, langues.
      fun isLessonNotion(notion: String) = notion.startsWith("lec-") || notion.startsWith("fr-") || notion.startsWith("lang-")

      // ── suivi enfant × notion × forme ─────────────────────────────────────

      // Le topic de journal d'une notion : les préfixes vivent ici et ici
      // seulement.
      fun topic(notion: String): String = when {
            // The prefixes do not overlap, so at most one branch matches; "fr-accord" gives
            // "fr.accord".
            notion.startsWith("fr-") -> "fr." + notion.removePrefix("fr-")
            notion.startsWith("lec-") -> "lec." + notion.removePrefix("lec-")
            notion.startsWith("lire-") -> "lire." + notion.removePrefix("lire-")
            notion.startsWith("lang-") -> "lang." + notion.removePrefix("lang-")
            // Only the first dash after the prefix becomes a dot: "ile-a-b-c" gives "ile.a.b-c".
            notion.startsWith("ile-") -> "ile." + notion.removePrefix("ile-").replaceFirst('-', '.')
            // Any id with no known prefix that is not in PB falls into "calc.", so "tables" gives
            // "calc.tables".
            notion in PB -> "pb." + PB.getValue(notion)
            else -> "calc." + notion
      }

      // Le suivi d'une notion : les formes réussies, la forme qui bloque, si la
      // notion était acquise avant le suivi par forme (« avant145 »), et si un
      // suivi existe déjà.
      data class Track(val ok: Set<String>, val blocked: String?, val legacy: Boolean, val exists: Boolean)

      /**
       * formResults and formStuck are both read under the same topic(notion), so one notion's
       * forms never mix with another's.
       */
      fun track(kid: Kid, store: Store, notion: String): Track {
            val rows = store.formResults(kid, topic(notion))
            /**
             * With no form rows, legacy comes from the journal history alone and exists is false;
             * record() relies on this pair to plant the marker only once.
             */
            if (rows.isEmpty()) return Track(emptySet(), null, Coach.acquired(store.history(kid, notion)), false)
            /**
             * "avant145" is a marker row, not a form: it is kept out of ok and blocked, and its
             * presence alone sets legacy. A form counts as passed when the first value of its row
             * is positive.
             */
            return Track(rows.filter { it.value.first > 0 && it.key != "avant145" }.keys,
                  store.formStuck(kid, topic(notion))?.takeIf { it != "avant145" }, rows.containsKey("avant145"), true)
      }

      // Note le résultat de la forme posée, puis l'essai dans le journal. Au
      // premier suivi d'une notion déjà acquise, la marque « avant145 » est
      // posée d'abord.
      fun record(kid: Kid, store: Store, notion: String, form: String, ok: Boolean) {
            // track is read before any write, so exists is false only on the first form write for
            // this topic, and legacy reflects the history before this attempt.
            val t = track(kid, store, notion)
            // The marker is written only on that first write and only if the journal already said
            // acquired, so later tracks keep legacy true.
            if (!t.exists && t.legacy) store.noteForm(kid, topic(notion), "avant145", true)
            store.noteForm(kid, topic(notion), form, ok)
            store.record(kid, notion, ok)
      }

      // Acquise : le journal le dit, et assez de formes ont été réussies dans
      // cette notion — ou elle était acquise avant le suivi par forme.
      fun acquired(kid: Kid, store: Store, notion: String): Boolean {
            // The journal gate comes first, so even a legacy notion is not acquired unless its
            // history says so.
            if (!Coach.acquired(store.history(kid, notion))) return false
            val t = track(kid, store, notion)
            // Forms required: 1 for the two listed reading notions, a per-notion count from
            // IslesForms for Isles, 2 otherwise; ok = {calcul, trou} gives 2 >= 2, so acquired.
            val needed = when (notion) {
                  "lire-inference", "lire-mot" -> 1
                  else -> if (notion.startsWith("ile-")) IslesForms.needed(kid, notion) else 2
            }
            return t.legacy || t.ok.size >= needed
      }

      // Prochaine forme : jamais celle à éviter s'il en reste une autre, et
      // 8 fois sur 10 une forme pas encore réussie quand il y en a.
      fun next(kid: Kid, store: Store, notion: String, forms: List<String>, avoid: String? = null, rnd: Random = Random.Default): String {
            // The avoided form is dropped unless that empties the pool: forms ["calcul"] with
            // avoid "calcul" still returns "calcul". forms must not be empty, since nextInt(0)
            // throws.
            val pool = forms.filter { it != avoid }.ifEmpty { forms }
            val known = track(kid, store, notion).ok
            val fresh = pool.filter { it !in known }
            // With forms [calcul, trou, erreur] and known {calcul}, 80% of draws pick trou or
            // erreur evenly; the rest draw from all three, so passed forms still come back.
            return if (fresh.isNotEmpty() && rnd.nextFloat() < 0.8f) fresh[rnd.nextInt(fresh.size)]
            else pool[rnd.nextInt(pool.size)]
      }

      // ── un mot compris ────────────────────────────────────────────────────
      // Le mot cité entre « … » : de préférence le plus long de l'explication
      // qui apparaît aussi dans la question, sinon le premier de la question.
      fun clueOf(prompt: String, explain: String?): String? {
            // Captures the text between « and », with the lazy group and \s* trimming the spaces
            // inside the quotes.
            val re = Regex("\u00ab\\s*([^\u00bb]+?)\\s*\u00bb")
            // Quotes from the explanation must be at least 2 characters and appear in the prompt,
            // ignoring case; the longest wins. With « chat » and « le chat » and the prompt "Le
            // chat dort", the result is "le chat".
            explain?.let { exp ->
                  re.findAll(exp).map { it.groupValues[1] }
                        .filter { it.length >= 2 && prompt.contains(it, ignoreCase = true) }
                        .maxByOrNull { it.length }?.let { return it }
            }
            // Fallback: only the first quote of the prompt is tried, and it is dropped if shorter
            // than 2 characters.
            re.find(prompt)?.groupValues?.get(1)?.takeIf { it.length >= 2 }?.let { return it }
            return null
      }

      // Une question à choix : la bonne réponse est à l'index right.
      data class Ask(val question: String, val choices: List<String>, val right: Int, val hint: String, val after: String)

      /**
       * questions holds pairs of (form id, question text), as OtherWaysCard reads them.
       */
      data class Sample(val notion: String, val name: String, val questions: List<Pair<String, String>>)

}

@Composable
fun AskStep(kid: Kid, ask: Raisonner.Ask, speak: (String) -> Unit, attemptKey: Any?, onDone: () -> Unit) {
    // The wrong flag is keyed on attemptKey, so a new attempt starts with the hint hidden again.
    val wrong = remember(attemptKey) { mutableStateOf(false) }
    Text(ask.question, Modifier.testTag("ask-step"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
    AutoReadConsigne(kid, ask.question, speak, attemptKey)
    Spacer(Modifier.height(10.dp))
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Button colours alternate by index parity.
        ask.choices.forEachIndexed { index, choice ->
            BigButton(choice, Modifier.fillMaxWidth().testTag("ask-$index"),
                color = if (index % 2 == 0) Pal.lessons else Pal.logic) {
                // Only the right index calls onDone; a wrong tap shows the hint and plays the
                // error sound but never ends the step.
                if (index == ask.right) onDone() else { wrong.value = true; Sfx.bad() }
            }
        }
    }
    // Once shown, the hint stays until attemptKey changes.
    if (wrong.value) {
        Spacer(Modifier.height(10.dp))
        Text("Indice : ${ask.hint}",
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Pal.badBg)
                .padding(12.dp),
            color = Pal.bad, fontSize = 19.sp)
    }
}

/** Met en valeur l'indice dans l'enonce, sans tenir compte de la casse. */
@Composable
fun ClueText(text: String, clue: String?, fontSize: TextUnit = 20.sp, modifier: Modifier = Modifier) {
    // Finds the first case-insensitive match; a null or blank clue gives -1, and the text is drawn
    // unstyled.
    val at = if (clue.isNullOrBlank()) -1 else text.indexOf(clue, ignoreCase = true)
    val annotated = buildAnnotatedString {
        if (at < 0) {
            append(text)
        } else {
            append(text.substring(0, at))
            withStyle(SpanStyle(fontWeight = FontWeight.Black, color = Color(0xFFFFE27A))) {
                // The slice uses the clue's length but the text's own characters, so text "Le
                // Chat" with clue "chat" (at = 3) highlights "Chat" in its original casing.
                append(text.substring(at, at + clue!!.length))
            }
            append(text.substring(at + clue!!.length))
        }
    }
    Text(annotated, modifier, fontSize = fontSize, lineHeight = fontSize * 1.4f)
}

/** Revue d'une notion : notion, indice, pourquoi. */
@Composable
fun NotionReview(notion: String, text: String, clue: String?, why: List<String>) {
    Text("C'était : $notion", Modifier.padding(top = 8.dp).testTag("notion-line"),
        color = Pal.ruleLine, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    // The clue section appears only for a non-null clue; if it is not found in text, ClueText
    // still shows the text without a highlight.
    if (clue != null) {
        Text("L'indice dans l'énoncé :", Modifier.padding(top = 6.dp), color = Pal.soft, fontSize = 15.sp)
        ClueText(text, clue, 18.sp, Modifier.testTag("clue"))
    }
    if (why.isNotEmpty()) {
        Text("Pourquoi :", Modifier.padding(top = 6.dp), color = Pal.soft, fontSize = 15.sp)
        why.forEach { Text("• $it", fontSize = 18.sp, lineHeight = 26.sp) }
    }
}

@Composable
fun OtherWaysCard(kid: Kid, samples: List<Raisonner.Sample>) {
    // An empty list draws nothing.
    if (samples.isEmpty()) return
    // Lu tel quel, assorti des notions traitees.
    val consigne =
        "La même question, d'autres façons. " +
            samples.joinToString(" ") { s ->
                "${s.name}. ${s.questions.joinToString(" ") { it.second }}"
            }
    Column(Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(20.dp))
        .background(Pal.rule)
        .padding(16.dp)
        .testTag("other-ways")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("🔄 La même question, d'autres façons", Modifier.weight(1f),
                color = Pal.ruleLine, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            // The spoken instruction joins each sample's name with its question texts only; the
            // form labels shown below are not read aloud.
            ConsigneButton(kid, consigne, samples.map { it.notion })
        }
        samples.forEach { sample ->
            Text(sample.name, Modifier.padding(top = 10.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The lesson flag is derived from the sample's notion, so "ordre" reads as "Remettre
            // dans l'ordre" for lesson notions.
            sample.questions.forEach { (manner, label) ->
                Text("• ${Raisonner.label(manner, Raisonner.isLessonNotion(sample.notion))} : $label",
                    Modifier.padding(top = 2.dp),
                    fontSize = 17.sp, lineHeight = 24.sp)
            }
        }
    }
}

@Composable
fun FormsParentBox(kid: Kid, notions: List<Pair<String, String>>) {
    val store = LocalStore.current
    // Reading the version subscribes this composable to store changes, so it redraws after
    // record() writes.
    store.version.intValue
    // Only notions with at least one attempt are listed.
    val touche = notions.filter { store.attempts(kid, it.first) > 0 }
    Column(Modifier.fillMaxWidth().testTag("forms-parent"),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Une notion n'est sue que réussie sous au moins 2 façons de la demander.",
            color = Pal.soft)
        if (touche.isEmpty()) Text("Pas encore de notion travaillée.", color = Pal.soft)
        touche.forEach { (id, name) ->
            val track = Raisonner.track(kid, store, id)
            val acquise = Raisonner.acquired(kid, store, id)
            Column {
                Row {
                    Text(name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text(if (acquise) "Sue ✅" else "En chemin",
                        color = if (acquise) Pal.good else Pal.tipLine,
                        fontWeight = FontWeight.Bold)
                }
                // distinct is needed because several forms share a label: "moitie", "moins",
                // "lien" and "inverse" all read "Le chemin inverse".
                val ok = track.ok.map { Raisonner.labelFor(id, it) }.distinct().joinToString(", ")
                // With no passed form, a legacy notion shows the legacy message; otherwise it
                // shows "aucune encore".
                val readable = ok.ifEmpty { if (track.legacy) "sue avant le 05/12" else "aucune encore" }
                Text("Réussies : $readable", fontSize = 15.sp)
                // Shown only when formStuck returned a form other than the marker.
                track.blocked?.let {
                    Text("Bloque sur : ${Raisonner.labelFor(id, it)}",
                        color = Pal.bad, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
