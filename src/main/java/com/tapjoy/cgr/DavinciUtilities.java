package com.tapjoy.cgr;

/**
 * Placeholder art. The game's art is missing, so every resource id gets a blank animation: two
 * flat-colour frames of 200 ms (a 400 ms loop), each a shade lighter than the last, one colour
 * per id, sized and anchored where its caller draws it. The data is {colour, width, height,
 * anchor x, anchor y, frame count, frame time}, then the collision boxes {x1, y1, x2, y2} from
 * the anchor.
 */
public class DavinciUtilities
{
    private static final int FRAME_TIME = 200;

    public static int[][] loadAnimation( int pResId )
    {
        // Tiles, shop button, grass, cross and lights: 40 x 40 from their top-left.
        int width = ScrollingMap.TILE_WIDTH;
        int height = ScrollingMap.TILE_HEIGHT;
        int anchorX = 0;
        int anchorY = 0;
        int frames = 2;
        int colour = ( pResId * 0x9E3779B1 >>> 8 ) & 0xE0E0E0;
        int[] box = null;

        switch ( pResId )
        {
            // The miner's dig sprites: the corner of box 0 is the centre of the tile being dug.
            case 655406:
                box = new int[] { 0, 0, -40, -20 };
                break;
            case 655407:
                box = new int[] { 0, 0, 40, -20 };
                break;
            case 655412:
                box = new int[] { 0, 0, 0, -60 };
                break;
            case 655413:
                box = new int[] { 0, 0, 0, 20 };
                break;
            // Grass, and the hole in it.
            case 655391:
            case 655392:
            case 655393:
            case 655394:
                colour = 0x30A030;
                break;
            case 655395:
                colour = 0x201810;
                break;
            // The shop on the surface: three tiles wide, two high, standing on the row of tile 13.
            case 655396:
                width = 120;
                height = 80;
                anchorY = 40;
                break;
            // The shop button fading in and out, drawn at its centre.
            case 983067:
            case 983068:
                anchorX = 20;
                anchorY = 20;
                break;
            // Glitters, drawn at their centre.
            case 786448:
            case 786449:
            case 786458:
                width = 4;
                height = 4;
                anchorX = 2;
                anchorY = 2;
                break;
            // The light on the first row below the surface.
            case 917571:
                height = 6;
                break;
            // Backgrounds stand on the surface line: the sky, then the far and near hills. They
            // keep still.
            case 720912:
            case 786469:
            case 786466:
                colour = 0x5080C0;
                width = 80;
                height = anchorY = 160;
                frames = 1;
                break;
            case 786445:
            case 786470:
            case 786471:
                colour = 0x407040;
                width = 80;
                height = anchorY = 90;
                frames = 1;
                break;
            case 720913:
            case 786468:
            case 786467:
                colour = 0x609050;
                width = 80;
                height = anchorY = 60;
                frames = 1;
                break;
            // The HUD backpack and its gold, drawn at their centre; a gold frame per chunk.
            case GameEngine.RES_HUD_BACKPACK:
                width = height = 32;
                anchorX = anchorY = 16;
                break;
            case GameEngine.RES_HUD_BACKPACK_GOLD:
                colour = 0x403000;
                width = height = 16;
                anchorX = anchorY = 8;
                frames = Tuner.MAX_GOLD_CHUNK_IN_BAG[GameEngine.smBackpackType] + 1;
                break;
            // Creatures lie on the floor of their tile.
            case Creatures.RES_SLEEPING:
            case Creatures.RES_AWAKE:
                width = 30;
                height = 20;
                anchorX = -5;
                anchorY = -20;
                break;
            // The item that the level lays in the mine.
            case 917572:
                width = height = 16;
                anchorX = -12;
                anchorY = -24;
                break;
            default:
                if ( pResId >= 655400 && pResId <= 655419 )
                {
                    // The miner stands with his feet on (x, y), centred on x.
                    width = 20;
                    height = 36;
                    anchorX = 10;
                    anchorY = 35;
                }
                else if ( pResId >= 655423 && pResId <= 655428 )
                {
                    // Gold sense pieces, above the miner's head.
                    width = height = 4;
                    anchorY = 44;
                }
                else if ( pResId >= ParticleSystem.RES_PARTICLE )
                {
                    // Particles, drawn at their centre; the blasts fill a tile.
                    int type = pResId - ParticleSystem.RES_PARTICLE;
                    width = height = ( type == 9 || type == 10 ) ? 40 : 6;
                    anchorX = anchorY = width / 2;
                }
                break;
        }

        int[][] animation = new int[box == null ? 1 : 2][];
        animation[0] = new int[] { colour, width, height, anchorX, anchorY, frames, FRAME_TIME };
        if ( box != null )
            animation[1] = box;
        return animation;
    }
}
