/*
 * Process-wide countdown that AppVersionChecker uses to space out non-forced update dialogs.
 */
package cz.briretia.don

object PromptCounter {
    var count = 0
}
