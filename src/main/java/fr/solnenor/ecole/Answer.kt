/*
 * Holds one activity's answer as Compose state: a choice index starting at -1, free text, an
 * Int-to-Int map and a DrawState.
 */
package fr.solnenor.ecole

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Réponse d'une activité. */
class Answer {
    var choice by mutableIntStateOf(-1)
    var text by mutableStateOf("")
    val sorted = mutableStateMapOf<Int, Int>()
    val draw = DrawState()
}
