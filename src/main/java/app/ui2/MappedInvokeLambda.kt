/*
 * Maps an index to items[index] passed through mapper; an out-of-range index throws.
 */
package app.ui2

class MappedInvokeLambda(
    private val mapper: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        val item = items[p1]
        return mapper(item)
    }
}
