/*
 * After the history is cleared, refreshes the screen and shows a confirmation toast.
 */
package il.co.cydavel.droidpilot.ui

suspend fun MainActivity.onHistoryCleared() {
    refresh()
    toast("היומן נוקה")
}
