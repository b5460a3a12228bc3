/*
 * Maps an index to items[index] passed through mapper; an out-of-range index throws.
 */
package app.ui2

class MappedInvokeLambda(
    private val mapper: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return mapper(item)
    }
}
