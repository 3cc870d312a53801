package fr.solnenor.ecole

import kotlin.jvm.internal.Lambda

// Default content type: no item has one.
internal object StampPanelDefaultType : Lambda<Nothing?>(1),
    (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever it holds.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
