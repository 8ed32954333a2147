/*
 * Exposes REST endpoints under the profile path that report whether the current user has features
 * they have not yet seen, and mark every such feature as seen for that user.
 */
package jetbrains.youtrack.restInternal;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import jetbrains.charisma.persistence.user.CurrentUserProvider;
import jetbrains.charisma.smartui.update.Feature;
import jetbrains.charisma.smartui.update.FeatureList;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.rest.security.IsNotGuestSecurityConstraint;

import org.springframework.stereotype.Component;

@Path("/profile")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
@Component
public class ProfileResource implements Resource {
  public ProfileResource() {
  }

  @GET
  @Path("/hasUnseenFeatures")

  public boolean get_HasUnseenFeatures() {
    // An absent or guest user gets false instead of an error, so this check can be polled without
    // signing in.
    if (((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isPresent() && !(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).isGuest())) {
      // The answer is true as soon as the feature list yields at least one unseen feature for this
      // user.
      return Sequence.fromIterable(((FeatureList) ServiceLocator.getBean("featureList")).getUnseenFeatures(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())).isNotEmpty();
    }
    return false;
  }

  @POST
  @Path("/allFeaturesSeen")

  public String post_AllFeaturesSeen() {
    // Unlike the GET endpoint, this runs the not-guest constraint before reading the current user.
    IsNotGuestSecurityConstraint.check();
    // Each unseen feature is saved as seen for the same current user.
    Sequence.fromIterable(((FeatureList) ServiceLocator.getBean("featureList")).getUnseenFeatures(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get())).visitAll(new IVisitor<Feature>() {
      public void visit(Feature it) {
        it.saveAsSeen(((CurrentUserProvider) ServiceLocator.getBean("currentUser")).get());
      }
    });
    // A fixed reply; nothing reports how many features were marked.
    return "OK";
  }
}
