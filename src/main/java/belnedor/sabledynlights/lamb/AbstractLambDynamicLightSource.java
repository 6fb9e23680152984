package belnedor.sabledynlights.lamb;

import dev.lambdaurora.lambdynlights.DynamicLightSource;

import net.minecraft.world.entity.Entity;

/**
 * A dynamic light source that follows an entity. Subclasses say when it is lit and how brightly.
 */
public abstract class AbstractLambDynamicLightSource implements DynamicLightSource {

    private final Entity trackedEntity;

    protected AbstractLambDynamicLightSource(Entity trackedEntity) {
        this.trackedEntity = trackedEntity;
    }

    /**
     * The entity carrying this light, so that a light inside a Sable sub-level is found there.
     */
    public Entity getTrackedEntity() {
        return trackedEntity;
    }

    // Read afresh each time, so that the light moves with the entity.
    @Override
    public double getDynamicLightX() {
        return trackedEntity.getX();
    }

    @Override
    public double getDynamicLightY() {
        return trackedEntity.getY();
    }

    @Override
    public double getDynamicLightZ() {
        return trackedEntity.getZ();
    }
}
