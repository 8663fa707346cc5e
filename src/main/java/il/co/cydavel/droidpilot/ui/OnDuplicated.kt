/*
 * After a duplicate is created, refreshes the screen and shows a confirmation toast.
 */
package il.co.cydavel.droidpilot.ui

suspend fun MainActivity.onDuplicated() {
    refresh()
    toast("נוצר עותק")
}
