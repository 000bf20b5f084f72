// Host stand-in (not shipped with the mod): Forge's MOD-bus events for registering entity renderers and adding render layers.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    protected EntityRenderersEvent() {
    }

    /** Collects one renderer provider per entity type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();

        public RegisterRenderers() {
        }

        /** A later registration for the same type replaces the earlier one. */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType,
                EntityRendererProvider<T> provider) {
            entityRenderers.put(entityType, provider);
        }

        /** Stand-in only: the providers registered so far, by entity type (read-only view). */
        public Map<EntityType<?>, EntityRendererProvider<?>> getEntityRenderers() {
            return Collections.unmodifiableMap(entityRenderers);
        }
    }

    /** Lets mods add layers to the existing renderers, e.g. the player renderer of each skin model. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<String, LivingEntityRenderer<? extends Player, ? extends EntityModel<? extends Player>>> skins;
        private final EntityModelSet entityModels;

        /** skins: the player renderer of each skin model name ("default", "slim"). */
        public AddLayers(Map<String, LivingEntityRenderer<? extends Player, ? extends EntityModel<? extends Player>>> skins,
                EntityModelSet entityModels) {
            this.skins = skins;
            this.entityModels = entityModels;
        }

        /** The player renderer of the named skin model, or null if there is none. */
        public LivingEntityRenderer<? extends Player, ? extends EntityModel<? extends Player>> getSkin(String skinName) {
            return skins.get(skinName);
        }

        public EntityModelSet getEntityModels() {
            return entityModels;
        }
    }
}
