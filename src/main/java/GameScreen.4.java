import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[][] charData; 
    private static int animationCount;
    static final int[][] armorTable;
    private static int armorCount;
    static Graphics graphics;
    private static int focusIndex;
    static boolean exitRequested;
    private static Graphics bufferGraphics;
    private static Image backgroundImage;
    private static int adIndex;
    private static Sprite activeMenu;
    private static Sprite[] bannerSprites; 
    
    static byte[] settings;
    static int gameMode;
    static boolean isRunning;
    private static byte[] cacheBytesA;
    private static int[] cacheIntsC;
    private static byte[][] bankData;
    private static byte[] byteTable;
    private static int[][] cacheIntGrid2;
    private static int [][] itemColors;
    private static byte[] flagTable;
    private static short[][] baseStats;
    private static byte[] cacheBytesD;
    private static int[] objectTimers;
    private static byte codeByte;
    private static byte[][][] animFrames3;
    private static int[][][] animData;
    private static int[] objectLinks;
    private static int bestScore;
    private static int comboCount2;
    
    static int score;
    static boolean isPaused;
    
    static Sprite[] sprites;
    private static byte[][] spriteBounds;
    private static int[][] spritePixels;
    private static Sprite[] fonts;
    private static int gaugeValue;
    private static int frameTimer;
    static int baseCenterY;
    static int anchorX;
    private static int[] dataOffsets;
    private static int hudMarginX;
    private static int buttonX;
    private static int buttonW;
    private static int buttonH;
    private static int colorPrimary;
    private static int colorSecondary;
    
    private static int colorTertiary;
    private static int colorQuaternary;
    private static int colorQuinary;
    private static int cursorFrame;
    
    private static int colorSenary;
    private static int colorSeptenary;
    static int cameraDepth;
    static int comboCount;
    private static int colorOctonary;
    private static int colorNonary;
    private static int accentColor;
    static int energy;
    static byte buttonMask;
    static int bonusCount;
    static int gridOffset;
    static int activeBitCount;
    static int damageDone;
    static int bulletCount;
    static int[] bonusTable;
    static int[] angles;
    static byte[] mapBytes;
    private static int defaultIndex;
    static boolean melodyOn;
    static int lastIndex;
    private static int groupCount;
    private static byte[] groupSizes;
    private static short[][][] groupShapes;
    static short[][] frameTable;
    private static int lineCount;
    private static int[] indexListA;
    private static int[][] indexGrid;
    private static byte[] drawFlags;
    static short[][] edgeVertices;
    static short[][] faceVertices;
    static int[] edgeSeeds;
    static int[] weights;
    private static int pointCount;
    static byte[] flagBytes;
    static short[] curveBuffer;
    static short[] animFrames;
    static byte[] byteListA;
    static int[] hpList;
    private static int lifeTime;
    private static int beatCount;
    private static int barCount;
    private static int fireDelay;
    private static int extraCount;
    private static int[] extraColors;
    private static short[] extraA;
    private static short[] extraB;
    private static int altColorA;
    private static int lastVelocity;
    private static int accentColor2;
    private static int lastProgram;
    private static int backgroundColor;
    private static int lastPressure;
    private static int lastControl;
    private static int lastTick;
    private static int colorA;
    private static int colorB;
    private static int[] baseOffsetX;
    private static int[] baseOffsetY;
    private static int[] baseOffsetZ;
    private static boolean[] keyHeld;
    private static Image titleImage;
    private static Image iconImage;
    
    private static Image boost0Image;
    private static Image boost1Image;
    private static Image brake0Image;
    private static Image brake1Image;
    
    /**
     * Parses level entry levelIndex of "/2" and keeps only the wave numbered seed. Every field is
     * read in fixed file order, so moving, adding or dropping a read shifts all later values. A
     * failure stops parsing where it happens: fields read so far hold new values, and the rest
     * keep those of an earlier load.
     */
    private static void loadLevel(int levelIndex, int seed) {
    	try {        

    		Resources.open("/2");
    		Resources.selectEntry(levelIndex);

    		int wavesN = Resources.readByte();

    		int enemiesN = -1;


    		// Each wave record has the same layout that case 32 of runLoadStep reads. It is 7
    		// bytes, one byte (kept here only for the selected wave), 38 bytes, a count byte with
    		// 5 bytes per item, then a short count of shorts. If no wave matches seed, enemiesN
    		// stays -1 and the skip loop below does nothing.
    		for (int i = 0; i < wavesN; i++) {

    			Resources.skip(7);

    			if (i == seed) {
    				enemiesN = Resources.readByte();
    			} else {
    				Resources.readByte();
    			}

    			Resources.skip(38);
    			Resources.skip(Resources.readByte() * 5);
    			int waveIconsN = Resources.readShort(); 
    			
    			if (i == seed) {
					animFrames = new short[waveIconsN];
					for (int j = 0; j < waveIconsN; j++) {							
						animFrames[j] =(short)Resources.readShort();							
					}
				} else {					
					Resources.skip(waveIconsN << 1);
				}
                

    		}


    		dataOffsets = new int[7];
    		dataOffsets[0] = Resources.readByte();
    		dataOffsets[1] = Resources.readByte();
    		hudMarginX = Resources.readByte() + 30;
    		buttonX = Resources.readByte() + 30;

    		buttonW = Resources.readByte();
    		buttonH = Resources.readByte();
    		// colours are stored as three RGB bytes and made opaque
    		colorPrimary = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		colorSecondary = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);				
    		colorTertiary = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		colorQuaternary = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		colorQuinary = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);

    		cursorFrame = Resources.readShort();

    		dataOffsets[2] = Resources.readByte();
    		dataOffsets[3] = Resources.readByte();

    		dataOffsets[4] = Resources.readShort(); 
    		dataOffsets[5] = Resources.readShort(); 
    		dataOffsets[6] = Resources.readShort(); 

    		colorSenary =0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8)  | (Resources.readByte() & 0xFF);
    		colorSeptenary = 0xFF000000| (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);   	

    		Resources.readByte(); 
    		Resources.readByte(); 
    		Resources.readByte();

    		cameraDepth = Resources.readShort();
    		comboCount = Resources.readShort(); 


    		colorOctonary =0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		colorNonary =0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);

    		// high nibble holds the count, low nibble a bit mask
    		byte temp=(byte)Resources.readByte();
    		buttonMask=(byte)((temp & 112) >> 4);
    		damageDone= (byte)(temp & 15);

    		// buttonMask must be non-zero. A zero divisor throws, and the empty catch then ends
    		// the load with the later fields unread. Example: cameraDepth 100 and buttonMask 4
    		// give bonusCount 50 and gridOffset 25 - 100 = -75, the centre of the first of four
    		// bands spanning -100..100.
    		bonusCount=(cameraDepth <<1)/buttonMask;
    		gridOffset= (bonusCount/2)- ((bonusCount* buttonMask)/2);  
    		activeBitCount = 0;

    		// Counts the set bits among the low buttonMask bits of damageDone. With damageDone
    		// 0b1011 and buttonMask 3 the result is 2, because bit 3 lies outside the range.
    		for (int i=0;i<buttonMask;i++) {
    			if (((damageDone >> i) & 0x01)==1) {
    				activeBitCount=activeBitCount+1;
    			}
    		}

    		
    		accentColor =0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		energy =0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);

    		defaultIndex = Resources.readByte();
    		// 255 stands for no default and is stored as -1.
    		defaultIndex = (defaultIndex == 255) ? -1 : defaultIndex;

    		altColorA = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		lastVelocity = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		accentColor2 = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		lastProgram = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    		backgroundColor = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);

    		lastTick = Resources.readShort();
    		lastControl = Resources.readShort();
    		lastPressure = Resources.readShort();

    		colorA = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF ) << 8) | (Resources.readByte() & 0xFF);
    		colorB = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);

    		lifeTime = Resources.readShort();
    		beatCount = Resources.readByte();
    		barCount = Resources.readByte();
    		fireDelay = Resources.readByte();
    		extraCount =  Resources.readByte();

    		// Unlike the sections below, a zero count here clears these arrays to null.
    		if (extraCount  != 0) {
    			extraColors = new int[extraCount];
    			extraA = new short[extraCount];
    			extraB = new short[extraCount];  

    			for (int i = 0; i < extraCount; i++) {
    				extraColors[i] = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    				extraA[i] = (short)Resources.readShort();
    				extraB[i] = (short)Resources.readShort();
    			}
    		} else {
    			extraColors = null;
    			extraA = null;
    			extraB = null;
    		}


    		int vertexCount = Resources.readShort();      

    		// When the count is zero, the edge, face, seed and weight arrays are not replaced and
    		// keep whatever an earlier load left. The same holds for the group, line and point
    		// sections below.
    		if (vertexCount > 0) {

    			edgeSeeds = new int[vertexCount];
    			weights = new int[vertexCount];
    			edgeVertices = new short[vertexCount][];
    			faceVertices = new short[vertexCount][];          

    			for (int i = 0; i < vertexCount; i++) {
    				// 255 marks an unused index
    				int b1 = Resources.readByte();
    				int vertexIndex = b1 == 255 ? -1 : b1;

    				b1 = Resources.readByte();
    				int edgeEnd = b1 == 255 ? -1 : b1;

    				b1 = Resources.readByte();
    				int faceStart = b1 == 255 ? -1 : b1;

    				b1 = Resources.readByte();
    				int faceEnd = b1 == 255 ? -1 : b1;

    				// An edge needs both of its indices, and a face both of its first two.
    				// Otherwise the slot stays null, which prepareTiles checks before use.
    				if ((vertexIndex >= 0) && (edgeEnd >= 0)) {
    					
    					edgeVertices[i] = new short[2];
    					edgeVertices[i][0] = (short)vertexIndex;
    					edgeVertices[i][1] = (short)edgeEnd;
    					
    				}

    				if ((faceStart >= 0) && (faceEnd >= 0)) {
    					faceVertices[i] = new short[3];
    					faceVertices[i][0] = (short)faceStart;
    					faceVertices[i][1] = (short)faceEnd;
    					faceVertices[i][2] = 0;
    				}

    				edgeSeeds[i] = Resources.readShort();
    				weights[i] = Resources.readShort();
    			}
    		}


    		groupCount = Resources.readShort();    		
    		if (groupCount > 0) {
    			groupSizes = new byte[groupCount];
    			groupShapes = new short[groupCount][][];	                    
    			frameTable = new short[groupCount][];
    			for (int i = 0; i < groupCount; i++) {

    				int arraySize = Resources.readByte();


    				if (arraySize > 0) {

    					// A group size of 0 leaves frameTable[i] null. Otherwise it holds
    					// arraySize pairs, so a size of 3 gives 6 shorts.
    					frameTable[i] = new short[arraySize << 1];
    					for(int k = 0; k < frameTable[i].length;k++) {
    						frameTable[i][k] = (short)Resources.readShort();
    					}


    				}
    				// The size is stored as a signed byte, so a group must have fewer than 128
    				// shapes or the allocation below fails.
    				groupSizes[i] = (byte)Resources.readByte();
    				groupShapes[i] = new short[groupSizes[i]][];
    				for (int j = 0; j < groupSizes[i]; j++) {
    					// the first entry of each shape is its type
    					byte shapeType = (byte)Resources.readByte(); 
    					// Type 0 holds three byte fields, types 1 and 3 four shorts, and type 2
    					// six shorts. Any other type leaves the entry null and consumes only its
    					// type byte, so whatever data it carries is read as the next shape.
    					if (shapeType == 0) {
    						
    						groupShapes[i][j] = new short[4];
    						groupShapes[i][j][0] = (short)shapeType;
    						groupShapes[i][j][1] = (short)Resources.readByte();
    						groupShapes[i][j][2] = (short)Resources.readByte();
    						groupShapes[i][j][3] = (short)Resources.readByte();
    						
    						
    					} else if (shapeType == 1) {
    						
    						groupShapes[i][j] = new short[5];
    						groupShapes[i][j][0] = (short)shapeType;    						
    						groupShapes[i][j][1] = (short)Resources.readShort();
    						groupShapes[i][j][2] = (short)Resources.readShort();
    						groupShapes[i][j][3] = (short)Resources.readShort();
    						groupShapes[i][j][4] = (short)Resources.readShort();
    						
    					} else if (shapeType == 2) {
    						
    						groupShapes[i][j] = new short[7];
    						groupShapes[i][j][0] = (short)shapeType; 
    						groupShapes[i][j][1] = (short)Resources.readShort();
    						groupShapes[i][j][2] = (short)Resources.readShort();
    						groupShapes[i][j][3] = (short)Resources.readShort();
    						groupShapes[i][j][4] = (short)Resources.readShort();
    						groupShapes[i][j][5] = (short)Resources.readShort();
    						groupShapes[i][j][6] = (short)Resources.readShort();                            
    						
    						
    					} else if (shapeType == 3) {
    						
    						groupShapes[i][j] = new short[5];
    						groupShapes[i][j][0] = (short)shapeType;
    						groupShapes[i][j][1] = (short)Resources.readShort();
    						groupShapes[i][j][2] = (short)Resources.readShort();
    						groupShapes[i][j][3] = (short)Resources.readShort();
    						groupShapes[i][j][4] = (short)Resources.readShort();
    						
    					}
    				}
    			}
    		}



    		lineCount = Resources.readShort();
    		if (lineCount > 0) {
    			indexListA = new int[lineCount];
    			drawFlags = new byte[lineCount];
    			indexGrid = new int[lineCount][2];

    			for (int i = 0; i < lineCount; i++) {

    				indexListA[i] = Resources.readShort();
    				drawFlags[i] = (byte)Resources.readByte();

    				for (int j = 0; j < 2; j++) {
    					indexGrid[i][j] = 0xFF000000 | (Resources.readByte() << 16) | ((Resources.readByte() & 0xFF) << 8) | (Resources.readByte() & 0xFF);
    				}
    			}

    		}


    		pointCount = Resources.readShort();
    		if (pointCount > 0) {
    			flagBytes = new byte[pointCount];
    			curveBuffer = new short[pointCount];                

    			for (int i = 0; i < pointCount; i++) {
    				flagBytes[i] = (byte)Resources.readByte();
    				curveBuffer[i] = (short)Resources.readShort();
    			}                                         
    		}


    		// Eight position pairs are reset on every load.
    		GameObject.positions = new int[8][];
    		for (int i = 0; i < 8; i++) {
    			GameObject.positions[i] = new int[2];
    		}

    		Resources.readByte();

    		// skip the entries that precede the selected wave
    		for (int i = 0; i < enemiesN; i++) {
    			// Each skipped entry is a short count followed by 5 bytes per item. bulletCount is
    			// only scratch here and gets its real value on the next read.
    			bulletCount = Resources.readShort();
    			Resources.skip(bulletCount * 5);
    		}

    		bulletCount = Resources.readShort();

    		bonusTable = new int[bulletCount];
    		angles = new int[bulletCount];
    		mapBytes = new byte[bulletCount];

    		for (int i = 0; i < bulletCount; i++) {

    			// two signed 5-bit angles and a 6-bit value packed into one short
    			int textCode = Resources.readShort();

    			int value = (textCode >> 11) & 0x1F;
    			value = value > 15 ? value - 32 : value;
    			// The scale is 2048/360 with truncation toward zero: 15 gives 30720/360 = 85, and
    			// -16 gives -32768/360 = -91.
    			bonusTable[i] = (value << 11) / 360; 

    			value = (textCode >> 6) & 0x1F;
    			value = value > 15 ? value - 32 : value;
    			angles[i] = (value  << 11) / 360;

    			mapBytes[i] = (byte)(textCode & 0x3F);
    		}
    		// One short is read for every entry, even when it goes unused, to keep the stream
    		// aligned. animFrames must hold at least bulletCount entries. It is only filled from
    		// the wave numbered seed, so a seed outside 0..wavesN-1 leaves the array from an
    		// earlier call.
    		for (int i = 0; i < bulletCount; i++) {
    			short shapeGroupIndex = (short)Resources.readShort();   
    			if (animFrames[i] == 0) {
    				animFrames[i] = shapeGroupIndex;	
    			}
    			shapeGroupIndex = (short)animFrames[i];
    			// Entries whose top four bits equal 4 carry an 11-bit flagBytes index. That byte,
    			// read unsigned, picks an edgeVertices entry, which must not be null. In modes 4
    			// and 5 such entries are cleared unless the edge's second vertex is 1.
    			if ((shapeGroupIndex & 61440) == 16384) {                    
        			int edgeIndex = flagBytes[shapeGroupIndex & 2047] & 0xFF;
        			short tpID = edgeVertices[edgeIndex][1];
        			if ((gameMode == 5) || (gameMode == 4)) {
        				if (tpID != 1) {
        					animFrames[i] = 0;	
        				}
        			} 
        		} 
    		}
    		    		


    		byteListA = new byte[bulletCount];        		

    		for (int i = 0; i < bulletCount; i++) {
    			byteListA[i] = (byte) Resources.readByte();	                    	
    		} 

    		// Sized for slots 10 to vertexCount + 9, matching the i + 10 index used in
    		// prepareTiles.
    		spritePixels = new int[vertexCount + 10][];
    		spriteBounds = new byte[vertexCount + 10][];

    		// Modes 2, 3 and 5 run without the melody.
    		if ((gameMode == 5) || (gameMode == 2) || (gameMode == 3)) {
    			melodyOn = false;
    		} else {
    			melodyOn = true;
    		}


    		lastIndex = 0;

    		baseOffsetX = new int[4];
    		baseOffsetX[0] = 400;
    		baseOffsetX[1] = 400;
    		baseOffsetX[2] = 380;
    		baseOffsetX[3] = 370;

    		baseOffsetY = new int[4];
    		baseOffsetY[0] = 128;
    		baseOffsetY[1] = 128;
    		baseOffsetY[2] = 120;
    		baseOffsetY[3] = 115;

    		baseOffsetZ = new int[4];
    		baseOffsetZ[0] = 0;
    		baseOffsetZ[1] = 0;
    		baseOffsetZ[2] = 10;
    		baseOffsetZ[3] = 20; 




    		Resources.close();

    	} catch (Exception e) {
    	}

    }

    /**
     * With startFlag set, builds a combined sprite in slot i + 10 for every edge, then frees the
     * source sprites. Without it, only marks the edge source and face target in keyHeld.
     */
    private static void prepareTiles(boolean startFlag) {
        for (int i = 0; i < edgeVertices.length; i++) {
            if (edgeVertices[i] != null) {
                short v1 = edgeVertices[i][0];
                short v2 = edgeVertices[i][1];

                if (startFlag) {
                    int tileIndex1 = 0;
                    composeSprite(i + 10,  v1,  v2);
                } else {
                    keyHeld[v1] = true;
                }

                if ((faceVertices[i] != null) && (faceVertices[i][0] >= 0)) {
                    int targetIndex = faceVertices[i][0];
                    if (!startFlag) {
                        keyHeld[targetIndex] = true;
                    }
                }
            }
        }

        // Freeing happens in a second pass because several edges may share one source sprite.
        // Clearing it inside the first loop would leave later edges without their source.
        if (startFlag) {
            // release the source sprites once the combined ones are built
            for (int i = 0; i < edgeVertices.length; i++) {
                if (edgeVertices[i] != null) {
                    short v1 = edgeVertices[i][0];
                    sprites[v1] = null;
                }

                Sprite targetTiles;
                // A face target is finished with frame 0 only while its sprite still has frame
                // data. The target slot itself must be filled.
                if ((faceVertices[i] != null) && ((targetTiles = sprites[faceVertices[i][0]]).frameData != null)) {
                    targetTiles.buildFrame(0, 0, -1, -1);
                    targetTiles.finishFrames();
                }
            }
        }

        System.gc();
    }

    // mixes two opaque colours, ratio 256 giving color1 and 0 giving color2
    private static int blendColor(int color1, int color2, int ratio) {
        int mask = 16711680;
        int result = -16777216;

        // Ratios at or beyond the ends return the input unchanged, alpha included. Between them
        // the result is always opaque, since the input alpha bits are never read.
        if (ratio <= 0) {
            return color2;
        } else if (ratio >= 256) {
            return color1;
        } else {
            while (mask > 0) {
                // Operator precedence makes this ((c1*ratio + c2*(256-ratio)) >> 8) & mask. For
                // the red channel the sum can reach 0xFF000000 and turn negative, but the mask
                // drops the sign-extended bits. Example: red 0xFF against 0x00 at ratio 128 gives
                // 0xFF0000*128 >> 8 = 0x7F8000, masked to 0x7F0000.
                result |= (color1 & mask) * ratio + (color2 & mask) * (256 - ratio) >> 8 & mask;
                mask >>= 8;
            }

            return result;
        }
    }

    /**
     * When isVisible is set, every frame is built before finishFrames. The local name hides the
     * static sprites cache.
     */
    private static Sprite loadSprite(int r, boolean isVisible, int startIndex, int spritesCount) {

        Sprite sprites = new Sprite();

        sprites.load(Resources.readEntry(r), 0, startIndex , spritesCount );

        if (isVisible) {
            for (int i = 0; i < sprites.frameCount; i++) {
                sprites.buildFrame(i, startIndex , spritesCount, -1);
            }
            sprites.finishFrames();
        }

        return sprites;
    }

    /**
     * The cache slot and the resource entry share one index.
     */
    private static void loadSpriteIntoCache(int index, boolean isVisible) {
        sprites[index] = loadSprite(index, isVisible, 0, -1);
    }

    // runs one loading step per call and returns true once loading is complete
    private static boolean runLoadStep() {
    	System.gc();
        // gaugeValue is the step number. Each call runs one case and then advances it, so numbers
        // without a case simply pass. Looping steps decrement it so the same step repeats on the
        // next call until frameTimer reaches its count.
        switch (gaugeValue) {
            case 1:
                try {
                    Resources.open("/3" + StringTable.localeSuffixes[adIndex]);
                    Resources.loadTexts(0, 0);
                    Resources.close();
                } catch (Exception e) {
                	// A text loading failure is only printed, and the sequence continues.
                	System.out.println(""+e);

                }
                break;
            case 3:
                saveGame();

                // The 640x360 buffer is created once and reused by later loads.
                if (backgroundImage == null) {
                    backgroundImage = Image.createImage(640, 360);
                    bufferGraphics = backgroundImage.getGraphics();
                }
                cacheIntGrid2 = new int[armorCount][9];
                itemColors = new int[armorCount][];
                flagTable = new byte[armorCount];
                baseStats = new short[armorCount][6];

                byteTable = new byte[9];
                cacheIntsC = new int[5];
                objectLinks = new int[armorCount];

                // "/6" stays open across the repeated step 4 and is closed once all armorCount
                // records are read.
                Resources.open("/6");

                frameTimer = 0;
                break;
            case 4:
                if (frameTimer < armorCount) {
                    loadCarRecord(frameTimer);
                    gaugeValue--;
                    frameTimer++;
                } else {
                    Resources.close();
                }
                break;
            case 5:
                // "/4" stays open through steps 7 and 8, which read sprites from it. Step 6 does
                // not use it.
                Resources.open("/4");
                break;
            case 6:
                try {
                    // A failing image stops the rest of this block and leaves the later images
                    // null. The title is drawn only if it loaded.
                    if (titleImage == null) {
                        titleImage = Image.createImage("/splash_png");
                    }

                    if (iconImage == null) {
                        iconImage = Image.createImage("/IgpNew");
                    }

                    if (boost0Image == null) {
                        boost0Image = Image.createImage("/boost0");
                    }

                    if (boost1Image == null) {
                        boost1Image = Image.createImage("/boost1");
                    }

                    if (brake0Image == null) {
                        brake0Image = Image.createImage("/brake0");
                    }

                    if (brake1Image == null) {
                        brake1Image = Image.createImage("/brake1");
                    }
                } catch (Exception e) {
                }

                saveGraphics();
                if (titleImage != null) {
                    graphics.drawImage(titleImage, 0, 0, 0);
                }

                restoreGraphics();
                System.gc();
                break;
            case 7:
                activeMenu = loadSprite(26, false, 0, -1);
                activeMenu.buildFrame(0, 0, -1, -1);
                activeMenu.finishFrames();
                break;
            case 8:
                bannerSprites = new Sprite[6];

                for (int i = 0; i < 6; i++) {
                    bannerSprites[i] = loadSprite(i + 27, false, 0, -1);
                }

                Resources.close();
                break;
            case 9:
                // "/5" stays open for steps 10 to 25 and is closed after the last sprite in step
                // 25.
                Resources.open("/5");
                break;
            case 10:
                fonts[0] = null;
                System.gc();
                handleSwipe(0, 0);
                break;
            case 12:
                // The slot is freed and collected before handleSwipe, which lowers peak memory.
                // handleSwipe must fill fonts[1] again, since frames are built on it right after.
                fonts[1] = null;
                System.gc();
                handleSwipe(1, 1);
                fonts[1].buildFrame(1, 0, -1, -1);
                fonts[1].buildFrame(0, 0, -1, -1);
                fonts[1].buildFrame(2, 0, -1, -1);
                fonts[1].finishFrames();
                break;
            case 13:
                handleSwipe(2, 2);
                break;
            case 14:
                frameTimer = 0;
                sprites[8] = loadSprite(8, false, 16, 31);
                sprites[47] = loadSprite(47, false, 0, 16);
                break;
            case 16:
                if (frameTimer < armorCount) {
                    // -1 marks an armor record with no sprite.
                    if (flagTable[frameTimer] != -1) {
                        loadSpriteIntoCache(flagTable[frameTimer], false);
                    }

                    gaugeValue--;
                    frameTimer++;
                } else {
                    frameTimer = 0;
                }
                break;
            case 17:
                if (frameTimer < GameData.extraSpriteCount) {
                    loadSpriteIntoCache(30 + frameTimer, false);
                    frameTimer++;
                    gaugeValue--;
                } else {
                    frameTimer = 0;
                }
                break;
            case 18:
                loadSpriteIntoCache(33, true);
                break;
            case 19:
                loadSpriteIntoCache(34, true);
                break;
            case 20:
                loadSpriteIntoCache(35, true);
                loadSpriteIntoCache(36, false);
                break;
            case 21:
                if (frameTimer < armorCount) {
                    loadSpriteIntoCache(armorTable[frameTimer][2], false);
                    frameTimer++;
                    gaugeValue--;
                } else {
                    // After the last armor sprite, settings[0] selects the bankData row whose
                    // first byte is passed on.
                    byte x = settings[0];
                    byte y = bankData[x][0];
                    isItemReady(x, y);
                    frameTimer = 0;
                }
                break;
            case 22:
                loadSpriteIntoCache(48, true);
                break;
            case 23:
                loadSpriteIntoCache(49, false);
                loadSpriteIntoCache(50, true);
                break;
            case 24:
                loadSpriteIntoCache(51, false);
                break;
            case 25:
                loadSpriteIntoCache(52, true);
                Resources.close();
                break;
            case 31:
                Resources.open("/1");
                loadStages(4);
                byte largest = 0;

                for (int i = 0; i < 9; i++) {
                    if (largest < cacheBytesA[i]) {
                        largest = cacheBytesA[i];
                    }
                }

                // Both arrays get at least 9 slots and cover the largest of the first nine
                // cacheBytesA values, armorCount and animationCount.
                cacheBytesD = new byte[Math.max(Math.max(Math.max(largest, armorCount), animationCount), 9)];
                codeByte = 0;
                objectTimers = new int[Math.max(Math.max(Math.max(largest, armorCount), animationCount), 9)];
                Resources.close();
                break;
            case 32:
                animFrames3 = new byte[animationCount][][];
                animData = new int[animationCount][][];
                Resources.open("/2");

                for (int i = 0; i < animationCount; i++) {
                    Resources.selectEntry(charData[i][0]);
                    int entryCount = Resources.readByte();
                    animFrames3[i] = new byte[entryCount][32];
                    animData[i] = new int[entryCount][10];

                    for (int j = 0; j < entryCount; j++) {
                        animData[i][j][0] = Resources.readByte();
                        animData[i][j][6] = Resources.readShort();
                        animData[i][j][7] = Resources.readShort();
                        animData[i][j][8] = Resources.readShort();
                        animData[i][j][1] = Resources.readByte();
                        animData[i][j][9] = Resources.readByte();
                        animData[i][j][2] = Resources.readByte();
                        animData[i][j][3] = Resources.readShort();
                        animData[i][j][4] = Resources.readByte();
                        animData[i][j][5] = Resources.readByte();
                        // After the 32-byte block, the variable parts are skipped as in loadLevel:
                        // 5 bytes per counted item, then a short count of shorts.
                        Resources.readBytes(animFrames3[i][j], 0, 32);
                        Resources.skip(Resources.readByte() * 5);
                        int k = Resources.readShort();
                        Resources.skip(k << 1);
                        // For types 2 and 3, fields 6 to 8 are scaled by 1000.
                        if (animData[i][j][0] == 3 || animData[i][j][0] == 2) {
                            animData[i][j][6] *= 1000;
                            animData[i][j][7] *= 1000;
                            animData[i][j][8] *= 1000;
                        }
                    }
                }

                Resources.close();
                break;
            case 33:
                Resources.open("/7");
                Resources.loadSound(0);
                Resources.loadSound(1);
                Resources.loadSound(7);
                Resources.close();
                break;
            case 34:
                if (focusIndex == 35) {
                    Resources.playSound(1, 0);
                } else {
                    Resources.playSound(0, 0);
                }

                applyVolume();
                break;
            case 35:
                comboCount2 = findThresholdIndex(bestScore);
                break;
            case 37:
                updateRank();
                break;
            case 39:
                // Returns without advancing, so every later call also reports completion.
                return true;
            default:
                break;
        }

        gaugeValue++;
        return false;
    }
}
