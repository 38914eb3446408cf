package cz.briretia.don

/**
 * Finishes the checker's activity whatever argument it receives.
 */
internal class FinishActivityAction constructor(private val configurer : DialogConfigurer) : (Any?) -> Unit {
        override fun invoke(arg: Any?) {
            configurer.updater.activity.finish()
        }
    }
