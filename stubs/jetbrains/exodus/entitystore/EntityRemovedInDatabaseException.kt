// Stand-in for the maker's entity store API: the failure to find an entity by an id that names none.
package jetbrains.exodus.entitystore

class EntityRemovedInDatabaseException(message: String) : RuntimeException(message)
