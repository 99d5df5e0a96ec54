package z9.om.api

/** The Site for a device creation template: an existing one by unid, or a new one by name and externalId. */
data class DevCreationTemplateSiteParams(
    var unid: Int? = null,
    var name: String? = null,
    var externalId: String? = null,
)
