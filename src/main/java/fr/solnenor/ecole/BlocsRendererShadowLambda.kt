/*
 * Defers a BlocsRenderer.drawShadow call at a fixed position until invoked.
 */
package fr.solnenor.ecole

import kotlin.jvm.internal.Ref

class BlocsRendererShadowLambda(
  val renderer: BlocsRenderer,
  val x: Float,
  val y: Float,
  val z: Float,
  val widthRef: Ref.FloatRef,
  val heightRef: Ref.FloatRef
) : Function0<Unit> {
    override operator fun invoke() {
    renderer.drawShadow(x, y, z, widthRef, heightRef)
  }
}
