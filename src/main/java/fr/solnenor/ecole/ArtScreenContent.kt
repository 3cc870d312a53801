/*
 * Builds the Jetpack Compose screen for drawing: a header row with back, title, status, zoom,
 * undo, redo and save controls, then a constraints-aware area that hands the drawing body to
 * ArtScreenBoxContent. The class holds no state of its own. Tool, size, color, symmetry and the
 * panel flags are MutableState holders passed in, so any write made here is seen by the caller and
 * by every other composable that shares those holders. PaintEngine supplies the undo, redo and
 * action counts, and ArtView supplies the zoom flag. A private body lays out side panels that
 * slide away while zoomed, plus bottom toolbars for tools, thickness, modes and stamps.
 */
package fr.solnenor.ecole

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import java.io.File
import kotlin.math.abs

/**
 * Takes every piece of screen state as a constructor argument so its composables can read and
 * write it directly. The guide, lesson and step values are only passed through to the drawing
 * area, while saved is written only by the save callback.
 */
internal class ArtScreenContent(
    private val kid: Kid,
    private val back: () -> Unit,
    private val view: ArtView,
    private val version: Int,
    private val engine: PaintEngine,
    private val store: Store,
    private val file: File,
    private val title: String,
    private val mode: String,
    private val pageId: String?,
    private val step: MutableIntState,
    private val saved: MutableState<Boolean>,
    private val idea: String,
    private val page: ColoringPage?,
    private val lesson: DrawLesson?,
    private val read: (String) -> Unit,
    private val nSteps: Int,
    private val showGuide: MutableState<Boolean>,
    private val tool: MutableState<ArtTool>,
    private val size: MutableFloatState,
    private val inside: MutableState<Boolean>,
    private val sym: MutableIntState,
    private val papers: MutableState<Boolean>,
    private val askClear: MutableState<Boolean>,
    private val stamp: MutableState<String>,
    private val color: MutableIntState,
    private val more: MutableState<Boolean>,
    private val guide: GuideLayer,
) {
  /** En-tête (retour, titre, boutons) puis la zone de dessin. */
  @Composable
  fun BoxScope.Content() {
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
      Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Box(
          Modifier
            .size(46.dp)
            .shadow(5.dp, CircleShape, spotColor = kidColor(kid))
            .clip(CircleShape)
            .background(Color.White)
            .bouncy { back() },
          contentAlignment = Alignment.Center,
        ) {
          Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour", tint = kidColor(kid))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
          // The title comes from the first source that is present. A non-empty idea gets an emoji
          // prefix and a smaller 17 sp font instead of 21 sp. Otherwise the page title is used,
          // then the lesson title, then the mandala mode label, then the blank-sheet label. For
          // example, with idea "", page null, lesson null and mode "mandala", the title is
          // "Mandala magique".
          val heading = if (idea.isNotEmpty()) {
            "\uD83D\uDCA1 $idea"
          } else {
            page?.title ?: when {
              lesson != null -> lesson.title
              mode == "mandala" -> "Mandala magique"
              else -> "Feuille blanche"
            }
          }
          Text(
            heading,
            color = Pal.ink,
            fontSize = if (idea.isNotEmpty()) 17.sp else 21.sp,
            fontWeight = FontWeight.Black,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
          )
          // The confirmation line appears only after the save callback in the save button has set
          // saved to true.
          if (saved.value) {
            Text(
              "Rangé dans « Mes dessins » \uD83C\uDF89",
              color = Pal.good,
              fontSize = 13.sp,
              fontWeight = FontWeight.Bold,
            )
          }
        }
        StatusLine(Modifier.padding(end = 12.dp))
        HeadButton(
          if (view.zoomed) "\uD83D\uDD0E" else "\uD83D\uDD0D",
          if (view.zoomed) "Voir toute la feuille" else "Agrandir",
          true,
        ) {
          // Acts as a toggle: when zoomed it resets the view, otherwise it sets the scale to 2.2.
          if (view.zoomed) view.reset() else view.scale = 2.2f
        }
        // Undo needs both a non-negative version and engine.canUndo, so a negative version
        // disables undo and redo alike.
        HeadButton("\u21A9\uFE0F", "Annuler", version >= 0 && engine.canUndo) { engine.undo() }
        HeadButton("\u21AA\uFE0F", "Refaire", version >= 0 && engine.canRedo) { engine.redo() }
        Spacer(Modifier.width(6.dp))
        // The save pill turns grey and ignores taps while engine.actions is 0. A tap saves with
        // the current step value, lets saveArt flip saved through its callback, and then calls
        // Fx.party(false).
        Box(
          Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(50))
            .background(if (engine.actions > 0) kidColor(kid) else Color(0xFFB9BDD0))
            .testTag("art-save")
            .clickable(enabled = engine.actions > 0) {
              saveArt(store, kid, engine, file, title, mode, pageId, step.intValue) { saved.value = true }
              Fx.party(false)
            }
            .padding(horizontal = 18.dp),
          contentAlignment = Alignment.Center,
        ) {
          Text(
            "J'ai fini \u2713",
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Black,
          )
        }
      }
      // The constraints scope tells the body whether the sheet is in landscape.
      BoxWithConstraints(Modifier.fillMaxSize().padding(start = 12.dp, end = 12.dp, bottom = 10.dp)) {
        // Builds the drawing body from the shared state and invokes it with this
        // BoxWithConstraintsScope as the argument, so the body can read maxWidth and maxHeight.
        ArtScreenBoxContent(kid, lesson, read, step, nSteps, showGuide, mode, page, tool, size, inside, sym, papers, askClear, stamp, color, more, engine, view, guide)(this)
      }
    }
  }

  /** Les deux panneaux glissent HORS écran quand on zoome. */
  @Composable
  private fun BoxWithConstraintsScope.ArtScreenBody() {
    // reveal animates over 300 ms toward 0 when zoomed and toward 1 otherwise. Both side panels
    // scale their shift by (1 - reveal), so at 0 each panel moves a full maxWidth off its own
    // edge.
    val reveal by animateFloatAsState(if (view.zoomed) 0f else 1f, tween(300), label = "reveal")
    Box(
      Modifier.fillMaxSize().zIndex(0.5f).graphicsLayer {
        // Moves the panel to the left by a fraction of the width. For example, with reveal 0.5 and
        // maxWidth 800 px, translationX is -400 px, and at reveal 0 it is -800 px.
        translationX = (1f - reveal) * (-maxWidth.toPx())
      },
      contentAlignment = Alignment.CenterStart,
    ) {
      Column(
        Modifier.widthIn(max = 132.dp).verticalScroll(rememberScrollState()).padding(start = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
      ) {
        // The chips set stroke sizes from 2 to 64. The second argument only sets the preview
        // height, which is halved: 20 gives a 10 dp bar.
        StrokeChip(2f, 10, size)
        StrokeChip(7f, 12, size)
        StrokeChip(14f, 16, size)
        StrokeChip(26f, 20, size)
        StrokeChip(42f, 24, size)
        StrokeChip(64f, 26, size)
        Spacer(Modifier.height(5.dp))
        Text(
          "gomme",
          color = Pal.sub,
          fontSize = 9.sp,
          fontWeight = FontWeight.Bold,
        )
        // The eraser chip sets size 18 and the ERASER tool. Because selected is forced to false
        // for erasers, it never shows as highlighted.
        StrokeChip(18f, 18, size, eraser = true)
      }
    }
    Box(
      Modifier.fillMaxSize().zIndex(0.5f).graphicsLayer {
        // This is the mirror of the left panel: a positive shift pushes the color wheel off the
        // right edge.
        translationX = (1f - reveal) * maxWidth.toPx()
      },
      contentAlignment = Alignment.CenterEnd,
    ) {
      Column(
        Modifier
          .widthIn(max = 134.dp)
          .background(Pal.card.copy(alpha = 0.88f), RoundedCornerShape(18.dp))
          .padding(5.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
      ) {
        // Splits the wheel into rows of five, so the last row can be shorter. A dot counts as
        // selected only when its ARGB value matches color and the eraser is not active. Tapping a
        // dot swaps the eraser back to the pencil but keeps any other tool as it is.
        Pal.wheel.chunked(5).forEach { row ->
          Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            row.forEach { c -> ColorDot(c, color.intValue == c.toArgb() && tool.value != ArtTool.ERASER) { color.intValue = c.toArgb(); tool.value = if (tool.value == ArtTool.ERASER) ArtTool.PENCIL else tool.value } }
          }
        }
      }
    }
    Column(Modifier.align(Alignment.BottomCenter).padding(bottom = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // dark only picks the idle background of the tool chips; the chip frame itself is passed a
        // literal true.
        val dark = Pal.isDark()
        TitledChip("Outils", true) {
          Row(
            modifier = Modifier.padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
          ) {
            // The tool whose value equals the current tool gets the kid color. Every tap goes
            // through artSafe before it changes tool.
            artTools.forEach { t ->
              val selected = tool.value == t.tool
              val bg = if (selected) kidColor(kid) else { if (dark) Pal.card else Pal.bg }
              Text(
                text = t.emoji,
                fontSize = 14.sp,
                modifier = Modifier
                  .background(bg, CircleShape)
                  .border(1.dp, Pal.muted, CircleShape)
                  .clickable { artSafe { tool.value = t.tool } }
                  .padding(horizontal = 8.dp, vertical = 6.dp),
              )
            }
          }
        }
        HSep()
        TitledChip("Épaisseur") {
          Row(
            modifier = Modifier.padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // The "A" shrinks from 18 sp to 12 sp while the marker is the tool.
            val small = tool.value == ArtTool.MARKER
            Text(
              "A",
              color = Pal.ink,
              fontSize = if (small) 12.sp else 18.sp,
              fontWeight = FontWeight.Black,
              modifier = Modifier.padding(end = 5.dp),
            )
            // The slider reaches 86, beyond the largest chip at 64. A change applies only when
            // artSafe() returns true, and it also forces PENCIL, so dragging while the eraser or
            // marker is active switches back to the pencil.
            Slider(
              value = size.floatValue,
              onValueChange = { if (artSafe()) { size.floatValue = it; tool.value = ArtTool.PENCIL } },
              valueRange = 2f..86f,
              modifier = Modifier.widthIn(max = 130.dp),
            )
            // The preview dot uses the size value directly as dp, capped at 22 dp: size 7 gives 7
            // dp, while 42 or 86 both give 22 dp. It is drawn in the current color.
            Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
              Box(
                Modifier.size(size.floatValue.dp.coerceAtMost(22.dp)).background(Color(color.intValue), CircleShape),
              )
            }
          }
        }
        HSep()
        CmdButton("dedans", if (inside.value) kidColor(kid) else Color.Transparent, if (inside.value) kidColor(kid) else Pal.muted) { inside.value = !inside.value }
        // Each tap moves the symmetry through 0 → 4 → 6 → 8 → 0, and any other value falls back to
        // 0. The label reads "au milieu" at 0 and "x4", "x6" or "x8" otherwise.
        CmdButton(
          if (sym.intValue == 0) "au milieu" else "x${sym.intValue}",
          if (sym.intValue == 0) Color.Transparent else kidColor(kid),
          if (sym.intValue == 0) Pal.muted else kidColor(kid),
        ) { sym.intValue = when (sym.intValue) { 0 -> 4; 4 -> 6; 6 -> 8; else -> 0 } }
        CmdButton("feuilles", if (papers.value) kidColor(kid) else Color.Transparent, if (papers.value) kidColor(kid) else Pal.muted) { papers.value = !papers.value }
        // Only sets askClear to true; nothing is erased in this code.
        CmdButton("effacer", Color.Transparent, Pal.bad) { askClear.value = true }
      }
      // Tampons : ligne dédiée, semi-transparente, qui dépasse en scroll.
      Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        Text(
          "tampons",
          color = Pal.sub,
          fontSize = 11.sp,
          fontWeight = FontWeight.Bold,
        )
        // Tapping a stamp stores its emoji in stamp and selects the STAMP tool in one artSafe
        // call, so the tool and its glyph change together.
        artStamps.forEach { e ->
          Text(
            e,
            fontSize = 16.sp,
            modifier = Modifier
              .background(Pal.bg.copy(alpha = 0.85f), CircleShape)
              .clickable { artSafe { stamp.value = e; tool.value = ArtTool.STAMP } }
              .padding(horizontal = 5.dp, vertical = 1.dp),
          )
        }
      }
      // The crayon row appears only while more is true. The selected crayon gets a 2.5 dp border
      // instead of 1 dp, and picking one also selects the pencil.
      if (more.value) {
        // Rangée secondaire : couleurs du crayon.
        Row(
          modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp, vertical = 2.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
          Text("ton dessin :", color = Pal.sub, fontSize = 11.sp)
          artCrayons.forEach { c ->
            Box(
              Modifier.size(20.dp).background(c.color, CircleShape).border(
                if (color.intValue == c.color.toArgb()) 2.5f.dp else 1f.dp,
                Pal.ink,
                CircleShape,
              ).clickable { artSafe { color.intValue = c.color.toArgb(); tool.value = ArtTool.PENCIL } },
            )
          }
        }
      }
    }
  }

  /**
   * A pill label whose border and text both use fg. The tap is routed through artSafe, so mode
   * toggles pass the same guard as tool changes.
   */
  @Composable
  private fun CmdButton(label: String, bg: Color, fg: Color, onTap: () -> Unit) {
    Text(
      label,
      color = fg,
      fontSize = 13.sp,
      fontWeight = FontWeight.Bold,
      modifier = Modifier
        .padding(horizontal = 2.dp)
        .background(bg, RoundedCornerShape(999.dp))
        .border(1.4f.dp, fg, RoundedCornerShape(999.dp))
        .clickable { artSafe(onTap) }
        .padding(horizontal = 8.dp, vertical = 7.dp),
    )
  }

  /**
   * With dark set, the chip uses a fixed dark fill; otherwise it uses the card color at 94%
   * opacity. The small title sits above whatever content the caller supplies.
   */
  @Composable
  private fun TitledChip(title: String, dark: Boolean = false, content: @Composable () -> Unit) {
    Column(
      modifier = Modifier
        .padding(horizontal = 2.dp)
        .background(if (dark) Color(0xFF202F3D) else Pal.card.copy(alpha = 0.94f), RoundedCornerShape(16.dp))
        .border(1.2f.dp, Pal.ink.copy(alpha = 0.29f), RoundedCornerShape(16.dp)),
    ) {
      Text(
        title,
        color = Pal.ink.copy(alpha = 0.88f),
        fontSize = 10.sp,
        fontWeight = FontWeight.Black,
        maxLines = 1,
        modifier = Modifier.padding(start = 8.dp, top = 4.dp, end = 8.dp),
      )
      content()
    }
  }

  /**
   * A thin vertical divider, 48 dp tall, placed between toolbar groups.
   */
  @Composable
  private fun HSep() {
    Box(
      Modifier
        .width(1.2f.dp)
        .height(48.dp)
        .background(Pal.ink.copy(alpha = 0.25f)),
    )
  }

  @Composable
  private fun StrokeChip(value: Float, height: Int, size: MutableFloatState, eraser: Boolean = false) {
    // A stroke chip is highlighted when the shared size is within 0.1 of its value, so a slider
    // value such as 14.05 still lights up the 14 chip.
    val selected = if (eraser) false else abs(size.floatValue - value) < 0.1f
    Box(
      modifier = Modifier
        .padding(vertical = 1.dp)
        .background(if (selected) kidColor(kid) else Pal.card.copy(alpha = 0.9f), RoundedCornerShape(14.dp))
        .border(1.2f.dp, if (selected) kidColor(kid) else Pal.ink.copy(alpha = 0.36f), RoundedCornerShape(14.dp))
        .clickable {
          // Each tap sets both the size and the tool, so choosing a thickness also leaves eraser
          // or stamp mode.
          artSafe {
            if (eraser) {
              size.floatValue = value; tool.value = ArtTool.ERASER
            } else {
              size.floatValue = value; tool.value = ArtTool.PENCIL
            }
          }
        }
        .padding(horizontal = 4.dp, vertical = 5.dp)
        .height(if (eraser) 24.dp else (height/2).dp)
        .widthIn(min = 0.dp, max = 116.dp)
        .fillMaxWidth(),
      contentAlignment = Alignment.CenterStart,
    ) {
      if (eraser) {
        Text("游", fontSize = 14.sp)
      } else {
        // The bar uses the onkid color when selected. Otherwise it uses a light fixed color in
        // dark theme and the ink color in light theme, so it stays visible on either card.
        Box(
          Modifier
            .height(4.dp)
            .fillMaxWidth()
            .background(if (selected) Pal.onkid else (if (Pal.isDark()) Color(0xFFC9DEEE) else Pal.ink), RoundedCornerShape(5.dp)),
        )
      }
    }
  }

}
