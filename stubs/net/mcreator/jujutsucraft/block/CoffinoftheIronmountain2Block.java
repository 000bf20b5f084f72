// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.mcreator.jujutsucraft.block;

public class CoffinoftheIronmountain2Block {
    public CoffinoftheIronmountain2Block() {}
}
