/*
 * Returns true only when the stored show count exceeds 15.
 */
package co.rennozo.reviewprompt

private class ShowCountAboveThreshold(private val shouldShowCount: Int) : () -> Boolean {
    override fun invoke(): Boolean {
        return shouldShowCount > 15
    }
}
