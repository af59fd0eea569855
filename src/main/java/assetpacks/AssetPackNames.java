package assetpacks;

/**
 * A new pack name must be inserted in sorted order.
 */
public final class AssetPackNames
{
    // The game's asset packs, sorted: LL1Activity binary-searches them
    public static final String[] NAMES = { "pack1", "pack2" };
}
