/*
 * After a backup import, refreshes the screen and shows a confirmation toast.
 */
package il.co.cydavel.droidpilot.ui

suspend fun MainActivity.onBackupImported() {
    refresh()
    toast("הגיבוי יובא")
}
