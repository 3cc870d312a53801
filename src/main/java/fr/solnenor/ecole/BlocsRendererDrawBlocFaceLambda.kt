/*
 * Holds the arguments for one BlocsRenderer.drawBlocFace call and makes that call each time it is
 * invoked.
 */
package fr.solnenor.ecole

import kotlin.jvm.internal.Ref

class BlocsRendererDrawBlocFaceLambda(
  val renderer: BlocsRenderer,
  val index: Int,
  val offset: Float,
  val widthRef: Ref.FloatRef,
  val heightRef: Ref.FloatRef,
  val x: Float,
  val y: Float,
  val z: Float,
  val sizeX: Float,
  val sizeY: Float,
  val sizeZ: Float,
  val alpha: Float
) : Function0<Unit> {
    override operator fun invoke() {
    renderer.drawBlocFace(
        index,
      offset,
      widthRef,
      heightRef,
      x,
      y,
      z,
      sizeX,
      sizeY,
      sizeZ,
      alpha
    ) 
  }
}
