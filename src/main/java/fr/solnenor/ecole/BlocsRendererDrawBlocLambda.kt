/*
 * Defers one BlocsRenderer.drawBloc call and replays the captured arguments on each invoke.
 */
package fr.solnenor.ecole

import kotlin.jvm.internal.Ref

class BlocsRendererDrawBlocLambda(
  val renderer: BlocsRenderer,
  val index: Int,
  val vec: Vec3,
  val widthRef: Ref.FloatRef,
  val heightRef: Ref.FloatRef,
  val scale: Float
) : Function0<Unit> {
    override operator fun invoke() {
    renderer.drawBloc(index, vec, widthRef, heightRef, scale)
  }
}
