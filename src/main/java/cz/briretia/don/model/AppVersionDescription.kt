/*
 * Description text for a version, tagged by language, filled in by Gson.
 */
package cz.briretia.don.model

data class AppVersionDescription constructor(var twoCharLanguageIsoCode: String, var description: String) {
    constructor() : this("","")
}
