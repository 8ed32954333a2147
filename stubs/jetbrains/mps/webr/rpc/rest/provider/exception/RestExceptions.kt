// Stand-in for the maker's web runtime: REST errors, answered with their status and the message as plain text.
package jetbrains.mps.webr.rpc.rest.provider.exception

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

open class RESTException(status: Response.Status, message: String) : WebApplicationException(
    message, Response.status(status).entity(message).type(MediaType.TEXT_PLAIN_TYPE.withCharset("UTF-8")).build())

class RESTNotFoundException(message: String) : RESTException(Response.Status.NOT_FOUND, message) {
    constructor(entityType: String, name: String) : this("$entityType $name not found.")
}

class RESTAlreadyExistsException(entityType: String, name: String) : RESTException(Response.Status.CONFLICT, "$entityType $name already exists.")

class ForbiddenException(message: String = "") : RESTException(Response.Status.FORBIDDEN, message)

class UnauthorizedException(message: String) : RESTException(Response.Status.UNAUTHORIZED, message)

class BadRequestException(message: String) : RESTException(Response.Status.BAD_REQUEST, message)
