// Host stand-in (not shipped with the mod): Forge's FORGE-bus events around drawing a player.
package net.minecraftforge.client.event;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderPlayerEvent extends Event {
    private final Player player;
    private final LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer;

    /** renderer: the player renderer (in the host a PlayerRenderer) drawing this player. */
    protected RenderPlayerEvent(Player player,
            LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        this.player = player;
        this.renderer = renderer;
    }

    public Player getEntity() {
        return player;
    }

    public LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> getRenderer() {
        return renderer;
    }

    /** Posted before the player is drawn; canceling skips the drawing. */
    @Cancelable
    public static class Pre extends RenderPlayerEvent {
        public Pre(Player player, LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
            super(player, renderer);
        }
    }

    /** Posted after the player is drawn. */
    public static class Post extends RenderPlayerEvent {
        public Post(Player player, LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
            super(player, renderer);
        }
    }
}
