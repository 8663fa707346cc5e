/*
 * Reports a failed import through showInfo, using fixed text when the exception has no message.
 */
package il.co.cydavel.droidpilot.ui

fun MainActivity.onImportFailed(e: Exception) {
    showInfo("ייבוא נכשל", e.message ?: "הקובץ אינו גיבוי DroidPilot תקין")
}
