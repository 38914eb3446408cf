package cz.briretia.don

/**
 * Configures the dialog given to it; the last call passes an action that finishes the activity.
 */
internal class DialogConfigurer constructor(val updater: AppVersionChecker) : (org.a.a.a) -> Unit {
    override fun invoke(d : org.a.a.a) {
        d.a()
        d.b()
        d.a(FinishActivityAction(this))
    }

}
