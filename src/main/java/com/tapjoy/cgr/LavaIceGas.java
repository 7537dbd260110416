package com.tapjoy.cgr;

/**
 * The gas lying on walkable tiles of the mine.
 */
public class LavaIceGas
{
    private static LavaIceGas smInstance;

    private boolean[] mGas;

    public static LavaIceGas getInstance()
    {
        if ( smInstance == null )
            smInstance = new LavaIceGas();
        return smInstance;
    }

    public void setGas( boolean[] pGas )
    {
        mGas = pGas;
    }

    /**
     * Walking on gas costs a turn and goes at half speed.
     */
    public boolean isGas( int idx )
    {
        return mGas[idx];
    }

    /**
     * A blast burns the gas of the tile.
     */
    public void explodeTile( int idx )
    {
        mGas[idx] = false;
    }
}
