/*
 * After a backup import, refreshes the screen and shows a confirmation toast.
 */
package il.co.cydavel.droidpilot.ui

private suspend fun MainActivity.onBackupImported() {
    refresh()
    toast("הגיבוי יובא")
}
