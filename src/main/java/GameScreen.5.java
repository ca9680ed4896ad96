import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[][] charData;
    static final int[][] armorTable;
    static Graphics graphics;
    private static Graphics bufferGraphics;
    private static Image backgroundImage;
    private static int adIndex;
    private static Sprite activeMenu;
    private static Sprite[] bannerSprites;
    static byte[] settings;
    static int gameMode;
    static boolean isRunning;
    private static String bannerText;
    private static boolean loaded;
    private static int selectedItem;
    private static int[] cacheIntsA;
    private static int[] cacheIntsB;
    private static byte[] cacheBytesA;
    private static int[][] cacheIntGrid;
    private static byte[][] animFrames2;
    private static byte[][][] cacheByteCube;
    private static byte[] bonusRates;
    private static int[] hpValues;
    private static int[] cacheIntsC;
    private static byte[][] bankData;
    private static byte[] byteTable;
    private static int[][] cacheIntGrid2;
    private static byte[] cacheBytesD;
    private static byte[][][] animFrames3;
    private static int[][][] animData;
    private static int[] objectLinks;
    static int bonusLimit;
    static int bonus2;
    static int cameraY;
    static int eventFlags;
    static boolean isPaused;
    static Sprite[] sprites;
    private static int[] animTimes;
    private static byte[][] spriteBounds;
    private static int[][] spritePixels;
    private static Image flashImage;
    private static Graphics offscreenGraphics;
    private static int[] bulletSpeed;
    private static int[] bulletLife;
    private static boolean[] bulletAlive;
    private static Sprite[] fonts;
    static Sprite activeEffect;
    private static short[] glyphIndex;
    private static short[][] glyphMetrics;
    private static int gaugeValue;
    private static int frameTimer;
    static int cooldown2;
    private static int[] dataOffsets;
    private static int[] dialogIcons;
    private static Image[] iconImages;
    private static Image farBackground;
    private static Image nearBackground;
    private static int colorTertiary;
    private static int colorQuaternary;
    private static Image[][] fontImages;
    static int energy;
    static byte buttonMask;
    private static short[] frameWidths;
    static int[] bonusTable;
    static int[] angles;
    static byte[] mapBytes;
    private static byte[] groupSizes;
    private static short[][][] groupShapes;
    static short[][] frameTable;
    private static int[] indexListA;
    private static int[][] indexGrid;
    private static byte[] drawFlags;
    static short[][] edgeVertices;
    static short[][] faceVertices;
    static int[] edgeSeeds;
    static int[] weights;
    static byte[] flagBytes;
    static short[] curveBuffer;
    static short[] animFrames;
    static byte[] byteListA;
    private static int[] heightTable;
    static int[] hpList;
    static int[] attackList;
    static int[] bonusCounts;
    static int[] bonusScores;
    static int[] bonusTimes;
    static int[] expList;
    private static int[] counterA;
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] gainTable;
    private static GameObject[][] channelGroups;
    private static short[] collideCounts;
    private static GameObject[][] channelMap;
    static int[] channelPriority;
    private static int[] channelVolume;
    static int[] channelPan;
    private static int[] extraColors;
    private static short[] extraA;
    private static short[] extraB;
    private static int[] baseOffsetX;
    private static int[] baseOffsetY;
    private static int[] baseOffsetZ;
    private static int activeSlot2;
    static GameObject player;
    static GameObject companion;
    static GameObject bonus;
    static GameObject ghostPlayer;
    static GameObject allyEntity;
    static GameObject backActor;
    static GameObject[] lanes;
    private static boolean[] keyHeld;
    private static int requestX;
    private static int requestTimer;
    private static int requestY;
    private static int requestWidth;
    private static int dragX;
    private static int dragY;
    private static int dragDelta;
    private static int dragTime;
    private static int[][] bonusTable3;

    /**
     * Drops the level caches, sounds 0, 1 and 7, and every sprite except the selected car's slot,
     * which stays loaded.
     */
    private static void unloadResources() {
        backgroundImage = null;
        bufferGraphics = null;
        byte carType = settings[ 4 ] < 0 ?
            (byte)1 : settings[ 4 ];
        int slot = CarCatalog.specs[
            carType ][ 1 ];

        for( int i = 0; i < 54; i++ ) {
            if( i != slot ) {
                sprites[ i ] = null;
            }
        }

        Resources.stopMusic( 0 );
        Resources.stopSound( 0 );
        Resources.freeSound( 0 );
        Resources.freeSound( 1 );
        Resources.freeSound( 7 );

        bonusRates = null;
        cacheIntsA = null;
        cacheIntsB = null;
        cacheBytesA = null;
        cacheIntGrid = null;
        animFrames2 = null;
        cacheByteCube = null;
        cacheIntsC = null;
        cacheIntGrid2 = null;
        byteTable = null;
        cacheBytesD = null;
        animFrames3 = null;
        animData = null;
        objectLinks = null;
        releaseFont();
        Resources.releaseImages();
        if( bannerSprites != null ) {
            for( int i = 0; i < bannerSprites.length; i++ ) {
                // Each banner sprite is flushed before its reference is dropped.
                bannerSprites[ i ].flush();
                bannerSprites[ i ] = null;
            }
            bannerSprites = null;
        }
        bannerText = null;
        activeMenu = null;
    }

    /**
     * Runs one step of the level loading sequence; returns true once all steps are done.
     */
    private static boolean loadStep() {
        System.gc();
        // gaugeValue is the step number and advances by one at the end of each call. A case that
        // decrements it runs again on the next call, and one that increments it skips the
        // following step. Steps 4 and 21 have no case and only advance. Step 28 returns true
        // without advancing, so later calls keep returning true until gaugeValue is reset.
        switch( gaugeValue ) {
            case 1:
                saveGame();
                // One flag per sprite slot (0..53, like sprites). Steps 11 to 13 mark the slots
                // that step 14 loads, and step 27 drops the array.
                keyHeld = new boolean[ 54 ];
                Resources.openPack( new StringBuffer().append( "/3" ).append( PackNames.suffixes[ adIndex ] ).toString() );
                Resources.playMusic( 1, 0 );
                bonusTable3 = new int[ 10 ][ 3 ];
            break;
            case 2:
                Resources.openPack( "/7" );
                // releaseAllResources frees sound 2 + settings[5] with the same expression, so
                // settings[5] must not change while the level is loaded.
                Resources.loadSound( 2 + settings[ 5 ] );
                Resources.loadSound( 5 );
                Resources.loadSound( 6 );
                Resources.loadSound( 7 );
                Resources.playSound( 2 + settings[ 5 ], 0 );
                heightTable = new int[ 10 ];
                hpList = new int[ 11 ];
                attackList = new int[ 11 ];
                bonusCounts = new int[ 11 ];
                bonusScores = new int[ 10 ];
                bonusTimes = new int[ 10 ];
                expList = new int[ 10 ];
                counterA = new int[ 11 ];
                clipBottom = new int[ 10 ];
                clipLeft = new int[ 11 ];
                clipWidth = new int[ 11 ];
                gainTable = new short[ 10 ];
                channelGroups = new GameObject[ 10 ][ 10 ];
                collideCounts = new short[ 10 ];
                channelMap = new GameObject[ 10 ][ 10 ];
                channelPriority = new int[ 11 ];
                channelVolume = new int[ 11 ];
                channelPan = new int[ 11 ];
            break;
            case 3:
                if( loaded ) {
                    // A loaded game passes selectedItem with 0. Otherwise the entry at settings[1]
                    // is passed with settings[2].
                    loadLevel( charData[ selectedItem ][ 0 ], 0 );
                }
                else {
                    loadLevel ( charData[ settings[ 1 ] ][ 0 ], settings[ 2 ] );
                }
            break;
            case 5:
                Resources.openPack( "/4" );
                farBackground = Resources.loadImage( dataOffsets[ 0 ] );
                nearBackground = Resources.loadImage( dataOffsets[ 1 ] );
                dialogIcons = new int[ 1024 ];
                iconImages = new Image[ 2 ];
                fontImages = new Image[ 2 ][ 125 ];
                frameTimer = 0;
            break;
            case 6:
                iconImages[ frameTimer ] = Resources.loadImage( dataOffsets[ 2 + frameTimer ] );
                frameTimer++;
                // Runs twice, loading icon images 0 and 1. frameTimer returns to 0 for the passes
                // of step 7.
                if( frameTimer < 2 ) {
                    gaugeValue--;
                }
                else {
                    frameTimer = 0;
                }
            break;
            case 7: {
                // Each pass builds every row for one icon image: slot 0 on the first call, slot 1
                // on the second.
                int slot = frameTimer++;
                shearImage( iconImages[ slot ], dialogIcons, 0, 64, 0, 0, 64, 16 );
                iconImages[ slot ] = null;
                System.gc();
                int[] source = dialogIcons;
                Image[] rows = fontImages[ slot ];
                int farColor = colorTertiary;
                int nearColor = colorQuaternary;
                int nearLimit = dataOffsets[ 5 ];
                int farLimit = dataOffsets[ 6 ];
                int depth = dataOffsets[ 4 ];
                int row = 0;
                // one row image per width: texture sampled mirrored around the centre, faded towards the edge colours
                for( int width = 22; width <= 518; width += 4 ) {
                    // Widths 22 to 518 in steps of 4 give exactly 125 rows, the second size of
                    // fontImages and of frameWidths.
                    int blend = 0;
                    int fadeColor = 0;
                    if( width >= farLimit ) {
                        // Shift binds looser than subtraction, so this is (width - farLimit) * 256
                        // / (518 - farLimit). It is 0 at farLimit and 256 at the widest row; with
                        // farLimit 418, a width of 468 gives 128.
                        blend = ( width - farLimit << 8 ) / ( 518 - farLimit );
                        fadeColor = farColor;
                    }
                    else if( width <= nearLimit ) {
                        // Same ramp towards the narrow end: 0 at nearLimit, 256 at width 22.
                        // Widths between the two limits keep blend 0 and fadeColor 0.
                        blend = ( width - nearLimit << 8 ) / ( 22 - nearLimit );
                        fadeColor = nearColor;
                    }
                    // Picks one of the 16 texture rows from the width. With width 22 and depth 10:
                    // 256000 / 22 = 11636, then * 15 / 10 = 17454, and % 16 = 14.
                    int tileOffset = 256000 / width * 15 / depth % 16;
                    // animTimes is the scratch line for every row, so it must hold at least 518
                    // ints, the widest row.
                    int[] line = animTimes;
                    // 8.8 fixed-point step chosen so half a row walks one full 64-pixel texture
                    // row. Width 22 gives step 1489, and its 11 samples end at texel 63.
                    int step = 32768 / width;
                    for( int y = 0; y < 1; y++ ) {
                        int tileY = tileOffset + y;
                        while( tileY >= 16 ) {
                            tileY -= 16;
                        }
                        int pos = tileY * 64 << 8;
                        int lineStart = y * width;
                        for( int x = 0; x < width >> 1; x++ ) {
                            int color = source[ pos >> 8 ];
                            // The blend with the next texel is skipped on the last texel of a
                            // texture row, so it never reads into the following row. The low 8
                            // bits of pos are the blend weight.
                            if( ( ( pos >> 8 ) + 1 ) % 64 != 0 ) {
                                color = blendColor( source[ ( pos >> 8 ) + 1 ], color, pos & 0xff );
                            }
                            int faded = blendColor( fadeColor, color, blend );
                            line[ lineStart + x ] = faded;
                            line[ lineStart + ( width - x - 1 ) ] = faded;
                            pos += step;
                        }
                    }
                    rows[ row++ ] = Image.createRGBImage( animTimes, width, 1, false );
                }
                if( frameTimer < 2 ) {
                    gaugeValue--;
                }
            break;
            }
            case 8:
                frameWidths = new short[ 125 ];
                for( int i = 0; i < 125; i++ ) {
                    if( fontImages[ 0 ][ i ] != null ) {
                        // Row widths are divided by buttonMask, which must be non-zero here.
                        frameWidths[ i ] = (short)( fontImages[ 0 ][ i ].getWidth() / buttonMask );
                    }
                }
                // The texture and offset data are needed only up to this step.
                dataOffsets = null;
                dialogIcons = null;
                System.gc();
            break;
            case 9:
                Resources.closePack();
            break;
            case 10:
                prepareTiles( false );
            break;
            case 11:
                keyHeld[ 5 ] = true;
                keyHeld[ 7 ] = true;
                keyHeld[ 6 ] = true;
            break;
            case 12:
                keyHeld[ 26 ] = true;
                keyHeld[ 50 ] = true;
                keyHeld[ 28 ] = true;
                keyHeld[ 53 ] = true;
            break;
            case 13:
                player = new GameObject( 0 );
                activeSlot2 = loadCarData( armorTable[ settings[ 0 ] ][ 0 ], player );
                keyHeld[ activeSlot2 ] = true;
                if( !player.selfContained ) {
                    keyHeld[ 8 ] = true;
                    keyHeld[ 47 ] = true;
                }
                lanes = new GameObject[ 2 ];
                for( int i2 = 0; i2 < 2; i2++ ) {
                    lanes[ i2 ] = new GameObject( 4 );
                }
                // Modes 2 and 3 create no companion, ally, bonus or back actor. Every later step
                // that touches them checks the same two modes first.
                if( ( gameMode == 2 ) || ( gameMode == 3 ) ) {
                }
                else {
                    keyHeld[ 4 ] = true;
                    companion = new GameObject( 2 );
                    companion.stats = new short[ 12 ];
                    companion.stats[ 6 ] = 40;
                    companion.stats[ 9 ] = 100;
                }
                if( ( gameMode == 2 ) || ( gameMode == 3 ) ) {
                }
                else {
                    int objType = 0;
                    allyEntity = new GameObject( 1 );
                    allyEntity.copyFrom( player );
                    // The ally starts as a copy of the player with stats[9] halved.
                    allyEntity.stats[ 9 ] /= 2;
                }
                if( ( gameMode == 2 ) || ( gameMode == 3 ) ) {
                }
                else {
                    bonus = new GameObject( 3 );
                    loadCarData( 10, bonus );
                    bonus.stats[ 9 ] /= 2;
                    keyHeld[ 9 ] = true;
                }
                ghostPlayer = new GameObject( 5 );
                keyHeld[ 3 ] = true;
                if( ( gameMode == 2 ) || ( gameMode == 3 ) ) {
                }
                else {
                    backActor = new GameObject( 6 );
                    backActor.stats = new short[ 12 ];
                    backActor.stats[ 6 ] = 200;
                    backActor.stats[ 9 ] = 200;
                    keyHeld[ 21 ] = true;
                }
                System.gc();
                if( ( gameMode == 2 ) || ( gameMode == 3 ) ) {
                }
                else {
                    keyHeld[ 21 ] = true;
                }
                keyHeld[ 2 ] = true;
                frameTimer = 0;
                Resources.openPack( "/5" );
            break;
            case 14:
                // Loads one marked sprite per call from pack "/5", which is opened at the end of
                // step 13. After the last one the pack is closed and frameTimer reset.
                while( ( frameTimer < 54 ) && !keyHeld[ frameTimer ] ) {
                    frameTimer++;
                }
                if( frameTimer < 54 ) {
                    loadSpriteIntoCache( frameTimer, false );
                    frameTimer++;
                    gaugeValue--;
                }
                else {
                    frameTimer = 0;
                    Resources.closePack();
                }
            break;
            case 15:
                for( int i = 0; i < sprites[ 6 ].pixels[ 0 ].length; i++ ) {
                    // Every pixel with non-zero alpha in frame 0 of sprite 6 takes the energy
                    // colour. This happens before that sprite's frames are requested and flushed
                    // later in this step.
                    if( ( sprites[ 6 ].pixels[ 0 ][ i ] & 0xFF000000 ) != 0 ) {
                        sprites[ 6 ].pixels[ 0 ][ i ] = energy;
                    }
                }
                if( ( gameMode == 2 ) || ( gameMode == 3 ) ) {
                }
                else {
                    sprites[ 9 ].requestFrames( 0, 0, -1, -1 );
                    sprites[ 9 ].flush();
                }
                sprites[ 5 ].requestFrames( 0, 0, -1, -1 );
                sprites[ 5 ].flush();
                sprites[ 7 ].requestFrames( 0, 0, -1, -1 );
                sprites[ 7 ].flush();
                sprites[ 6 ].requestFrames( 0, 0, -1, -1 );
                sprites[ 6 ].flush();
            break;
            case 16: {
                sprites[ 3 ].requestFrames( 0, 0, -1, -1 );
                sprites[ 3 ].flush();
                sprites[ 26 ].requestFrames( 0, 0, -1, -1 );
                sprites[ 26 ].flush();
                sprites[ 50 ].requestFrames( 0, 0, -1, -1 );
                sprites[ 50 ].flush();
                sprites[ 53 ].requestFrames( 0, 0, -1, -1 );
                sprites[ 53 ].flush();
                // Same car slot rule as the release methods: a negative settings[4] means car type
                // 1. That slot's sprite is the one kept when the others are released.
                byte carType = settings[ 4 ] < 0 ?
                    (byte)1 : settings[ 4 ];
                int slot = CarCatalog.specs[ carType ][ 1 ];
                sprites[ slot ].requestFrames( 0, 0, -1, -1 );
                sprites[ slot ].flush();
            break;
            }
            case 17:
                fonts[ 2 ] = sprites[ 2 ];
                fonts[ 2 ].glyphIndex = glyphIndex;
                fonts[ 2 ].glyphMetrics = glyphMetrics[ 2 ];
                fonts[ 2 ].requestFrames( 0, 0, -1, -1 );
                if( ( gameMode == 2 ) || ( gameMode == 3 ) ) {
                    fonts[ 2 ].requestFrames( 1, 0, -1, -1 );
                    // Modes 2 and 3 request frames 1, 3 and 2 of font 2; other modes request only
                    // frame 1.
                    fonts[ 2 ].requestFrames( 3, 0, -1, -1 );
                    fonts[ 2 ].requestFrames( 2, 0, -1, -1 );
                }
                else {
                    fonts[ 2 ].requestFrames( 1, 0, -1, -1 );
                }
                fonts[ 2 ].flush();
                activeEffect = sprites[ 26 ];
                GameObject.playerSprite = sprites[ activeSlot2 ];
                GameObject.bonusSprite = sprites[ 9 ];
                GameObject.effectSprite = sprites[ 5 ];
                GameObject.overlaySprite = sprites[ 7 ];
                GameObject.ghostSprite = sprites[ 3 ];
            break;
            case 18:
                if( ( gameMode == 2 ) || ( gameMode == 3 ) ) {
                }
                else {
                    int choice = Resources.randomInt( 0, player.variantCount );
                    // When the pick equals the banked value it moves on to the next variant,
                    // wrapping at variantCount.
                    if( choice == bankData[ settings[ 0 ] ][ 0 ] ) {
                        choice = ( choice + 1 ) % player.variantCount;
                    }
                    sprites[ activeSlot2 ].setVariant( choice );
                    Sprite slotSprite = sprites[ activeSlot2 ];
                    boolean companionA = player.selfContained;
                    int valueA = slotSprite.getFrame( 2, 0 );
                    loadSprite( 0, activeSlot2, valueA );
                    Sprite slotSprite2 = sprites[ activeSlot2 ];
                    boolean companionB = player.selfContained;
                    int valueB = slotSprite2.getFrame( 1, 0 );
                    if( player.selfContained ) {
                        loadSprite( 1, activeSlot2, valueB );
                    }
                    else {
                        // merge the separate parts sprite and the body sprite into one image in slot 1
                        loadSprite( 1, 8, sprites[ 8 ].getFrame( player.stats[ 10 ], 0 ) );
                        int[] pixels = spritePixels[ 1 ];
                        byte width = spriteBounds[ 1 ][ 0 ];
                        byte height = spriteBounds[ 1 ][ 1 ];
                        byte offsetX = spriteBounds[ 1 ][ 2 ];
                        byte offsetY = spriteBounds[ 1 ][ 3 ];
                        // Only the locals keep the first result; slot 1 is cleared and collected
                        // before the body load reuses it.
                        spritePixels[ 1 ] = null;
                        spriteBounds[ 1 ] = null;
                        System.gc();
                        loadSprite( 1, activeSlot2, valueB );
                        int[] px = spritePixels[ 1 ];
                        byte w = spriteBounds[ 1 ][ 0 ];
                        byte h = spriteBounds[ 1 ][ 1 ];
                        byte ox = spriteBounds[ 1 ][ 2 ];
                        byte oy = spriteBounds[ 1 ][ 3 ];
                        spritePixels[ 1 ] = null;
                        spriteBounds[ 1 ] = null;
                        System.gc();
                        // The parts image sits at its own offset shifted by the body's offset, and
                        // the merged box is the union of both rectangles. For example, ox -10, w
                        // 20, offsetX 5 and width 8 give x1 -5, minX -10 and pw 20.
                        int x1 = offsetX + ox;
                        int y1 = offsetY + oy;
                        int minX = Math.min( ox, x1 );
                        int minY = Math.min( oy, y1 );
                        int pw = Math.max( ox + w, x1 + width ) - minX;
                        int ph = Math.max( oy + h, y1 + height ) - minY;
                        int[] p = new int[ pw * ph ];
                        // Parts rows are copied whole, transparent pixels included. Only opaque
                        // body pixels are then written over them, so the body wins wherever the
                        // two overlap.
                        for( int y = 0; y < height; y++ ) {
                            System.arraycopy( pixels, y * width, p, ( y1 - minY + y ) * pw + ( x1 - minX ), width );
                        }
                        for( int y = 0; y < h; y++ ) {
                            for( int x2 = 0; x2 < w; x2++ ) {
                                if( ( px[ y * w + x2 ] & 0xFF000000 ) != 0 ) {
                                    p[ ( oy - minY + y ) * pw + ( ox - minX + x2 ) ] = px[ y * w + x2 ];
                                }
                            }
                        }
                        spritePixels[ 1 ] = p;
                        spriteBounds[ 1 ] = new byte[ 4 ];
                        // Bounds are stored as bytes, so the merged size and offsets have to fit
                        // in -128..127.
                        spriteBounds[ 1 ][ 0 ] = (byte)pw;
                        spriteBounds[ 1 ][ 1 ] = (byte)ph;
                        spriteBounds[ 1 ][ 2 ] = (byte)minX;
                        spriteBounds[ 1 ][ 3 ] = (byte)minY;
                    }
                }
                // A self-contained player has no parts sprite, so the extra increment skips step
                // 19. Otherwise frameTimer is reset for that step's two passes.
                if( player.selfContained ) {
                    gaugeValue++;
                }
                else {
                    frameTimer = 0;
                }
            break;
            case 19: {
                Sprite list = sprites[ 8 ];
                byte palette = bankData[ settings[ 0 ] ][ 1 ];
                short key;
                // Two passes: the first requests the modules of stats[10], the second those of
                // stats[11], all in the banked palette.
                if( frameTimer == 0 ) {
                    key = player.stats[ 10 ];
                }
                else {
                    key = player.stats[ 11 ];
                }
                for( int i = 0; i < list.getFrameCount( key ); i++ ) {
                    int rowKey = list.getFrame( key, i );
                    for( int col = 0; col < list.getModuleCount( rowKey ); col++ ) {
                        int cell = list.getModule( rowKey, col );
                        list.requestFrames( palette, cell, cell, -1 );
                    }
                }
                frameTimer++;
                if( frameTimer < 2 ) {
                    gaugeValue--;
                }
                else {
                    // Only after both passes is the sprite flushed and handed to
                    // GameObject.partsSprite. The sprites[8] slot is then cleared, since
                    // GameObject holds the reference.
                    list.flush();
                    list.palette = palette;
                    GameObject.partsSprite = list;
                    sprites[ 8 ] = null;
                }
            break;
            }
            case 20: {
                Sprite slot = sprites[ activeSlot2 ];
                // The same bankData entry that step 18 steers the random variant away from.
                byte palette = bankData[ settings[ 0 ] ][ 0 ];
                slot.palette = palette;
                slot.requestFrames( palette, 0, -1, -1 );
                slot.flush();
            break;
            }
            case 22:
                if( ( gameMode == 2 ) || ( gameMode == 3 ) ) {
                }
                else {
                    loadSprite( 3, 4, 2 );
                    loadSprite( 2, 4, 1 );
                    // Slots 3 and 2 have been loaded from sprite 4, so its slot is released.
                    sprites[ 4 ] = null;
                }
                System.gc();
            break;
            case 23:
                loadSprite( 5, 6, 1 );
                prepareTiles( true );
            break;
            case 24:
                if( ( gameMode == 2 ) || ( gameMode == 3 ) ) {
                }
                else {
                    Sprite stage;
                    ( stage = sprites[ 21 ] ).requestFrames( 0, 0, -1, -1 );
                    stage.flush();
                    loadSprite( 4, 21, 0 );
                    for( int j2 = 0; j2 < stage.imageCount; j2++ ) {
                        // Images 3 and 4 of the stage sprite are kept; the rest are released once
                        // slot 4 has been loaded from it.
                        if( ( j2 < 3 ) || ( j2 > 4 ) ) {
                            stage.images[ stage.palette ][ j2 ] = null;
                        }
                    }
                }
            break;
            case 25:
                loadSprite( 7, 26, 19 );
                loadSprite( 8, 26, 18 );
                loadSprite( 9, 26, 17 );
                applyStatsTo( player, hpValues );
            break;
            case 26:
                offscreenGraphics = ( flashImage = Image.createImage( 230, 27 ) ).getGraphics();
                bulletSpeed = new int[ 1 ];
                bulletLife = new int[ 1 ];
                bulletAlive = new boolean[ 1 ];
                resetLevel();
            break;
            case 27:
                keyHeld = null;
            break;
            case 28:
            return true;
            default:
            break;
        }
        gaugeValue++;
        return false;
    }

    /**
     * Releases what loadStep allocated. Sound 2 + settings[5] must match the one loaded in step 2,
     * and only the car slot sprite survives, as in unloadResources.
     */
    private static void releaseAllResources() {
        dataOffsets = null;
        Resources.stopMusic( 0 );
        Resources.stopSound( 0 );
        Resources.freeSound( 2 + settings[ 5 ] );
        Resources.freeSound( 5 );
        Resources.freeSound( 6 );
        Resources.freeSound( 7 );
        heightTable = null;
        hpList = null;
        attackList = null;
        bonusCounts = null;
        bonusScores = null;
        bonusTimes = null;
        expList = null;
        counterA = null;
        clipBottom = null;
        clipLeft = null;
        clipWidth = null;
        gainTable = null;
        collideCounts = null;
        if( channelGroups != null ) {
            for( int i = 0; i < channelGroups.length; i++ ) {
                channelGroups[ i ] = null;
            }
            channelGroups = null;
        }
        if( channelMap != null ) {
            for( int i = 0; i < channelMap.length; i++ ) {
                channelMap[ i ] = null;
            }
            channelMap = null;
        }
        channelPriority = null;
        channelVolume = null;
        channelPan = null;
        farBackground = null;
        nearBackground = null;
        bonusTable = null;
        angles = null;
        mapBytes = null;
        extraColors = null;
        extraA = null;
        extraB = null;
        edgeSeeds = null;
        weights = null;
        frameWidths = null;
        if( edgeVertices != null ) {
            for( int i = 0; i < edgeVertices.length; i++ ) {
                edgeVertices[ i ] = null;
            }
            edgeVertices = null;
        }
        if( faceVertices != null ) {
            for( int i = 0; i < faceVertices.length; i++ ) {
                faceVertices[ i ] = null;
            }
            faceVertices = null;
        }
        flagBytes = null;
        curveBuffer = null;
        animFrames = null;
        byteListA = null;
        if( fontImages != null ) {
            for( int i = 0; i < fontImages.length; i++ ) {
                if( fontImages[ i ] != null ) {
                    for( int inner = 0; inner < fontImages[ i ].length; inner++ ) {
                        fontImages[ i ][ inner ] = null;
                    }
                }
                fontImages[ i ] = null;
            }
            fontImages = null;
        }
        groupSizes = null;
        frameTable = null;
        if( groupShapes != null ) {
            for( int i = 0; i < groupShapes.length; i++ ) {
                if( groupShapes[ i ] != null ) {
                    for( int inner = 0; inner < groupShapes[ i ].length; inner++ ) {
                        groupShapes[ i ][ inner ] = null;
                    }
                    groupShapes[ i ] = null;
                }
            }
            groupShapes = null;
        }
        baseOffsetX = null;
        baseOffsetY = null;
        baseOffsetZ = null;
        GameObject.playerSprite = null;
        GameObject.partsSprite = null;
        GameObject.bonusSprite = null;
        GameObject.effectSprite = null;
        GameObject.overlaySprite = null;
        GameObject.ghostSprite = null;
        activeEffect = null;
        if( player != null ) {
            player.dispose();
            player = null;
        }
        if( backActor != null ) {
            backActor.dispose();
            backActor = null;
        }
        if( ghostPlayer != null ) {
            ghostPlayer.dispose();
            ghostPlayer = null;
        }
        if( bonus != null ) {
            bonus.dispose();
            bonus = null;
        }
        if( companion != null ) {
            companion.dispose();
            companion = null;
        }
        if( allyEntity != null ) {
            allyEntity.dispose();
            allyEntity = null;
        }
        if( lanes != null ) {
            for( int i = 0; i < lanes.length; i++ ) {
                if( lanes[ i ] != null ) {
                    lanes[ i ].dispose();
                    lanes[ i ] = null;
                }
            }
            lanes = null;
        }
        if( GameObject.instances != null ) {
            for( int i = 0; i < GameObject.instances.length; i++ ) {
                GameObject.instances[ i ] = null;
            }
            GameObject.instances = null;
        }
        bulletSpeed = null;
        bulletLife = null;
        bulletAlive = null;
        if( spriteBounds != null ) {
            for( int i = 0; i < spriteBounds.length; i++ ) {
                spriteBounds[ i ] = null;
            }
            spriteBounds = null;
        }
        if( spritePixels != null ) {
            for( int i = 0; i < spritePixels.length; i++ ) {
                spritePixels[ i ] = null;
            }
            spritePixels = null;
        }
        flashImage = null;
        offscreenGraphics = null;
        GameObject.sharedBuffer = null;
        GameObject.sharedImage = null;
        Resources.releaseImages();
        byte carType = settings[ 4 ] < 0 ?
            (byte)1 : settings[ 4 ];
        int slot = CarCatalog.specs[ carType ][ 1 ];
        for( int i = 0; i < 54; i++ ) {
            if( i != slot ) {
                sprites[ i ] = null;
            }
        }
        indexListA = null;
        drawFlags = null;
        indexGrid = null;
        GameObject.sharedTable = null;
        releaseFont();
        System.gc();
    }

    static void setViewport( int x, int y, int width, int dy ) {
        // A new request replaces the pending one only when none is pending (requestTimer at or
        // below 0) or its dy is at least the pending one's.
        if( ( requestTimer <= 0 ) || ( dragY <= dy ) ) {
            requestX = x;
            requestY = y;
            requestWidth = width;
            dragY = dy;
            dragX = 1;
            requestTimer = x;
        }
    }

    private static void resetViewport() {
        // Clears any pending request and returns the origin to 0, 0.
        requestTimer = 0;
        translateOrigin( 0, 0 );
    }

    private static void translateOrigin( int x, int y ) {
        // translate() in MIDP adds to the current translation, so only the change from the stored
        // origin is applied. dragDelta and dragTime always hold the absolute origin: moving from
        // (10, 0) to (4, 6) translates by (-6, 6).
        graphics.translate( x - dragDelta, y - dragTime );
        dragDelta = x;
        dragTime = y;
    }

    private static void setDefaultClip() {
        // Playfield clip: 640 wide, covering rows 52 to 359.
        setClipRegion( 0, 52, 640, 308 );
    }

    private static void setClipRegion( int x, int y, int w, int h ) {
        // setClip works in translated coordinates, so the stored origin is subtracted to keep x
        // and y in screen coordinates whatever translation is active.
        graphics.setClip( x - dragDelta, y - dragTime, w, h );
    }
}
