package fr.solnenor.ecole

/** A ball in motion: the ball, its [step] and its direction. */
data class PMoving(val ball: PBall, val step: Pousse.Step, val dir: Pousse.Dir)
