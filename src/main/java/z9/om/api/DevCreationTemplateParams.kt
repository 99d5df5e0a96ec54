/*
 * Request object for a device creation template: nullable fields that applyTo copies onto a Dev,
 * so only the values given replace what the Dev already holds.
 */
package z9.om.api

import org.hibernate.Session
import z9.om.dev.Dev
import z9.om.dev.DevAuthenticationType

/** What a caller asks of a device creation template; a null value means "not given". */
class DevCreationTemplateParams(val type: DevCreationTemplateType) {
    var authenticationType: DevAuthenticationType? = null
    var site: DevCreationTemplateSiteParams? = null
    var name: String? = null
    var externalId: String? = null
    var username: String? = null
    var password: String? = null
    var timeZone: String? = null
    var ignoreDaylightSavings: Boolean? = null

    /** Copies the values that are set onto the Dev (username and password into its devConfig). */
    fun applyTo(dev: Dev, @Suppress("UNUSED_PARAMETER") session: Session) {
        // Each let runs only for a non-null value, so name null with timeZone "UTC" changes only
        // the Dev's timeZone.
        name?.let { dev.name = it }
        externalId?.let { dev.externalId = it }
        timeZone?.let { dev.timeZone = it }
        ignoreDaylightSavings?.let { dev.ignoreDaylightSavings = it }
        // Writes into dev.devConfig, which Dev keeps non-null through its initializer and
        // post-load hook.
        username?.let { dev.devConfig.username = it }
        password?.let { dev.devConfig.password = it }
    }
}
