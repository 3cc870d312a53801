package fr.solnenor.ecole

/** Classe les entrées par taille de liste décroissante. */
class ParentSectionByDescendingSize<T> : Comparator<Map.Entry<*, List<*>>> {
  override fun compare(o1: Map.Entry<*, List<*>>, o2: Map.Entry<*, List<*>>): Int {
      // Comparing o2 to o1 puts larger lists first. Equal sizes return 0.
      return (o2.value.size).compareTo(o1.value.size)
    }
}
