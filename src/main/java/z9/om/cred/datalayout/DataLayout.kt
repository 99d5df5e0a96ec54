package z9.om.cred.datalayout

/** A credential data layout; nothing here reads one, it is only passed to creation templates. */
class DataLayout
