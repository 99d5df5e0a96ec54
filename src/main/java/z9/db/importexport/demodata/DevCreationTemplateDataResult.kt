package z9.db.importexport.demodata

import z9.om.SFObject

/** The objects a creation template generated, in the order they are to be saved. */
class DevCreationTemplateDataResult(val objects: List<SFObject>)
