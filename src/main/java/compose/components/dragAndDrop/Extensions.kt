package compose.components.dragAndDrop

/**
 * Moves an item from [fromIndex] position to [toIndex] position in O(n) time.
 *
 * @return The list with the item moved.
 */
fun <T> MutableList<T>.move(fromIndex: Int, toIndex: Int): MutableList<T> {
    // Adjacent swaps shift the item one slot at a time: [a,b,c,d].move(0, 2) gives [b,c,a,d].
    // Equal indices change nothing.
    if (toIndex > fromIndex) {
        for (i in fromIndex until toIndex) {
            val temp = this[i + 1]
            this[i + 1] = this[i]
            this[i] = temp
        }
    } else if (toIndex < fromIndex) {
        for (i in fromIndex downTo toIndex + 1) {
            val temp = this[i - 1]
            this[i - 1] = this[i]
            this[i] = temp
        }
    }

    return this
}
