/*
 * Confirms a finished backup export with a toast and reloads nothing.
 */
package il.co.cydavel.droidpilot.ui

fun MainActivity.onBackupExported() {
    toast("הגיבוי נשמר")
}
