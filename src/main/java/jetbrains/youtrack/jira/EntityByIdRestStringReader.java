/*
 * Turns a REST string parameter into an Entity, registered as the "entityById" transformer. The
 * conversion goes through the typeConvertManager bean. When no entity matches, a REST not-found
 * error is raised with a localized message that includes the requested id.
 */
package jetbrains.youtrack.jira;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.springframework.stereotype.Component;

@Component
public class EntityByIdRestStringReader extends TransformerStringReader<Entity> {
  public EntityByIdRestStringReader() {
    super("entityById");
  }

  @Override
  public Entity fromString(String s) {
    Entity result = (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(s, Entity.class.getName());
    // A null result becomes an HTTP not-found error here, so callers never receive a null entity
    // from this reader.
    if (EntityOperations.equals(result, null)) {
      throw new RESTNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("entityById.Entity_with_id", new Object[]{s}));
    }
    return result;
  }
}
