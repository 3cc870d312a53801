package fr.solnenor.ecole

/** Grille Sudoku n×n en blocs br×bc : solution complète et cases données (given). */
class SudokuGrid(val n: Int, val br: Int, val bc: Int, val solution: IntArray, val given: BooleanArray)
