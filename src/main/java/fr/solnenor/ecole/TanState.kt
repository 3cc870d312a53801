package fr.solnenor.ecole

/** État d'une pièce : rotation [k], position, [target] = index de la cible, sinon -1. */
class TanState(val piece: TanPiece, var k: Int,
               var x: Float, var y: Float, var target: Int = -1)
