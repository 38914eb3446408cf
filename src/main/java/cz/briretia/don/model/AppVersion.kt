/*
 * Version record parsed by Gson from the server's JSON. The empty constructor gives Gson a blank
 * instance to fill.
 */
package cz.briretia.don.model

data class AppVersion(var appPackage: String,
                 var version: String,
                 var forced: Boolean,
                 var applicationUrl: String,
                 var versionDescriptions: MutableList<AppVersionDescription>) {
    constructor() : this("","",false,"",ArrayList())
}
