// Stand-in for the maker's web runtime: the Jersey application over the Spring context. It serves every
// Resource bean, converts @Transformer parameters with the TransformerStringReader bean of that name, and
// runs the requests to @Transactional resources in one store transaction.
package jetbrains.mps.webr.rpc.rest.runtime

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import java.io.OutputStream
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Type
import java.util.logging.Level
import java.util.logging.Logger
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.MessageBodyWriter
import javax.ws.rs.ext.ParamConverter
import javax.ws.rs.ext.ParamConverterProvider
import org.glassfish.jersey.internal.inject.AbstractBinder
import org.glassfish.jersey.internal.inject.Providers
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.server.model.Invocable
import org.glassfish.jersey.server.monitoring.ApplicationEvent
import org.glassfish.jersey.server.monitoring.ApplicationEventListener
import org.glassfish.jersey.server.monitoring.RequestEvent
import org.glassfish.jersey.server.monitoring.RequestEventListener
import org.glassfish.jersey.server.spi.internal.ResourceMethodInvocationHandlerProvider
import org.springframework.context.ApplicationContext

class RestApplication(context: ApplicationContext) : ResourceConfig() {
    init {
        // Resource instances also land among the providers, where Jersey warns that they serve no provider contract.
        Logger.getLogger(Providers::class.java.name).level = Level.SEVERE
        context.getBeansOfType(Resource::class.java).values.forEach { register(it) }
        val readers = context.getBeansOfType(TransformerStringReader::class.java).values.associateBy { it.name }
        register(TransformerParamConverterProvider(readers))
        register(JacksonFeature::class.java)
        register(TransactionListener)
        register(ConstraintsValidationMapper)
        register(EntityRemovedMapper)
        register(PlainValueWriter)
        register(object : AbstractBinder() {
            override fun configure() {
                bind(FlushingInvocationHandlerProvider).to(ResourceMethodInvocationHandlerProvider::class.java)
            }
        })
    }
}

private object ConstraintsValidationMapper : ExceptionMapper<ConstraintsValidationException> {
    override fun toResponse(exception: ConstraintsValidationException): Response =
        Response.status(Response.Status.BAD_REQUEST).entity(exception.message).type(MediaType.TEXT_PLAIN).build()
}

private object EntityRemovedMapper : ExceptionMapper<EntityRemovedInDatabaseException> {
    override fun toResponse(exception: EntityRemovedInDatabaseException): Response =
        Response.status(Response.Status.NOT_FOUND).entity(exception.message).type(MediaType.TEXT_PLAIN).build()
}

/** Writes a boolean or a number as its text under XML, where JAXB has no writer for it (Jackson writes it under JSON). */
@Produces("application/xml")
private object PlainValueWriter : MessageBodyWriter<Any> {
    override fun isWriteable(type: Class<*>, genericType: Type?, annotations: Array<Annotation>?, mediaType: MediaType?) =
        type == java.lang.Boolean::class.java || Number::class.java.isAssignableFrom(type) || type.isPrimitive

    override fun writeTo(value: Any, type: Class<*>?, genericType: Type?, annotations: Array<Annotation>?, mediaType: MediaType?,
                         headers: MultivaluedMap<String, Any>?, entityStream: OutputStream) = entityStream.write(value.toString().toByteArray())
}

private class TransformerParamConverterProvider(private val readers: Map<String, TransformerStringReader<*>>) : ParamConverterProvider {
    @Suppress("UNCHECKED_CAST")
    override fun <T> getConverter(rawType: Class<T>, genericType: Type?, annotations: Array<Annotation>): ParamConverter<T>? {
        val name = annotations.filterIsInstance<Transformer>().firstOrNull()?.value ?: return null
        val reader = readers[name] ?: throw IllegalStateException("No string reader named $name")
        return object : ParamConverter<T> {
            override fun fromString(value: String) = reader.fromString(value) as T
            override fun toString(value: T) = value.toString()
        }
    }
}

/** Flushes the transaction when a resource method returns, so that a failed constraint check is its error. */
private object FlushingInvocationHandlerProvider : ResourceMethodInvocationHandlerProvider {
    override fun create(method: Invocable) = InvocationHandler { resource, m, args ->
        val result = m.invoke(resource, *(args ?: emptyArray()))
        try {
            if (MemoryStore.inTransaction) MemoryStore.flush()
        } catch (e: RuntimeException) {
            throw InvocationTargetException(e)
        }
        result
    }
}

/** Opens the transaction once the resource is matched, before its parameters are read; reverts it on an error. */
private object TransactionListener : ApplicationEventListener {
    override fun onEvent(event: ApplicationEvent) {}

    override fun onRequest(requestEvent: RequestEvent) = RequestEventListener { event ->
        when (event.type) {
            RequestEvent.Type.REQUEST_MATCHED -> {
                val resource = event.uriInfo.matchedResourceMethod?.invocable?.handler?.handlerClass
                if (resource?.isAnnotationPresent(Transactional::class.java) == true && !MemoryStore.inTransaction) MemoryStore.begin()
            }
            RequestEvent.Type.ON_EXCEPTION -> if (MemoryStore.inTransaction) MemoryStore.revert()
            RequestEvent.Type.FINISHED -> if (MemoryStore.inTransaction) MemoryStore.end()
            else -> {}
        }
    }
}
